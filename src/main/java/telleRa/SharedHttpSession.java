package telleRa;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The session of an HTTP, web agent or browser scenario (protocols 1, 10, 11) in shared mode, kept in
 * Config.cachedRunners[ra][ca] until the user's run ends. It connects (over SSL through JSSE,
 * ClientSslSettings, as PortConnection does) and sends as SocketTransport does. A reply is read
 * up to its end: the headers, then Content-Length body bytes, or a chunked body up to its last
 * chunk, or, with neither, the body up to the close or the timeout (none for 1xx, 204, 304). The
 * whole reply comes back as received, still chunked or compressed.
 */
public class SharedHttpSession extends SocketTransport {

	public SharedHttpSession(int ra, int ca, int sa, boolean verbose) {
		super(ra, ca, sa, 1);
		Config.cachedRunners[ra][ca] = this;
	}

	/**
	 * The reply within timeoutMillis; null when none came or it ended early.
	 */
	@Override
	public byte[] receiveBytes(int timeoutMillis, EncodedRecord record) {
		if (this.buffer.length < this.packetInfo.bufferOffset)
			this.buffer = new byte[this.packetInfo.bufferOffset];
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		long deadline = System.nanoTime() + timeoutMillis * 1000000L;
		byte[] chunk = new byte[8192];
		int bodyStart = -1;
		// the body's length; -1 chunked, -10 up to the close or the timeout
		long length = 0;
		try {
			while (true) {
				int n = readBefore(deadline, chunk, record);
				if (n <= 0) {
					_disconnect();
					return bodyStart >= 0 && length == -10 ? reply.toByteArray() : null;
				}
				reply.write(chunk, 0, n);
				if (bodyStart < 0) {
					byte[] data = reply.toByteArray();
					int end = NetUtil.indexOfBytes(data, 0, data.length, HttpPatterns.HEADER_END_BYTES, 0,
							HttpPatterns.HEADER_END_BYTES.length, 0);
					if (end < 0)
						continue;
					bodyStart = end + HttpPatterns.HEADER_END_BYTES.length;
					length = bodyLength(Arrays.copyOf(data, bodyStart));
				}
				if (length >= 0 && reply.size() >= bodyStart + length)
					return Arrays.copyOf(reply.toByteArray(), (int) (bodyStart + length));
				if (length == -1 && reply.size() >= bodyStart + HttpPatterns.CHUNK_END_BYTES.length) {
					byte[] data = reply.toByteArray();
					if (NetUtil.indexOfBytes(data, 0, data.length, HttpPatterns.CHUNK_END_BYTES, 0,
							HttpPatterns.CHUNK_END_BYTES.length, data.length - HttpPatterns.CHUNK_END_BYTES.length) >= 0
							&& HttpMessageUtil.writeChunkedBody(data, bodyStart, new ByteArrayOutputStream(), 0, null) == -1)
						return data;
				}
			}
		} catch (Exception e) {
			if (!AppState.stopping)
				PetLogger.logErrorWithException(getLogTag(), "receiveBytes: " + e.getMessage(), e);
			_disconnect();
		}
		return null;
	}

	/**
	 * The body length that the headers give: Content-Length, -1 for a chunked body, 0 for a
	 * status without a body, -10 for a body that ends with the connection.
	 */
	static long bodyLength(byte[] head) throws Exception {
		String text = new String(head, "ISO-8859-1").toLowerCase();
		int at = text.indexOf(HttpPatterns.TRANSFER_ENCODING_HEADER);
		if (at >= 0 && text.indexOf("chunked", at) >= 0 && text.indexOf("chunked", at) < text.indexOf("\r\n", at))
			return -1;
		String status = text.length() > 12 ? text.substring(9, 12) : "";
		if (status.startsWith("1") || status.equals("204") || status.equals("304"))
			return 0;
		if (text.indexOf(HttpPatterns.CONTENT_LENGTH_HEADER + ":") >= 0)
			return HttpMessageUtil.getContentLength(head);
		return -10;
	}
}
