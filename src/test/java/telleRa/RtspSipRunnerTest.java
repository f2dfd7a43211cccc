package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * RTSP (2) and SIP (3) scenarios, templated as a task's are, replayed through ScenarioRunner.run
 * in shared mode (SharedSocketSession) against a server on 127.0.0.1 that answers each request
 * with the status and headers given.
 */
public class RtspSipRunnerTest {

	@Before
	public void setUp() {
		new RawScenarioRunnerTest().setUp();
	}

	/** Answers each request (up to its blank line) with the next reply; keeps the requests. */
	static ServerSocket server(List<String> requests, String... replies) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, RawScenarioRunnerTest.LOOPBACK);
		new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				for (String reply : replies) {
					StringBuilder request = new StringBuilder();
					for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
						request.append(line).append('\n');
					requests.add(request.toString());
					s.getOutputStream().write(reply.getBytes());
				}
			} catch (Exception e) {
			}
		}).start();
		return server;
	}

	static ScanSettings request(String method, String uri, String headers) {
		ScanSettings step = RawScenarioRunnerTest.request(null);
		step.label = method;
		step.description = uri;
		step.sourceName = headers;
		return step;
	}

	static ScanSettings response(String label, String check, String... names) {
		ScanSettings step = RawScenarioRunnerTest.response(check, null);
		step.label = label;
		step.tagList = new ArrayList<String>(Arrays.asList(names));
		return step;
	}

	@Test
	public void rtspSessionOfTheSetupReplyGoesIntoThePlay() throws Exception {
		List<String> requests = new Vector<String>();
		try (ServerSocket server = server(requests, "RTSP/1.0 200 OK\r\nCSeq: 1\r\nSession: 4711\r\n\r\n",
				"RTSP/1.0 200 OK\r\nCSeq: 2\r\nSession: 4711\r\n\r\n")) {
			TestConfig cfg = RawScenarioRunnerTest.scenario(2, server.getLocalPort(),
					request("SETUP", "rtsp://127.0.0.1/clip", "CSeq: 1\r\nTransport: RTP/AVP;unicast;client_port=5000-5001\r\n"),
					response("SETUP", "200 OK", HeaderNames.SESSION),
					request("PLAY", "rtsp://127.0.0.1/clip", "CSeq: 2\r\nSession: {Session}\r\n"), response("PLAY", "200 OK"));
			BasicScenarioRunner runner = new BasicScenarioRunner();
			RawScenarioRunnerTest.run(runner, new SharedSocketSession(0, 0, 0, false), cfg);
			assertEquals(0, runner.state);
			assertTrue(requests.get(0), requests.get(0).startsWith("SETUP rtsp://127.0.0.1/clip RTSP/1.0"));
			assertTrue(requests.get(1), requests.get(1).contains("Session: 4711\n"));
		}
	}

	@Test
	public void sipDialogTagsReachTheAckAndAnErrorReplyEndsTheCall() throws Exception {
		List<String> requests = new Vector<String>();
		String ok = "SIP/2.0 200 OK\r\nVia: SIP/2.0/TCP 127.0.0.1\r\nFrom: <sip:a@127.0.0.1>;tag=f1\r\n"
				+ "To: <sip:b@127.0.0.1>;tag=t9\r\nCall-ID: c42@127.0.0.1\r\nCSeq: 1 INVITE\r\nContent-Length: 0\r\n\r\n";
		try (ServerSocket server = server(requests, ok, "SIP/2.0 486 Busy Here\r\nCSeq: 2 BYE\r\n\r\n")) {
			TestConfig cfg = RawScenarioRunnerTest.scenario(3, server.getLocalPort(),
					request("INVITE", "sip:b@127.0.0.1", "Call-ID: c42@127.0.0.1\r\nCSeq: 1 INVITE\r\n"),
					response("INVITE", "200 OK", HeaderNames.TO_TAG, HeaderNames.CALL_ID),
					request("BYE", "sip:b@127.0.0.1", "To: <sip:b@127.0.0.1>;tag={To-Tag}\r\nCall-ID: {Call-ID}\r\nCSeq: 2 BYE\r\n"),
					response("BYE", "200 OK"));
			// the read size that a task's bufferSize 2048 gives
			cfg.bufferOffset = 2048;
			SipScenarioRunner runner = new SipScenarioRunner();
			Vector<EncodedRecord> records = RawScenarioRunnerTest.run(runner, new SharedSocketSession(0, 0, 0, false), cfg);
			assertTrue(requests.get(1), requests.get(1).contains("To: <sip:b@127.0.0.1>;tag=t9\nCall-ID: c42@127.0.0.1\n"));
			assertEquals(2, runner.state);
			assertEquals(1, records.get(1).status);
		}
	}

	/**
	 * Each challenge's answer takes the digest form its Authorization header carries: without qop,
	 * then with qop=auth (nc 00000001, the user's cnonce), both after other headers.
	 */
	@Test
	public void sipRegisterAnswersTheDigestChallenge() throws Exception {
		List<String> requests = new Vector<String>();
		String challenge = "SIP/2.0 401 Unauthorized\r\nCSeq: 1 REGISTER\r\n"
				+ "WWW-Authenticate: Digest realm=\"telle\", nonce=\"n0nce\"\r\nContent-Length: 0\r\n\r\n";
		String auth = "Authorization: Digest username=\"alice\", realm=\"{realm}\", nonce=\"{nonce}\", uri=\"sip:127.0.0.1\", response=\"{response}\"";
		try (ServerSocket server = server(requests, challenge, challenge.replace("n0nce", "n1nce"), "SIP/2.0 200 OK\r\nCSeq: 3 REGISTER\r\n\r\n")) {
			TestConfig cfg = RawScenarioRunnerTest.scenario(3, server.getLocalPort(),
					request("REGISTER", "sip:127.0.0.1", "CSeq: 1 REGISTER\r\n"), response("REGISTER", "401", "realm", "nonce"),
					request("REGISTER", "sip:127.0.0.1", "CSeq: 2 REGISTER\r\n" + auth + "\r\n"), response("REGISTER", "401", "realm", "nonce"),
					request("REGISTER", "sip:127.0.0.1", "CSeq: 3 REGISTER\r\n" + auth + ", qop=auth, nc=00000001, cnonce=\"{cnonce}\"\r\n"),
					response("REGISTER", "200 OK"));
			cfg.bufferOffset = 2048;
			cfg.parameters = new ArrayList<String>(Arrays.asList("username=alice;password=secret;cnonce=c1"));
			SipScenarioRunner runner = new SipScenarioRunner();
			AbstractSocketSession session = new SharedSocketSession(0, 0, 0, false);
			NetUtil.setScenarioVariables(session.headers, 0, 0, 0, cfg);
			RawScenarioRunnerTest.run(runner, session, cfg);
			String ha1 = MessageParser.md5Hex("alice:telle:secret"), ha2 = MessageParser.md5Hex("REGISTER:sip:127.0.0.1");
			assertTrue(requests.get(1), requests.get(1).contains("nonce=\"n0nce\", uri=\"sip:127.0.0.1\", response=\"" + MessageParser.md5Hex(ha1 + ":n0nce:" + ha2) + "\"\n"));
			assertTrue(requests.get(2), requests.get(2).contains("response=\"" + MessageParser.md5Hex(ha1 + ":n1nce:00000001:c1:auth:" + ha2) + "\", qop=auth"));
			assertEquals(0, runner.state);
		}
	}

	/**
	 * An MSRP sender: reads the receiver's SEND, answers it and writes chunks in one write, an
	 * empty chunk a pause of 2.5 s between two writes; keeps the 200 OKs until the receiver closes.
	 */
	static ServerSocket msrpSender(List<String> acks, String peerPath, String... chunks) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, RawScenarioRunnerTest.LOOPBACK);
		new Thread(() -> {
			try (Socket s = server.accept()) {
				String send = readFrame(s.getInputStream()), id = send.split(" ")[1], own = send.split("From-Path: ")[1].split("\r\n")[0];
				StringBuilder out = new StringBuilder("MSRP " + id + " 200 OK\r\nTo-Path: " + own + "\r\nFrom-Path: " + peerPath + "\r\n-------" + id + "$\r\n");
				for (String chunk : chunks) {
					if (chunk.isEmpty()) {
						s.getOutputStream().write(out.toString().getBytes());
						out.setLength(0);
						Thread.sleep(2500);
					}
					out.append(chunk.replace("{own}", own));
				}
				s.getOutputStream().write(out.toString().getBytes());
				for (String chunk : chunks)
					if (!chunk.isEmpty())
						acks.add(readFrame(s.getInputStream()));
				s.getInputStream().read();
			} catch (Exception e) {
			}
		}).start();
		return server;
	}

	static String readFrame(java.io.InputStream in) throws Exception {
		StringBuilder frame = new StringBuilder();
		int b;
		while (!frame.toString().endsWith("$\r\n") && (b = in.read()) >= 0)
			frame.append((char) b);
		return frame.toString();
	}

	static String chunk(String id, String peerPath, String range, String data, char end) {
		return "MSRP " + id + " SEND\r\nTo-Path: {own}\r\nFrom-Path: " + peerPath + "\r\nMessage-ID: m1\r\nByte-Range: " + range
				+ "\r\nContent-Type: text/plain\r\n\r\n" + data + "\r\n-------" + id + end + "\r\n";
	}

	/**
	 * The call's SDP starts the MSRP receiver: it sends its SEND, takes the answer and two
	 * chunks that come in one read (the first without a total: the selector's size counts),
	 * answers each and saves the file; a refused connect fails the transfer's record.
	 */
	@Test(timeout = 30000)
	public void msrpReceiverTakesTheChunksOfTheCallsFile() throws Exception {
		List<String> acks = new Vector<String>();
		String peer = "msrp://127.0.0.1:%d/peerSession42;tcp";
		new File("logs").mkdirs();
		try (ServerSocket server = msrpSender(acks, peer, chunk("a1", peer, "1-7", "hello, ", '+'), chunk("a2", peer, "8-12/12", "world", '$'))) {
			SipScenarioRunner runner = new SipScenarioRunner();
			runner.connection = new SharedSocketSession(0, 0, 0, false);
			runner.variables = runner.connection.headers;
			runner.variables.put("saveMSRP", "1");
			runner.records = new Vector<EncodedRecord>();
			runner.lastSentBytes = "INVITE\r\n\r\nv=0\r\na=path:msrp://127.0.0.1:2855/ownSession7;tcp\r\n".getBytes();
			String reply = "SIP/2.0 200 OK\r\n\r\nv=0\r\nm=message " + server.getLocalPort() + " TCP/MSRP *\r\na=path:" + String.format(peer, server.getLocalPort())
					+ "\r\na=file-selector:name:\"msrpTest.txt\" type:text/plain size:12\r\n";
			runner.startMsrp(new ScanSettings(), reply, new String(runner.lastSentBytes));
			runner.awaitMsrp();
			assertEquals("hello, world", new String(Files.readAllBytes(Paths.get("logs/msrpTest.txt"))));
			assertEquals(0, runner.records.get(0).status);
			for (int i = 0; i < 50 && acks.size() < 2; i++)
				Thread.sleep(100); // the sender thread stores the last 200 OK after the runner has sent it
			assertTrue(acks.toString(), acks.get(0).startsWith("MSRP a1 200 OK") && acks.get(1).startsWith("MSRP a2 200 OK"));
			server.close();
			runner.startMsrp(new ScanSettings(), reply, new String(runner.lastSentBytes));
			runner.awaitMsrp();
			assertEquals(3, runner.records.get(1).status);
		} finally {
			new File("logs/msrpTest.txt").delete();
		}
	}

	/**
	 * messageRule 2,4: the receiver waits 4 s for each of two more messages; the first comes
	 * after 2.5 s, its 200 OK with its own Byte-Range, and the missing second ends the session.
	 */
	@Test(timeout = 30000)
	public void msrpReceiverWaitsForTheMessagesOfItsRule() throws Exception {
		List<String> acks = new Vector<String>();
		String peer = "msrp://127.0.0.1:%d/peerSession42;tcp";
		try (ServerSocket server = msrpSender(acks, peer, chunk("a1", peer, "1-12/12", "hello, world", '$'), "", chunk("b2", peer, "1-2/2", "ok", '$'))) {
			SipScenarioRunner runner = new SipScenarioRunner();
			runner.connection = new SharedSocketSession(0, 0, 0, false);
			runner.variables = runner.connection.headers;
			runner.variables.put("messageRule", "2,4");
			runner.lastSentBytes = "INVITE\r\n\r\nv=0\r\na=path:msrp://127.0.0.1:2855/ownSession7;tcp\r\n".getBytes();
			runner.startMsrp(new ScanSettings(), "SIP/2.0 200 OK\r\n\r\nv=0\r\na=path:" + String.format(peer, server.getLocalPort()) + "\r\n",
					new String(runner.lastSentBytes));
			runner.awaitMsrp();
			assertEquals(acks.toString(), 2, acks.size());
			assertTrue(acks.get(1), acks.get(1).startsWith("MSRP b2 200 OK") && acks.get(1).contains("\r\nByte-Range: 1-2/2\r\n"));
		}
	}
}
