package telleRa;

/**
 * The session of a UDP scenario (protocols 201 and 202) in shared mode: a UdpTransport that the
 * user's scenarios share, kept in Config.cachedSenders[ra][ca] until the user's run ends. Its
 * datagram buffer takes the scenario's bufferSize on the first receive.
 */
public class UdpPacketSender extends UdpTransport {

	public UdpPacketSender(int ra, int ca, int sa, boolean verbose) {
		super(ra, ca, sa, verbose, 0);
		Config.cachedSenders[ra][ca] = this;
	}
}
