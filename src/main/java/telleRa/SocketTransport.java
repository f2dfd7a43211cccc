package telleRa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * The session of a raw TCP scenario (protocol 98) outside shared mode. It connects, listens and
 * closes as PortConnection does, sends the request bytes as they are, and takes as the reply all
 * that arrives within the step's timeout (raw TCP has no framing).
 */
public class SocketTransport extends PortConnection {

	public SocketTransport(int ra, int ca, int sa, int bufferOffset) {
		super(ra, ca, sa, bufferOffset);
	}

	@Override
	public boolean sendBytes(byte[] data, boolean more) {
		try {
			this.outputStream.write(data);
			if (!more)
				this.outputStream.flush();
			this.requestCount++;
			return true;
		} catch (Exception e) {
			if (!AppState.stopping)
				PetLogger.logErrorWithException(getLogTag(), "sendBytes: " + e.getMessage(), e);
			_disconnect();
			return false;
		}
	}

	/**
	 * All bytes that arrive within timeoutMillis, or until the peer closes; null when none came.
	 */
	@Override
	public byte[] receiveBytes(int timeoutMillis, EncodedRecord record) {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		long deadline = System.nanoTime() + timeoutMillis * 1000000L;
		byte[] chunk = new byte[8192];
		try {
			for (int n = readBefore(deadline, chunk, record); n != 0; n = readBefore(deadline, chunk, record)) {
				if (n < 0) {
					_disconnect();
					break;
				}
				reply.write(chunk, 0, n);
			}
		} catch (Exception e) {
			if (!AppState.stopping)
				PetLogger.logErrorWithException(getLogTag(), "receiveBytes: " + e.getMessage(), e);
			_disconnect();
		}
		return reply.size() == 0 ? null : reply.toByteArray();
	}

	/**
	 * Reads what comes before deadline (System.nanoTime) into chunk: the count, 0 when the deadline
	 * passed, -1 when the peer closed. A byte that _afterRegister took comes first. The bytes are
	 * counted into record and go through the rate limiter.
	 */
	int readBefore(long deadline, byte[] chunk, EncodedRecord record) throws IOException {
		int n;
		if (this.lastByte >= 0) {
			chunk[0] = (byte) this.lastByte;
			this.lastByte = -2;
			int more = Math.min(this.inputStream.available(), chunk.length - 1);
			n = 1 + (more > 0 ? this.inputStream.read(chunk, 1, more) : 0);
		} else {
			long left = (deadline - System.nanoTime()) / 1000000L;
			if (left <= 0 || AppState.stopping)
				return 0;
			this.socket.setSoTimeout((int) Math.min(left, Integer.MAX_VALUE));
			try {
				n = this.inputStream.read(chunk);
			} catch (SocketTimeoutException e) {
				return 0;
			}
		}
		if (n > 0) {
			RateLimiter.doLimit(n, this.timings, this.packetInfo.startTime);
			if (record != null)
				record.byteCount += n;
		}
		return n;
	}
}
