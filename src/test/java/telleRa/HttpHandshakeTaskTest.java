package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

/**
 * HttpHandshakeTask (protocols 99 and 199) over its ConnectionReader session against a server on
 * 127.0.0.1 that answers the upgrade request with 101 and then echoes, and one that answers 400.
 */
public class HttpHandshakeTaskTest {

	/** Answers the request head with status, then echoes until the peer closes; keeps what came. */
	static ServerSocket serve(String status, ByteArrayOutputStream received) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				byte[] buf = new byte[4096];
				int n;
				boolean answered = false;
				while ((n = in.read(buf)) > 0) {
					synchronized (received) {
						received.write(buf, 0, n);
					}
					if (!answered) {
						if (received.toString().indexOf("\r\n\r\n") < 0)
							continue;
						s.getOutputStream().write(("HTTP/1.1 " + status + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n").getBytes());
						answered = true;
					} else {
						s.getOutputStream().write(buf, 0, n);
					}
				}
			} catch (Exception e) {
			}
		}).start();
		return server;
	}

	static HttpHandshakeTask runner(int port) {
		TestConfig scenario = new TestConfig();
		scenario.protocolType = 99;
		scenario.hostName = "127.0.0.1";
		scenario.port = port;
		scenario.loopFlag = "GET /chat HTTP/1.1\r\nHost: {remoteIp}:{remotePort}\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n";
		scenario.payloadChunks = new byte[][] { "hello {user}".getBytes() };
		scenario.weightGroups = new int[][] { { 6, 11 } };
		ScanSettings request = new ScanSettings();
		request.sizeCode = 10;
		ScanSettings response = new ScanSettings();
		response.sizeCode = 11;
		response.kind = 2;
		response.styleRef = "hello u7";
		scenario.steps = new ScanSettings[] { request, response };
		scenario.bufferOffset = 2048;
		Config.pooledSlots = new AbstractSocketSession[1][1];
		AppState.basePorts = new int[1];
		AppState.connectRetries = 1;
		AppState.portRetryThreshold = 1;
		HttpHandshakeTask runner = new HttpHandshakeTask();
		runner.scenario = scenario;
		runner.connection = new ConnectionReader(0, 0, 0, scenario.bufferOffset);
		runner.connection.packetInfo = scenario;
		runner.variables = new HashMap<String, String>();
		runner.variables.put("user", "u7");
		return runner;
	}

	@Test
	public void upgradesThenReplaysAndReadsTheEcho() throws Exception {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try (ServerSocket server = serve("101 Switching Protocols", received)) {
			HttpHandshakeTask runner = runner(server.getLocalPort());
			Vector<EncodedRecord> records = new Vector<EncodedRecord>();
			runner.run(true, null, null, null, null, null, 0, records, null);
			runner.connection._disconnect();
			assertEquals(0, runner.state);
			assertTrue(runner.finished);
			assertEquals(0, records.get(0).status);
			String text;
			synchronized (received) {
				text = received.toString();
			}
			assertTrue(text, text.startsWith("GET /chat HTTP/1.1\r\nHost: 127.0.0.1:" + server.getLocalPort() + "\r\n") && text.endsWith("\r\n\r\nhello u7"));
		}
	}

	@Test
	public void anotherAnswerThan101FailsTheFirstStep() throws Exception {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try (ServerSocket server = serve("400 Bad Request", received)) {
			HttpHandshakeTask runner = runner(server.getLocalPort());
			Vector<EncodedRecord> records = new Vector<EncodedRecord>();
			runner.run(true, null, null, null, null, null, 0, records, null);
			runner.connection._disconnect();
			assertEquals(2, runner.state);
			assertEquals(3, records.get(0).status);
			assertTrue(received.toString().indexOf("hello") < 0);
		}
	}
}
