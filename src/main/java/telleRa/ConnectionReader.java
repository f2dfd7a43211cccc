package telleRa;

import java.util.Arrays;

/**
 * The session of a stream-socket scenario (protocols 99 and 199) outside shared mode. It connects
 * and sends as SocketTransport does; a reply is what one read gives, at most the session buffer
 * (the scenario's bufferOffset bytes), waiting up to the step's timeout for it.
 */
public class ConnectionReader extends SocketTransport {

	public ConnectionReader(int ra, int ca, int sa, int bufferOffset) {
		super(ra, ca, sa, bufferOffset);
	}

	/**
	 * The bytes of one read within timeoutMillis; null when none came or the peer closed.
	 */
	@Override
	public byte[] receiveBytes(int timeoutMillis, EncodedRecord record) {
		if (this.buffer.length < this.packetInfo.bufferOffset)
			this.buffer = new byte[this.packetInfo.bufferOffset];
		try {
			int n = readBefore(System.nanoTime() + timeoutMillis * 1000000L, this.buffer, record);
			if (n > 0)
				return Arrays.copyOf(this.buffer, n);
			if (n < 0)
				_disconnect();
		} catch (Exception e) {
			if (!AppState.stopping)
				PetLogger.logErrorWithException(getLogTag(), "receiveBytes: " + e.getMessage(), e);
			_disconnect();
		}
		return null;
	}
}
