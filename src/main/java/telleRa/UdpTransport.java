package telleRa;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * The session of a UDP scenario (protocols 201 and 202) outside shared mode. openRequest binds a
 * datagram socket to the user's local address and port and connects it to the target; each send
 * is one datagram, and a reply is one datagram of at most bufferSize bytes (a longer one is cut).
 */
public class UdpTransport extends AbstractSocketSession {

	DatagramSocket socket = null;
	byte[] buffer;

	public UdpTransport(int ra, int ca, int sa, boolean verbose, int bufferSize) {
		this.addressSeed = ra;
		this.pathIndex = ca;
		this.retryCount = sa;
		Config.pooledSlots[ra][ca] = this;
		initSession();
		this.localAddress = AppState.localAddresses == null ? null : AppState.localAddresses[ra];
		this.localPort = AppState.basePorts[ca];
		this.buffer = new byte[bufferSize];
	}

	@Override
	public void write(byte[] address, int port) {
		_disconnect();
		this.remoteAddress = address;
		this.remotePort = port;
	}

	/**
	 * Binds and connects the datagram socket; ssl is not used. False when it fails.
	 */
	@Override
	public boolean openRequest(boolean ssl) {
		try {
			InetAddress local = this.localAddress == null ? null : InetAddress.getByAddress(this.localAddress);
			this.socket = new DatagramSocket(new InetSocketAddress(local, this.localPort));
			this.socket.connect(InetAddress.getByAddress(this.remoteAddress), this.remotePort);
			this.closed = false;
			return true;
		} catch (Exception e) {
			PerfStats.recordError(this.packetInfo.statsIndex);
			PetLogger.logErrorWithException(getLogTag(), "openRequest: " + e.getMessage(), e);
			_disconnect();
			return false;
		}
	}

	@Override
	public boolean sendBytes(byte[] data, boolean more) {
		try {
			this.socket.send(new DatagramPacket(data, data.length));
			return true;
		} catch (Exception e) {
			if (!AppState.stopping)
				PetLogger.logErrorWithException(getLogTag(), "sendBytes: " + e.getMessage(), e);
			_disconnect();
			return false;
		}
	}

	/**
	 * One datagram within timeoutMillis; null when none came.
	 */
	@Override
	public byte[] receiveBytes(int timeoutMillis, EncodedRecord record) {
		if (this.buffer.length < this.packetInfo.bufferSize)
			this.buffer = new byte[this.packetInfo.bufferSize];
		if (timeoutMillis <= 0)
			return null;
		try {
			this.socket.setSoTimeout(timeoutMillis);
			DatagramPacket packet = new DatagramPacket(this.buffer, this.buffer.length);
			this.socket.receive(packet);
			RateLimiter.doLimit(packet.getLength(), this.timings, this.packetInfo.startTime);
			if (record != null)
				record.byteCount += packet.getLength();
			return Arrays.copyOf(this.buffer, packet.getLength());
		} catch (SocketTimeoutException e) {
		} catch (Exception e) {
			if (!AppState.stopping)
				PetLogger.logErrorWithException(getLogTag(), "receiveBytes: " + e.getMessage(), e);
			_disconnect();
		}
		return null;
	}

	@Override
	public boolean _disconnect() {
		if (this.socket == null)
			return true;
		this.closeCount++;
		this.closed = true;
		this.socket.close();
		this.socket = null;
		return true;
	}
}
