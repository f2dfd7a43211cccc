package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The example task from the start: prepare and run, against a server on 127.0.0.1 that serves the
 * task's site, then with that server down.
 */
public class TaskRunnerTest {

	static final String EXAMPLE = "tasks/oneHttp_2016_05_18_10_38_42/";
	/** copies a task with its port changed, runs it, and removes the copy and its logs */
	ExampleTasksTest tasks = new ExampleTasksTest();

	@After
	public void tearDown() throws Exception {
		tasks.tearDown();
	}

	@Test
	public void theExampleTaskReplaysWithTheExtractedValueThenCountsFailuresWhenTheServerIsDown() throws Exception {
		int port = ExampleTasksTest.freePort();
		Process site = new ProcessBuilder("java", "stubs/ExampleSite.java", String.valueOf(port), EXAMPLE + "site")
				.redirectErrorStream(true).start();
		BufferedReader printed = new BufferedReader(new InputStreamReader(site.getInputStream()));
		String stats;
		List<String> seen = new ArrayList<String>();
		try {
			assertTrue(printed.readLine().startsWith("example site on"));
			stats = tasks.run("oneHttp_2016_05_18_10_38_42", "8080", String.valueOf(port));
			// two users, two loops, four requests each
			for (int i = 0; i < 16; i++)
				seen.add(printed.readLine());
		} finally {
			site.destroy();
		}
		// the login's cookie, and the token of the gzip-compressed session.json
		assertEquals(4, seen.stream().filter(request -> request.matches("GET /items.html\\?token=t0k3n-42  Cookie: sid=s\\d")).count());
		assertTrue(stats, stats.startsWith("localhost_0: runs 4, successes 4, failures 0, requests 16"));
		assertTrue(new File("logs/" + tasks.copy + "/" + tasks.copy).length() > 0);

		stats = tasks.run("oneHttp_2016_05_18_10_38_42", "8080", String.valueOf(port));
		assertTrue(stats, stats.startsWith("localhost_0: runs 4, successes 0, failures 4"));
	}

	/** Serves every path "page", a path starting /slow after 500 ms; runs the task json (a step's "{port}" is the server's). */
	String serveAndRun(String json, boolean trace) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().startsWith("/slow"))
				ConnectionRegistry.sleepFor(500);
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("page".getBytes());
			exchange.close();
		});
		server.start();
		try {
			tasks.copy = "resultFigures";
			new File("tasks/" + tasks.copy).mkdirs();
			Files.write(Paths.get("tasks/" + tasks.copy + "/task.json"), json.replace("{port}", String.valueOf(server.getAddress().getPort())).getBytes());
			TaskRunner runner = new TaskRunner(tasks.copy, trace);
			runner.prepare();
			runner.run();
			return new String(Files.readAllBytes(Paths.get("logs/" + tasks.copy + "/statistics.txt")));
		} finally {
			server.stop(0);
			PetLogger.protocolVersion = 0;
		}
	}

	static final String STEPS = "{\"sizeCode\": 10, \"firstIndex\": %d, \"label\": \"GET\", \"description\": \"%s\", \"styleName\": \"%2$s\", "
			+ "\"authorName\": \"localhost\", \"ownerName\": \"localhost\", \"sourceName\": \"Host: {Host}\\r\\n\"}, {\"sizeCode\": 11, \"label\": \"200\"}";

	static String task(String settings, String... steps) {
		return "{\"settings\": {" + settings + "\"sharedMode\": true, \"host\": \"127.0.0.1\", \"port\": {port}}, "
				+ "\"scenarios\": [{\"protocolType\": 1, \"hostName\": \"localhost\", \"steps\": [" + String.join(", ", steps) + "]}]}";
	}

	@Test
	public void aTransactionAroundTwoStepsIsTimedPerRunAndEachStepWaitsForItsReply() throws Exception {
		String stats = serveAndRun(task("\"users\": 2, \"loops\": 2, ", "{\"sizeCode\": 14, \"firstIndex\": 1, \"iconName\": \"pages\"}",
				String.format(STEPS, 2, "/fast"), String.format(STEPS, 4, "/slow"), "{\"sizeCode\": 15, \"firstIndex\": 6, \"iconName\": \"pages\"}"), true);
		Matcher transaction = Pattern.compile("transaction pages: runs 4, successes 4, .* avg (\\d+)").matcher(stats);
		Matcher slow = Pattern.compile("/slow: requests 4, successes 4, failures 0, response time avg (\\d+)").matcher(stats);
		assertTrue(stats, transaction.find() && slow.find());
		assertTrue(stats, Integer.parseInt(slow.group(1)) >= 500 && Integer.parseInt(transaction.group(1)) >= 500);
		// SegmentStats' summary of the users' run times, with the mean of the fastest and slowest 90%
		assertTrue(stats, stats.matches("(?s).*user run time: samples 2, failures 0, avg \\d+ min \\d+ max \\d+ ms, 90% \\d+/\\d+, .*"));
		// the traced run's per-step logs, one for each user
		assertEquals(2, new File("logs/" + tasks.copy + "/logs").list().length);
	}

	@Test
	public void aRunCutShortByTheTaskTimeIsAFailure() throws Exception {
		// the second pass is stopped in its think time (after 2 s, checked each 0.5 s), inside its transaction
		String stats = serveAndRun(task("\"users\": 2, \"loops\": 2, \"durationSeconds\": 2, ", "{\"sizeCode\": 14, \"firstIndex\": 6, \"iconName\": \"t\"}",
				String.format(STEPS, 1, "/a"), "{\"sizeCode\": 20, \"firstIndex\": 3, \"scaleX\": 1.5}", String.format(STEPS, 4, "/b"),
				"{\"sizeCode\": 15, \"firstIndex\": 7, \"iconName\": \"t\"}"), false);
		assertTrue(stats, stats.startsWith("localhost_0: runs 4, successes 2, failures 2, requests 6"));
		assertTrue(stats, stats.contains("transaction t: runs 4, successes 2, failures 2"));
	}

	@Test
	public void theProbeTaskReportsTheRtpPacketThatItsScenarioLeftOut() throws Exception {
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port = receiver.getLocalPort();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			tasks.run("rtpProbe", "5004", String.valueOf(port));
		} finally {
			System.setOut(console);
			receiver.close();
			TaskSettings.sessions.clear();
		}
		String report = printed.toString();
		assertTrue(report, report.contains("127.0.0.1-" + port + " at 1s: packets 1") && report.contains("lost 1"));
	}

	/** stubs/ExampleSite.java serving the example task's site, up on the returned port */
	static Process site(int[] port) throws Exception {
		port[0] = ExampleTasksTest.freePort();
		Process site = new ProcessBuilder("java", "stubs/ExampleSite.java", String.valueOf(port[0]), EXAMPLE + "site").start();
		assertTrue(new BufferedReader(new InputStreamReader(site.getInputStream())).readLine().startsWith("example site on"));
		return site;
	}

	@Test
	public void aScenarioWithOffsetSplitsItsTwoOverlappingRequestGroupsAndRuns() throws Exception {
		int[] port = new int[1];
		Process site = site(port);
		try {
			// session.json in group 1 from 100 to 300 ms, while group 0 spans 200 to 400 ms; the login before
			// them is in group 2, which ends before group 0 starts
			String stats = tasks.run("oneHttp_2016_05_18_10_38_42", "8080", String.valueOf(port[0]), "{\"users\"",
					"{\"allowSplit\": true, \"users\"", "\"protocolType\": 1,", "\"protocolType\": 1, \"offset\": 1,",
					"\"firstIndex\": 1,", "\"firstIndex\": 1, \"groupIndex\": 2,",
					"\"firstIndex\": 5,", "\"firstIndex\": 5, \"groupIndex\": 1, \"startTime\": 100,", "\"firstIndex\": 6,",
					"\"firstIndex\": 6, \"startTime\": 300,", "\"firstIndex\": 8,", "\"firstIndex\": 8, \"startTime\": 200,",
					"\"firstIndex\": 9,", "\"firstIndex\": 9, \"startTime\": 400,");
			assertEquals(2, Config.scenarios[0].stepGroups.length);
			// each of the four requests is in one of the two lists
			assertEquals(4, Arrays.stream(Config.scenarios[0].stepGroups).flatMap(Arrays::stream).filter(s -> s.sizeCode == 10).count());
			assertTrue(stats, stats.startsWith("localhost_0: runs 4, successes 4, failures 0, requests 16"));
		} finally {
			site.destroy();
		}
	}

	@Test
	public void aRateLimitedHttpScenarioTakesTheTimeOfItsReplyBytes() throws Exception {
		int[] port = new int[1];
		Process site = site(port);
		try {
			// a run's four replies hold about 660 bytes
			String stats = tasks.run("oneHttp_2016_05_18_10_38_42", "8080", String.valueOf(port[0]), "\"protocolType\": 1,",
					"\"protocolType\": 1, \"startTime\": 1000,");
			assertTrue(stats, stats.startsWith("localhost_0: runs 4, successes 4, failures 0, requests 16"));
			assertTrue(stats, Integer.parseInt(stats.replaceFirst("(?s).*? min (\\d+) .*", "$1")) >= 600);
		} finally {
			site.destroy();
		}
	}

	@Test
	public void theFailureLogPrintsEachFailedConnect() throws Exception {
		int port = ExampleTasksTest.freePort();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			tasks.run("oneHttp_2016_05_18_10_38_42", "8080", String.valueOf(port), "{\"users\"", "{\"failureLog\": true, \"users\"");
		} finally {
			System.setOut(console);
		}
		String report = printed.toString();
		assertTrue(report, report.contains("connection failed, code 0") && report.contains("remote 127.0.0.1:" + port));
	}

	/**
	 * An HTTP server on 127.0.0.1 that writes each reply's head and body apart: a POST's body back
	 * when it is "user=<name>&end=1" (else 400), /deflated zlib-deflated, any other path its name.
	 */
	static HttpServer splitServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			int status = 200;
			if (exchange.getRequestMethod().equals("POST"))
				status = new String(body).matches("user=\\w+&end=1") ? 200 : 400;
			else
				body = ("page " + path).getBytes();
			if (path.equals("/deflated")) {
				ByteArrayOutputStream zlib = new ByteArrayOutputStream();
				try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
					out.write(body);
				}
				body = zlib.toByteArray();
				exchange.getResponseHeaders().add("Content-Encoding", "deflate");
			}
			exchange.sendResponseHeaders(status, body.length);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void postBodiesOfEachLengthADeflatedPageAndAWebAgentsRepliesInTwoReads() throws Exception {
		HttpServer server = splitServer();
		try {
			String port = String.valueOf(server.getAddress().getPort());
			// the users' names differ in length: the request's Content-Length is its body's
			String stats = tasks.run("httpPostDeflate", "8082", port);
			assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 2, successes 2, failures 0, requests 4"));
			tearDown();
			stats = tasks.run("webAgentPages", "8082", port);
			assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 2, successes 2, failures 0, requests 4"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anHttpsStepGetsItsPageFromOpensslServer() throws Exception {
		File dir = Files.createTempDirectory("https").toFile();
		Process req = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost",
				"-keyout", "key.pem", "-out", "cert.pem").directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "req.log")).start();
		assertEquals(0, req.waitFor());
		Files.write(new File(dir, "page.html").toPath(), "<html>secure page</html>".getBytes());
		int port = ExampleTasksTest.freePort();
		Process server = new ProcessBuilder("openssl", "s_server", "-WWW", "-accept", "127.0.0.1:" + port, "-cert", "cert.pem", "-key", "key.pem")
				.directory(dir).redirectErrorStream(true).start();
		BufferedReader printed = new BufferedReader(new InputStreamReader(server.getInputStream()));
		try {
			for (String line = printed.readLine(); !"ACCEPT".equals(line); line = printed.readLine())
				assertTrue(line != null);
			String stats = tasks.run("httpsPage", "8443", String.valueOf(port), "cert.pem", dir + "/cert.pem");
			assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 2, successes 2, failures 0, requests 2"));
		} finally {
			server.destroy();
			ClientSslSettings.trust(null);
		}
	}

	@Test(timeout = 20000)
	public void aListeningTaskTakesItsPeerOnItsPortAndEndsAtItsDurationWithoutOne() throws Exception {
		int port = ExampleTasksTest.freePort();
		List<String> lines = new Vector<String>();
		new Thread(() -> {
			// user 0 listens on the task's port; a connect before it listens is refused
			for (int i = 0; i < 100 && lines.isEmpty(); i++) {
				try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
					lines.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
					s.getOutputStream().write("OK\n".getBytes());
				} catch (Exception e) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e2) {
					}
				}
			}
		}).start();
		long start = System.currentTimeMillis();
		// user 1 waits on the next port for a peer that never comes
		String stats = tasks.run("tcpListen", "7010", String.valueOf(port), "\"durationSeconds\": 30", "\"durationSeconds\": 2");
		assertTrue(System.currentTimeMillis() - start < 6000);
		assertEquals(Arrays.asList("HELLO 0"), lines);
		assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 1, successes 1, failures 0"));
	}
}
