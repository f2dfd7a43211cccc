package telleRa;

/**
 * The local agent server. Its port is kept out of the local ports that sessions bind
 * (PortConnection, MsrpSession); 0 while no agent server is set.
 */
public class AgentServer {

	public static int port = 0;
}
