package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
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
}
