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
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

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

	@Test(timeout = 20000)
	public void aListeningTaskTakesItsPeerOnItsPortAndEndsAtItsDurationWithoutOne() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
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
