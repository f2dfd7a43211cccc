package telleRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The sessions' framing through their own hooks (write, openRequest, sendBytes, receiveBytes)
 * against servers on 127.0.0.1 that keep the connection open after the reply.
 */
public class SessionFramingTest {

	static final byte[] LOOPBACK = {127, 0, 0, 1};
	ServerSocket server;
	TestConfig scenario;

	@Before
	public void setUp() throws Exception {
		new RawScenarioRunnerTest().setUp();
		scenario = new TestConfig();
		scenario.bufferOffset = 2048;
		server = new ServerSocket(0, 1, InetAddress.getByAddress(LOOPBACK));
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/** After the request comes, sends each piece 100 ms apart, then keeps the connection open. */
	void reply(String... pieces) {
		new Thread(() -> {
			try (Socket s = server.accept()) {
				s.getInputStream().read(new byte[1024]);
				for (String piece : pieces) {
					s.getOutputStream().write(piece.getBytes());
					Thread.sleep(100);
				}
				Thread.sleep(3000);
			} catch (Exception e) {
			}
		}).start();
	}

	<T extends AbstractSocketSession> T connect(T session) {
		session.packetInfo = scenario;
		session.write(LOOPBACK, server.getLocalPort());
		assertTrue(session.openRequest(false));
		assertTrue(session.sendBytes("GET / HTTP/1.1\r\n\r\n".getBytes(), false));
		return session;
	}

	/** The reply, which must come well before the 2 s timeout. */
	static String receive(AbstractSocketSession session) {
		long start = System.currentTimeMillis();
		byte[] reply = session.receiveBytes(2000, null);
		assertTrue(System.currentTimeMillis() - start < 1500);
		return new String(reply);
	}

	@Test
	public void httpReplyEndsAfterContentLengthBytes() {
		reply("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nhello", " worldHTTP");
		assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nhello worl",
				receive(connect(new SharedHttpSession(0, 0, 0, false))));
	}

	@Test
	public void chunkedHttpReplyEndsAfterTheLastChunk() {
		String head = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n";
		reply(head + "5\r\nhello\r\n", "6\r\n world\r\n", "0\r\n\r\n");
		assertEquals(head + "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n",
				receive(connect(new SharedHttpSession(0, 0, 0, false))));
	}

	@Test
	public void rawTcpReplyIsAllThatComesWithinTheTimeout() {
		reply("abc", "def");
		SocketTransport session = connect(new SocketTransport(0, 0, 0, 1));
		assertEquals("abcdef", new String(session.receiveBytes(600, null)));
	}

	@Test
	public void noReplyWithinTheTimeoutGivesNull() {
		reply();
		ConnectionReader session = connect(new ConnectionReader(0, 0, 0, 2048));
		long start = System.currentTimeMillis();
		assertNull(session.receiveBytes(300, null));
		assertTrue(System.currentTimeMillis() - start >= 290);
	}

	@Test
	public void aRefusedConnectFails() throws Exception {
		int port = server.getLocalPort();
		server.close();
		PortConnection session = new PortConnection(0, 0, 0, 1);
		session.packetInfo = scenario;
		session.write(LOOPBACK, port);
		assertFalse(session.openRequest(false));
	}

	@Test
	public void aListeningSessionReadsWhatThePeerSends() throws Exception {
		int port = server.getLocalPort();
		server.close();
		SocketTransport session = new SocketTransport(0, 0, 0, 1);
		scenario.listening = true;
		session.packetInfo = scenario;
		session.localPort = port;
		new Thread(() -> {
			// a socket whose connect failed is closed: each try takes a new one
			for (int i = 0; i < 50; i++) {
				try (Socket s = new Socket(InetAddress.getByAddress(LOOPBACK), port)) {
					s.getOutputStream().write("hi".getBytes());
					Thread.sleep(2000);
					return;
				} catch (Exception e) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e2) {
					}
				}
			}
		}).start();
		assertTrue(session.openRequest(false));
		assertEquals("hi", new String(session.receiveBytes(300, null)));
	}

	@Test
	public void aUdpReplyIsOneDatagram() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByAddress(LOOPBACK))) {
			UdpTransport session = new UdpTransport(0, 0, 0, false, 64);
			session.packetInfo = scenario;
			session.write(LOOPBACK, peer.getLocalPort());
			assertTrue(session.openRequest(false));
			assertTrue(session.sendBytes("ping".getBytes(), false));
			DatagramPacket request = new DatagramPacket(new byte[64], 64);
			peer.receive(request);
			peer.send(new DatagramPacket("one".getBytes(), 3, request.getSocketAddress()));
			peer.send(new DatagramPacket("two".getBytes(), 3, request.getSocketAddress()));
			assertArrayEquals("one".getBytes(), session.receiveBytes(1000, null));
			assertArrayEquals("two".getBytes(), session.receiveBytes(1000, null));
		}
	}
}
