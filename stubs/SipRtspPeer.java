import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in SIP user agent server and RTSP server for the example tasks, over TCP on 127.0.0.1:
 * each request is answered 200 OK with its CSeq (SIP: its Via, From, Call-ID, and To with the
 * peer's tag; RTSP: Session 4711 from SETUP on, an SDP body for DESCRIBE); an ACK gets no answer.
 * A request line starting with "FAIL" is answered 486 (SIP). Each request line is printed.
 * Usage: java stubs/SipRtspPeer.java PORT
 */
public class SipRtspPeer {

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("sip/rtsp peer on 127.0.0.1:" + args[0]);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			for (String head = readHead(in); head != null; head = readHead(in)) {
				in.readNBytes(Integer.parseInt(header(head, "Content-Length", "0")));
				String line = head.substring(0, head.indexOf("\r\n"));
				System.out.println(line);
				if (line.startsWith("ACK"))
					continue;
				boolean rtsp = line.endsWith("RTSP/1.0");
				StringBuilder reply = new StringBuilder(rtsp ? "RTSP/1.0 200 OK" : line.startsWith("FAIL") ? "SIP/2.0 486 Busy Here" : "SIP/2.0 200 OK");
				reply.append("\r\nCSeq: ").append(header(head, "CSeq", ""));
				String body = "";
				if (rtsp) {
					if (line.startsWith("SETUP") || head.contains("\r\nSession:"))
						reply.append("\r\nSession: 4711");
					if (line.startsWith("DESCRIBE"))
						body = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=clip\r\nm=video 0 RTP/AVP 96\r\n";
				} else {
					String to = header(head, "To", "");
					reply.append("\r\nVia: ").append(header(head, "Via", "")).append("\r\nFrom: ").append(header(head, "From", ""))
							.append("\r\nTo: ").append(to.contains("tag=") ? to : to + ";tag=peer1").append("\r\nCall-ID: ")
							.append(header(head, "Call-ID", ""));
				}
				reply.append("\r\nContent-Length: ").append(body.length()).append("\r\n\r\n").append(body);
				out.write(reply.toString().getBytes());
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	/** The request's start line and headers, up to the blank line; null at the end. */
	static String readHead(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			head.write(b);
			if (head.toString().endsWith("\r\n\r\n"))
				return head.toString();
		}
		return null;
	}

	static String header(String head, String name, String otherwise) {
		int at = head.indexOf("\r\n" + name + ":");
		return at < 0 ? otherwise : head.substring(at + name.length() + 3, head.indexOf("\r\n", at + 2)).trim();
	}
}
