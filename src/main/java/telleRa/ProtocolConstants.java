package telleRa;

/**
 * Names and prefixes shared by the protocol helpers: the variable names under which the
 * multipart boundary, the local address and the SIP Call-ID are kept, and the URL scheme
 * prefixes.
 */
public class ProtocolConstants {
	public static final String BOUNDARY = "boundary";
	/** the name NetUtil.setAddressVariables stores the local address under */
	public static final String FROM_IP = "localIp";
	public static final String HTTPS_PREFIX = "https://";
	public static final String HTTP_PREFIX = "http://";
	/** the name MessageParser.extractHeaders stores the Call-ID under */
	public static final String CALL_ID = HeaderNames.CALL_ID;
}
