package telleRa;

/**
 * The session of a raw TCP scenario (protocol 98) in shared mode: a SocketTransport that the
 * user's scenarios share, kept in Config.cachedRunners[ra][ca] until the user's run ends.
 */
public class SharedTcpSession extends SocketTransport {

	public SharedTcpSession(int ra, int ca, int sa, boolean verbose) {
		super(ra, ca, sa, 1);
		Config.cachedRunners[ra][ca] = this;
	}
}
