import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in RTSP server and MSRP peer for the example tasks, over TCP on 127.0.0.1 (the SIP peer
 * is sipp with conf/sipp-uas.xml). RTSP: each request is answered 200 OK with its CSeq, a SETUP
 * with a Session id of its own that the later requests carry, a DESCRIBE with an SDP body; each
 * request line is printed with the Session it carries. MSRP: a connection that starts with an
 * MSRP SEND is a call's receiver; after the 200 OK to its empty SEND, FILE goes to it in MSRP SEND
 * chunks (each chunk waits for its 200 OK).
 * Usage: java stubs/SipRtspPeer.java PORT [FILE]
 */
public class SipRtspPeer {

	static byte[] file;
	static AtomicInteger sessions = new AtomicInteger(new Random().nextInt(100000));

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		if (args.length > 1)
			file = Files.readAllBytes(Paths.get(args[1]));
		System.out.println("rtsp/msrp peer on 127.0.0.1:" + args[0]);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			for (String line = readUntil(in, "", "\r\n"); line != null; line = readUntil(in, "", "\r\n")) {
				if (line.startsWith("MSRP ")) {
					sendFile(in, out, readUntil(in, line, "$\r\n"));
					return;
				}
				String head = readUntil(in, line, "\r\n\r\n");
				String sdp = new String(in.readNBytes(Integer.parseInt(header(head, "Content-Length", "0"))));
				String session = line.startsWith("SETUP") ? String.valueOf(sessions.incrementAndGet()) : header(head, "Session", null);
				System.out.println(line.trim() + (session == null ? "" : " Session: " + session));
				StringBuilder reply = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: ").append(header(head, "CSeq", ""));
				if (session != null)
					reply.append("\r\nSession: ").append(session);
				String body = line.startsWith("DESCRIBE") ? "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=clip\r\nm=video 0 RTP/AVP 96\r\n" : "";
				reply.append("\r\nContent-Length: ").append(body.length()).append("\r\n\r\n").append(body);
				out.write(reply.toString().getBytes());
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	/** Answers the receiver's SEND and sends it FILE under the name of its To-Path's session. */
	static void sendFile(InputStream in, OutputStream out, String send) throws Exception {
		String id = send.split(" ")[1], to = header(send, "From-Path", ""), path = header(send, "To-Path", "");
		String name = path.substring(path.lastIndexOf('/') + 1).split(";")[0];
		out.write(("MSRP " + id + " 200 OK\r\nTo-Path: " + to + "\r\nFrom-Path: " + path + "\r\n-------" + id + "$\r\n").getBytes());
		for (int start = 0, n = 1; start < file.length; start += 1000, n++) {
			int end = Math.min(start + 1000, file.length);
			String chunk = String.format("c%05d", n);
			out.write(("MSRP " + chunk + " SEND\r\nTo-Path: " + to + "\r\nFrom-Path: " + path + "\r\nMessage-ID: m" + name + "\r\nByte-Range: "
					+ (start + 1) + "-" + end + "/" + file.length + "\r\nContent-Type: text/plain\r\n\r\n").getBytes());
			out.write(file, start, end - start);
			out.write(("\r\n-------" + chunk + (end == file.length ? "$" : "+") + "\r\n").getBytes());
			readUntil(in, "", "$\r\n");
		}
		System.out.println("MSRP " + name + " sent " + file.length + " bytes");
	}

	/** start and what comes up to end (a line, a request's head, an MSRP frame); null at the end. */
	static String readUntil(InputStream in, String start, String end) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(start.getBytes());
		if (head.toString().endsWith(end))
			return head.toString();
		for (int b = in.read(); b >= 0; b = in.read()) {
			head.write(b);
			if (head.toString().endsWith(end))
				return head.toString();
		}
		return null;
	}

	static String header(String head, String name, String otherwise) {
		int at = head.indexOf("\r\n" + name + ":");
		return at < 0 ? otherwise : head.substring(at + name.length() + 3, head.indexOf("\r\n", at + 2)).trim();
	}
}
