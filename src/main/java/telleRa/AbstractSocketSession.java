package telleRa;

import java.util.HashMap;

/**
 * One virtual user's connection: the base of every session that RequestRunner creates. A runner
 * sets the target (write), connects (openRequest), sends (sendBytes), receives (receiveBytes, and
 * getResponse for a body of a known length or framing) and closes (_disconnect) through it.
 */
public abstract class AbstractSocketSession {

	/** the most closes of one session in the run */
	public static int maxCloseCount = 0;

	/** the user's variables (the runner's variables) */
	public HashMap<String, String> headers = new HashMap<String, String>();
	/** the start time of the user's runner */
	public long sequenceNumber;
	/** the scenario that the session serves */
	public TestConfig packetInfo;
	public byte[] localAddress;
	public int localPort;
	public byte[] remoteAddress;
	public int remotePort;
	/** the user's [ra], [ca] and sa */
	public int addressSeed;
	public int pathIndex;
	public int retryCount;
	/** the rate limiter's state (RateLimiter.doLimit); null does not limit */
	public long[] timings;
	public byte[] sendWindow;
	public int closeCount;
	public boolean closed = true;
	public int lastPort;
	public ConnectionState lastState;
	public boolean suppressed;
	public boolean connectionRetry;

	/**
	 * Sets the address and port that the next openRequest connects to.
	 */
	public abstract void write(byte[] address, int port);

	/**
	 * Connects to the target, over SSL when ssl is set; false when it fails.
	 */
	public abstract boolean openRequest(boolean ssl);

	/**
	 * Sends bytes; more says that the request goes on in a next call.
	 */
	public abstract boolean sendBytes(byte[] data, boolean more);

	/**
	 * Receives a reply within timeoutMillis, counting its bytes into record; null when none came.
	 */
	public abstract byte[] receiveBytes(int timeoutMillis, EncodedRecord record);

	/**
	 * Reads a body of length bytes (-1 chunked, -2 binary, -10 until the deadline).
	 */
	public byte[] getResponse(int timeoutMillis, long length, EncodedRecord record) {
		return null;
	}

	/**
	 * Closes the connection.
	 */
	public abstract boolean _disconnect();

	/**
	 * Called when a user is done with the session.
	 */
	public void onDisconnect() {
	}

	/**
	 * Checks, before a kept connection is used again, that the peer has not closed it.
	 */
	public void _afterRegister() {
	}

	public void initSession() {
		this.closeCount = 0;
		this.closed = true;
		this.lastState = null;
	}

	/**
	 * The session's key in the run's messages: the user's number.
	 */
	public byte[] getLogKey() {
		return String.valueOf(this.retryCount).getBytes();
	}

	public String getLogTag() {
		return getClass().getSimpleName();
	}

	/**
	 * Who the session is, for a connection report: user, local and remote end.
	 */
	public String buildInfo(boolean withHeaders) {
		StringBuilder sb = new StringBuilder(64);
		sb.append("user ").append(this.retryCount).append(", local ");
		appendAddress(sb, this.localAddress, this.localPort);
		sb.append(", remote ");
		appendAddress(sb, this.remoteAddress, this.remotePort);
		if (withHeaders)
			sb.append(", ").append(this.headers);
		return sb.toString();
	}

	static void appendAddress(StringBuilder sb, byte[] address, int port) {
		if (address == null)
			sb.append('*');
		else if (address.length == 16)
			sb.append('[').append(NetUtil.ipv6BytesToString(address, 0)).append(']');
		else
			sb.append(NetUtil.ipv4BytesAtToString(address, 0));
		sb.append(':').append(port);
	}
}
