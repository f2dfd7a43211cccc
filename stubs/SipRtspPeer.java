import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in SIP user agent server and RTSP server for the example tasks, over TCP on 127.0.0.1:
 * each request is answered 200 OK with its CSeq (SIP: its Via, From, Call-ID, and To with the
 * peer's tag; RTSP: Session 4711 from SETUP on, an SDP body for DESCRIBE); an ACK gets no answer.
 * A request line starting with "FAIL" is answered 486 (SIP). Each request line is printed.
 * With FILE, an INVITE whose SDP has an MSRP a=path is answered with an SDP of the peer's own
 * path and a file-selector for FILE, and FILE goes in MSRP SEND chunks to the receiver that
 * connects to that path (after the 200 OK to its empty SEND; each chunk waits for its 200 OK).
 * Usage: java stubs/SipRtspPeer.java PORT [FILE]
 */
public class SipRtspPeer {

	static byte[] file;

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		if (args.length > 1)
			file = Files.readAllBytes(Paths.get(args[1]));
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
			for (String head = readUntil(in, "\r\n\r\n"); head != null; head = readUntil(in, "\r\n\r\n")) {
				String sdp = new String(in.readNBytes(Integer.parseInt(header(head, "Content-Length", "0"))));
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
					if (file != null && line.startsWith("INVITE") && sdp.contains("a=path:msrp://"))
						body = msrpAnswer(header(head, "Call-ID", "call").split("@")[0] + ".msg");
				}
				reply.append("\r\nContent-Length: ").append(body.length()).append("\r\n\r\n").append(body);
				out.write(reply.toString().getBytes());
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	/** Listens for the call's MSRP receiver and sends it FILE as name; the SDP of that path. */
	static String msrpAnswer(String name) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String path = "msrp://127.0.0.1:" + server.getLocalPort() + "/peer" + name + ";tcp";
		new Thread(() -> {
			try (server; Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				String send = readUntil(in, "$\r\n"), id = send.split(" ")[1], to = header(send, "From-Path", "");
				out.write(("MSRP " + id + " 200 OK\r\nTo-Path: " + to + "\r\nFrom-Path: " + path + "\r\n-------" + id + "$\r\n").getBytes());
				for (int start = 0, n = 1; start < file.length; start += 1000, n++) {
					int end = Math.min(start + 1000, file.length);
					String chunk = String.format("c%05d", n);
					out.write(("MSRP " + chunk + " SEND\r\nTo-Path: " + to + "\r\nFrom-Path: " + path + "\r\nMessage-ID: m" + name + "\r\nByte-Range: "
							+ (start + 1) + "-" + end + "/" + file.length + "\r\nContent-Type: text/plain\r\n\r\n").getBytes());
					out.write(file, start, end - start);
					out.write(("\r\n-------" + chunk + (end == file.length ? "$" : "+") + "\r\n").getBytes());
					readUntil(in, "$\r\n");
				}
				System.out.println("MSRP " + name + " sent " + file.length + " bytes");
			} catch (Exception e) {
			}
		}).start();
		return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nm=message " + server.getLocalPort() + " TCP/MSRP *\r\na=sendonly\r\na=path:"
				+ path + "\r\na=file-selector:name:\"" + name + "\" type:text/plain size:" + file.length + "\r\n";
	}

	/** What comes up to end (a request's head: "\r\n\r\n", an MSRP frame: "$\r\n"); null at the end. */
	static String readUntil(InputStream in, String end) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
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
