import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Stand-in media agent (the program that telleRa's MediaAgentConnection talks to) on
 * 127.0.0.1:PORT, for a task's media steps (sizeCode 17). A link starts with "media"; then each
 * frame is a 2-byte length and its bytes. A request frame holds the media kind (1 byte), the
 * waiting runner's id, the user's path index and the step's id (4 bytes each) and the step's
 * label, description and text, each ended by '`'; it is printed and answered with the runner's
 * id (4 bytes) and the step's id (2 bytes). The frame 'c' (length 1) closes the link.
 * Usage: java stubs/MediaAgent.java PORT
 */
public class MediaAgent {

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("media agent on 127.0.0.1:" + args[0]);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			if (!new String(in.readNBytes(5)).equals("media"))
				return;
			for (;;) {
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				if (frame.length == 1 && frame[0] == 'c')
					return;
				ByteBuffer request = ByteBuffer.wrap(frame);
				int kind = request.get(), id = request.getInt(), path = request.getInt(), step = request.getInt();
				String[] fields = new String(frame, 13, frame.length - 13, "UTF-8").split("`", -1);
				System.out.println("media " + kind + " user " + id + " path " + path + " step " + step + ": " + fields[0] + " " + fields[1] + " " + fields[2]);
				out.write(ByteBuffer.allocate(6).putInt(id).putShort((short) step).array());
			}
		} catch (Exception e) {
		}
	}
}
