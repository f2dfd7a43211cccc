package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The example task from the start: prepare and run, against a server on 127.0.0.1 that serves the
 * task's site, then with that server down.
 */
public class TaskRunnerTest {

	static final String EXAMPLE = "tasks/oneHttp_2016_05_18_10_38_42/";
	static final String PROBE = "tasks/rtpProbe/";
	static final String TASK = "exampleCopy";

	@After
	public void tearDown() throws Exception {
		// the run ends with the stop flag set
		AppState.stopping = false;
		for (String dir : new String[] { "tasks/" + TASK, "logs/" + TASK })
			for (File f : new File(dir).listFiles())
				f.delete();
		new File("tasks/" + TASK).delete();
		new File("logs/" + TASK).delete();
	}

	/** The example task with its port changed; the statistics that its run wrote. */
	static String run(String example, String from, int port) throws Exception {
		new File("tasks/" + TASK).mkdirs();
		String task = new String(Files.readAllBytes(Paths.get(example + "task.json")), "UTF-8");
		Files.write(Paths.get("tasks/" + TASK + "/task.json"), task.replace(from, String.valueOf(port)).getBytes("UTF-8"));
		TaskRunner runner = new TaskRunner(TASK, false);
		runner.prepare();
		runner.run();
		return new String(Files.readAllBytes(Paths.get("logs/" + TASK + "/statistics.txt")), "UTF-8");
	}

	@Test
	public void theExampleTaskReplaysWithTheExtractedValueThenCountsFailuresWhenTheServerIsDown() throws Exception {
		List<String> seen = new Vector<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seen.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
			exchange.getResponseHeaders().add("Set-Cookie", "sid=" + seen.size() + "; Path=/");
			byte[] body = Files.readAllBytes(Paths.get(EXAMPLE + "site" + exchange.getRequestURI().getPath()));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		String stats;
		try {
			stats = run(EXAMPLE, "8080", port);
		} finally {
			server.stop(0);
		}
		// two users, two loops, three requests each
		assertEquals(12, seen.size());
		// the token that /session.json returned, and the cookie that it set
		assertEquals(4, seen.stream().filter(request -> request.matches("/items.html\\?token=t0k3n-42 sid=\\d+")).count());
		assertTrue(stats, stats.startsWith("localhost_0: runs 4, successes 4, failures 0, requests 12"));
		assertTrue(new File("logs/" + TASK + "/" + TASK).length() > 0);

		stats = run(EXAMPLE, "8080", port);
		assertTrue(stats, stats.startsWith("localhost_0: runs 4, successes 0, failures 4"));
	}

	@Test
	public void theProbeTaskReportsTheRtpPacketThatItsScenarioLeftOut() throws Exception {
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port = receiver.getLocalPort();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			run(PROBE, "5004", port);
		} finally {
			System.setOut(console);
			receiver.close();
			TaskSettings.sessions.clear();
		}
		String report = printed.toString();
		assertTrue(report, report.contains("127.0.0.1-" + port + " at 1s: packets 1") && report.contains("lost 1"));
	}
}
