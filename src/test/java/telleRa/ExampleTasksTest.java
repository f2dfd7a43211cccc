package telleRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/**
 * The example tasks under tasks/, one per protocol, prepared and run by TaskRunner as AppLauncher
 * does against a server on 127.0.0.1 started as that protocol's runner test starts it.
 */
public class ExampleTasksTest {

	String copy;

	@After
	public void tearDown() throws Exception {
		// the run ends with the stop flag set
		AppState.stopping = false;
		for (String dir : new String[] { "tasks/" + copy, "logs/" + copy })
			if (new File(dir).exists())
				Files.walk(Paths.get(dir)).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	/** Runs a copy of tasks/name with each text replaced by the one after it; its statistics. */
	String run(String name, String... replace) throws Exception {
		copy = name + "Run";
		new File("tasks/" + copy).mkdirs();
		String task = new String(Files.readAllBytes(Paths.get("tasks/" + name + "/task.json")), "UTF-8");
		for (int i = 0; i < replace.length; i += 2)
			task = task.replace(replace[i], replace[i + 1]);
		Files.write(Paths.get("tasks/" + copy + "/task.json"), task.getBytes("UTF-8"));
		TaskRunner runner = new TaskRunner(copy, false);
		runner.prepare();
		runner.run();
		return new String(Files.readAllBytes(Paths.get("logs/" + copy + "/statistics.txt")), "UTF-8");
	}

	static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** Starts a stand-in of stubs/ on port (and its file); its printed lines. */
	static BufferedReader stub(List<Process> started, String stub, int port, String... file) throws Exception {
		List<String> command = new Vector<String>(Arrays.asList("java", "stubs/" + stub, String.valueOf(port)));
		command.addAll(Arrays.asList(file));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		started.add(p);
		BufferedReader printed = new BufferedReader(new InputStreamReader(p.getInputStream()));
		assertTrue(printed.readLine().contains(" on 127.0.0.1:" + port));
		return printed;
	}

	/**
	 * rtspPlay against stubs/SipRtspPeer.java: each user's SETUP gets its own Session, which its
	 * PLAY, TEARDOWN and media step carry; the media step counts by the answer of
	 * stubs/MediaAgent.java, and fails when no agent answers.
	 */
	@Test
	public void rtspPlay() throws Exception {
		List<Process> started = new Vector<Process>();
		try {
			int port = freePort(), agentPort = freePort();
			BufferedReader peer = stub(started, "SipRtspPeer.java", port), agent = stub(started, "MediaAgent.java", agentPort);
			String stats = run("rtspPlay", "8554", String.valueOf(port), "7010", String.valueOf(agentPort));
			assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 2, successes 2, failures 0, requests 12"));
			assertTrue(stats, stats.contains("media: requests 2, successes 2, failures 0"));
			List<String> sessions = new Vector<String>();
			for (int i = 0; i < 10; i++) {
				String line = peer.readLine();
				if (line.startsWith("SETUP"))
					sessions.add(line.split("Session: ")[1]);
				else if (!line.startsWith("OPTIONS") && !line.startsWith("DESCRIBE"))
					assertTrue(line + sessions, sessions.contains(line.split("Session: ")[1]));
			}
			assertEquals(2, sessions.stream().distinct().count());
			for (int i = 0; i < 2; i++) {
				String line = agent.readLine();
				assertTrue(line, line.matches("media 8 user [01] path [01] step 11: play rtsp://127.0.0.1:\\d+/clip Session: \\d+"));
				assertTrue(line, sessions.remove(line.split("Session: ")[1]));
			}
			tearDown();
			started.get(1).destroy();
			started.get(1).waitFor();
			stats = run("rtspPlay", "8554", String.valueOf(port), "7010", String.valueOf(agentPort), "\"readTimeout\": 5000", "\"readTimeout\": 500");
			assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 2, successes 0, failures 2"));
			assertTrue(stats, stats.contains("media: requests 2, successes 0, failures 2"));
		} finally {
			started.forEach(Process::destroy);
		}
	}

	/** A media agent link that its agent resets ends its reader. */
	@Test
	public void aResetMediaAgentLinkEndsItsReader() throws Exception {
		try (ServerSocket agent = new ServerSocket(0, 1, RawScenarioRunnerTest.LOOPBACK)) {
			ConnectionRegistry.port = agent.getLocalPort();
			MediaAgentConnection link = new MediaAgentConnection("127.0.0.1,1");
			link.start();
			Socket peer = agent.accept();
			peer.setSoLinger(true, 0);
			peer.close();
			link.join(2000);
			assertFalse(link.isAlive());
		}
	}

	/**
	 * sipCall against sipp (Debian's sip-tester) with conf/sipp-uas.xml: each user answers the
	 * challenge without qop from its parameters, which sipp checks, and the call takes README.md
	 * from the MSRP peer of stubs/SipRtspPeer.java that sipp's SDP names.
	 */
	@Test
	public void sipCall() throws Exception {
		List<Process> started = new Vector<Process>();
		File log = new File("target/sipp-sipCall.log");
		log.delete();
		try {
			int port = freePort(), msrp = freePort();
			BufferedReader peer = stub(started, "SipRtspPeer.java", msrp, "README.md");
			started.add(new ProcessBuilder("sipp", "-sf", "conf/sipp-uas.xml", "-t", "t1", "-i", "127.0.0.1", "-p", String.valueOf(port), "-inf",
					"conf/sipp-users.csv", "-infindex", "sipp-users.csv", "0", "-key", "msrp_port", String.valueOf(msrp), "-key", "msrp_size",
					String.valueOf(new File("README.md").length()), "-trace_logs", "-log_file", log.getPath(), "-nostdin").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
			for (int i = 0; i < 100; i++)
				try (Socket probe = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			String stats = run("sipCall", "5070", String.valueOf(port));
			assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 2, successes 2, failures 0, requests 12"));
			// the MSRP transfer of each call is a record of the INVITE's reply
			assertTrue(stats, stats.contains("invite reply: requests 2, successes 2"));
			assertEquals(Arrays.asList("user0 digest valid=true", "user1 digest valid=true"),
					Files.readAllLines(log.toPath()).stream().sorted().collect(Collectors.toList()));
			for (String call : new String[] { "call0", "call1" })
				assertArrayEquals(Files.readAllBytes(Paths.get("README.md")), Files.readAllBytes(Paths.get("logs/" + call + ".msg")));
			assertTrue(peer.readLine().matches("MSRP peercall[01] sent \\d+ bytes"));
		} finally {
			started.forEach(Process::destroy);
			new File("logs/call0.msg").delete();
			new File("logs/call1.msg").delete();
		}
	}

	@Test
	public void tcpLine() throws Exception {
		List<String> lines = new Vector<String>();
		try (ServerSocket server = RawScenarioRunnerTest.lineServer(lines)) {
			String stats = run("tcpLine", "\"port\": 7007", "\"port\": " + server.getLocalPort());
			assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 1, successes 1, failures 0, requests 2"));
			assertEquals(Arrays.asList("PING 42", "GET 42"), lines);
		}
		tearDown();
		// a reply without its check, at a request step that has no lookupTable (named by its place)
		try (ServerSocket server = RawScenarioRunnerTest.lineServer(lines)) {
			String stats = run("tcpLine", "\"port\": 7007", "\"port\": " + server.getLocalPort(), "\"styleRef\": \"GET 42\"", "\"styleRef\": \"GET 43\"",
					"\"lookupTable\": {\"ratioValue\": \"get\"}, ", "");
			assertTrue(stats, stats.contains("failed Error: 1, 3 1\r\n") && stats.contains("  3: requests 1, successes 0, failures 1, Error 1,"));
		}
	}

	@Test
	public void udpEcho() throws Exception {
		List<String> seen = new Vector<String>();
		try (DatagramSocket echo = new DatagramSocket(0, RawScenarioRunnerTest.LOOPBACK)) {
			new Thread(() -> {
				try {
					for (;;) {
						DatagramPacket packet = new DatagramPacket(new byte[64], 64);
						echo.receive(packet);
						seen.add(new String(packet.getData(), 0, packet.getLength()));
						echo.send(packet);
					}
				} catch (Exception e) {
				}
			}).start();
			String stats = run("udpEcho", "\"port\": 7008", "\"port\": " + echo.getLocalPort());
			assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 2, successes 2, failures 0, requests 2"));
			assertEquals(Arrays.asList("ping 0", "ping 1"), seen.stream().sorted().collect(Collectors.toList()));
		}
	}

	@Test
	public void socketUpgrade() throws Exception {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try (ServerSocket server = HttpHandshakeTaskTest.serve("101 Switching Protocols", received)) {
			String stats = run("socketUpgrade", "\"port\": 7009", "\"port\": " + server.getLocalPort());
			assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 1, successes 1, failures 0, requests 1"));
			synchronized (received) {
				assertTrue(received.toString(), received.toString().endsWith("\r\n\r\nhello 0"));
			}
		}
	}

	@Test
	public void ftpTransfer() throws Exception {
		int port = FtpTestServer.start(0);
		File copy = new File("target/ftpTransfer-copy.txt");
		try {
			String stats = run("ftpTransfer", "\"port\": 2121", "\"port\": " + port);
			assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 1, successes 1, failures 0, requests 7"));
			assertArrayEquals(Files.readAllBytes(Paths.get("tasks/ftpTransfer/upload.txt")), Files.readAllBytes(copy.toPath()));
			assertFalse(new File("target/ftp-home/up").exists());
		} finally {
			FtpTestServer.server.stop();
			copy.delete();
		}
	}

	@Test
	public void ldapDirectory() throws Exception {
		LdapScenarioRunnerTest.startDirectory();
		try {
			String stats = run("ldapDirectory", "127.0.0.1:3890", "127.0.0.1:" + LdapScenarioRunnerTest.directory.getListenPort());
			assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 2, successes 2, failures 0, requests 8"));
			// the single-row and multi-row variants' searches
			assertTrue(stats, stats.contains("127.0.0.1_1: runs 2, successes 2, failures 0, requests 2"));
			assertTrue(stats, stats.contains("127.0.0.1_2: runs 2, successes 2, failures 0, requests 2"));
			// carol and dave are gone again: the base, ou=people and its three people
			assertEquals(5, LdapScenarioRunnerTest.directory.countEntries());
		} finally {
			LdapScenarioRunnerTest.stopDirectory();
		}
	}

	@Test
	public void jmsQueue() throws Exception {
		JmsQueueTransportTest.startBroker();
		try (javax.jms.Connection c = new org.apache.activemq.ActiveMQConnectionFactory(JmsQueueTransportTest.url).createConnection()) {
			// a copy of each message the users send, from the broker's mirror of their queues
			javax.jms.Session session = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
			javax.jms.MessageConsumer copies = session.createConsumer(session.createTopic("VirtualTopic.Mirror.telleRa.>"));
			c.start();
			String stats = run("jmsQueue", "tcp://127.0.0.1:61616", JmsQueueTransportTest.url);
			assertTrue(stats, stats.startsWith("{broker}_0: runs 2, successes 2, failures 0"));
			List<String> bodies = new Vector<String>();
			for (javax.jms.Message m; (m = copies.receive(2000)) != null;)
				bodies.add(m instanceof javax.jms.TextMessage ? ((javax.jms.TextMessage) m).getText() : new String(((org.apache.activemq.command.ActiveMQBytesMessage) m).getContent().getData(), "UTF-8"));
			assertEquals(Arrays.asList("bytes for ann", "bytes for bob", "order for ann", "order for bob"), bodies.stream().sorted().collect(Collectors.toList()));
		} finally {
			JmsQueueTransportTest.stopBroker();
		}
	}

	/** Needs prosody on 127.0.0.1:5222 (README). */
	@Test
	public void xmppChat() throws Exception {
		String stats = run("xmppChat");
		assertTrue(stats, stats.startsWith("127.0.0.1_0: runs 2, successes 2, failures 0, requests 10"));
		// the reply step is an entry of its own, timed from the message's arrival; the chat's time is its send
		assertTrue(stats, stats.contains("  chat reply: requests 2, successes 2, failures 0, response time avg 0 "));
		assertFalse(stats, stats.contains(" -"));
		tearDown();
		stats = run("xmppChat", "password=secret", "password=wrong");
		assertTrue(stats, stats.contains("  login: requests 2, successes 0, failures 2, login 2,"));
	}
}
