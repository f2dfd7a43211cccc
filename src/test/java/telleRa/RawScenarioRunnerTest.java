package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Raw TCP (98), web agent (10, shared mode) and UDP (202) scenarios, templated by
 * HttpRequestTemplater as a task's are, replayed through ScenarioRunner.run with the sessions
 * RequestRunner gives them against servers on 127.0.0.1; a scenario's host name resolves through dnsmasq (Debian package
 * dnsmasq-base) serving conf/dns-hosts.
 */
public class RawScenarioRunnerTest {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@Before
	public void setUp() {
		Config.pooledSlots = new AbstractSocketSession[1][1];
		Config.cachedRunners = new AbstractSocketSession[1][1];
		Config.cachedSenders = new AbstractSocketSession[1][1];
		AppState.basePorts = new int[1];
		AppState.connectRetries = 1;
		AppState.portRetryThreshold = 1;
	}

	static ScanSettings request(String text) {
		ScanSettings step = new ScanSettings();
		step.sizeCode = 10;
		step.text = text;
		return step;
	}

	/** A response step: wait up to 1 s, check for styleRef, extract by rule (or not, null). */
	static ScanSettings response(String styleRef, String rule) {
		ScanSettings step = new ScanSettings();
		step.sizeCode = 11;
		step.kind = 1;
		step.styleRef = styleRef;
		if (rule != null)
			step.tagList = new ArrayList<String>(Arrays.asList(rule));
		return step;
	}

	/** The scenario as TaskRunner.prepare builds it from a task's scenario. */
	static TestConfig scenario(int protocolType, int port, ScanSettings... steps) {
		TestConfig cfg = new TestConfig();
		cfg.protocolType = protocolType;
		cfg.hostName = "127.0.0.1";
		cfg.port = port;
		cfg.steps = steps;
		cfg.labels = new String[(steps.length + 1) / 2];
		TemplateCounter.requestCount = 0;
		new HttpRequestTemplater().buildTemplate(cfg, 0);
		return cfg;
	}

	/** Joins runner, session and scenario as RequestRunner.prepareTask does, and runs it. */
	static Vector<EncodedRecord> run(ScenarioRunner runner, AbstractSocketSession session, TestConfig cfg) {
		session.packetInfo = cfg;
		runner.connection = session;
		runner.variables = session.headers;
		runner.scenario = cfg;
		runner.variables.put("user", "u7");
		Vector<EncodedRecord> records = new Vector<EncodedRecord>();
		runner.run(true, null, null, null, null, null, 0, records, null);
		return records;
	}

	/** Answers each line: "ID 42" to a HELLO, else "OK " and the line; keeps the lines. */
	static ServerSocket lineServer(List<String> lines) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, LOOPBACK);
		new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line);
					s.getOutputStream().write(((line.startsWith("HELLO") ? "ID 42" : "OK " + line) + "\n").getBytes());
				}
			} catch (Exception e) {
			}
		}).start();
		return server;
	}

	@Test
	public void tcpScenarioChecksTheReplyAndExtractsItsValue() throws Exception {
		List<String> lines = new Vector<String>();
		try (ServerSocket server = lineServer(lines)) {
			TestConfig cfg = scenario(98, server.getLocalPort(), request("HELLO\n"), response("ID", "id:ID `\n`0"));
			TcpScenarioRunner runner = new TcpScenarioRunner();
			Vector<EncodedRecord> records = run(runner, new SocketTransport(0, 0, 0, cfg.bufferOffset), cfg);
			assertEquals(Arrays.asList("HELLO"), lines);
			assertTrue(runner.finished);
			assertEquals(0, runner.state);
			assertEquals("42", runner.variables.get("id"));
			assertEquals(6, records.get(0).byteCount);
		}
	}

	@Test
	public void aScenarioHostResolvesThroughTheDnsServerOverUdpAndTcp() throws Exception {
		int dnsPort;
		try (DatagramSocket free = new DatagramSocket(0, LOOPBACK)) {
			dnsPort = free.getLocalPort();
		}
		// as root, dnsmasq would read its hosts file as user nobody
		Process dnsmasq = new ProcessBuilder("dnsmasq", "-k", "--port=" + dnsPort, "--listen-address=127.0.0.1", "--bind-interfaces",
				"--no-resolv", "--no-hosts", "--addn-hosts=" + new File("conf/dns-hosts").getAbsolutePath(), "--conf-file=/dev/null",
				"--pid-file=", "--log-facility=-", "--user=root").redirectErrorStream(true).start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(dnsmasq.getInputStream()));
			for (String line = log.readLine(); line != null && line.indexOf("dns-hosts") < 0; line = log.readLine())
				;
			Settings.key = LOOPBACK.getAddress();
			Settings.defaultPort = dnsPort;
			Settings.connectTimeout = 1000;
			for (boolean udp : new boolean[] { true, false }) {
				Settings.enabled = udp;
				List<String> lines = new Vector<String>();
				try (ServerSocket server = lineServer(lines)) {
					TestConfig cfg = scenario(98, server.getLocalPort(), request("HELLO\n"), response("ID 42", null));
					cfg.hostName = "tcp.telle.test";
					TcpScenarioRunner runner = new TcpScenarioRunner();
					run(runner, new SocketTransport(0, 0, 0, cfg.bufferOffset), cfg);
					assertEquals(Arrays.asList("HELLO"), lines);
					assertEquals(0, runner.state);
				}
			}
		} finally {
			Settings.key = null;
			Settings.enabled = false;
			dnsmasq.destroy();
		}
	}

	@Test
	public void webAgentScenarioFailsAtAReplyWithoutItsCheck() throws Exception {
		HttpServer server = TaskRunnerTest.splitServer();
		try {
			TestConfig cfg = scenario(10, server.getAddress().getPort(), request("GET /one HTTP/1.1\r\n\r\n"), response("page /two", null));
			WebAgentScenarioRunner runner = new WebAgentScenarioRunner();
			Vector<EncodedRecord> records = run(runner, new SharedHttpSession(0, 0, 0, false), cfg);
			assertEquals(2, runner.state);
			assertEquals(1, records.get(0).status);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void udpScenarioSendsTheStepTextAsADatagram() throws Exception {
		try (DatagramSocket echo = new DatagramSocket(0, LOOPBACK)) {
			new Thread(() -> {
				try {
					DatagramPacket packet = new DatagramPacket(new byte[64], 64);
					echo.receive(packet);
					echo.send(packet);
				} catch (Exception e) {
				}
			}).start();
			TestConfig cfg = scenario(202, echo.getLocalPort(), request("ping {user}"), response("ping u7", null));
			UdpScenarioRunner runner = new UdpScenarioRunner();
			run(runner, new UdpTransport(0, 0, 0, cfg.verbose, cfg.bufferSize), cfg);
			assertTrue(runner.finished);
			assertEquals(0, runner.state);
		}
	}
}
