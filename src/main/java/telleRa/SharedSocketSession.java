package telleRa;

/**
 * The stream session of the protocols other than HTTP (web agent, browser) and raw TCP in shared mode: a
 * ConnectionReader that the user's scenarios share, kept in Config.cachedRunners[ra][ca] until
 * the user's run ends. Its read buffer takes the scenario's bufferOffset on the first receive.
 */
public class SharedSocketSession extends ConnectionReader {

	public SharedSocketSession(int ra, int ca, int sa, boolean verbose) {
		super(ra, ca, sa, 1);
		Config.cachedRunners[ra][ca] = this;
	}
}
