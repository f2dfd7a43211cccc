package telleRa;

/**
 * Names of the RTSP and SIP header values that MessageParser.extractHeaders reads directly; a
 * value is stored in the variables under its name.
 */
public class HeaderNames {
	public static final String CSEQ = "CSeq";
	public static final String SESSION = "Session";
	public static final String CALL_ID = "Call-ID";
	public static final String FROM_TAG = "From-Tag";
	public static final String TO_TAG = "To-Tag";
	public static final String BRANCH = "Branch";
	public static final String URI = "Contact";
}
