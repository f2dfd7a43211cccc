package telleRa;

/**
 * The ports of the recorded RTSP and SIP requests, each followed by a comma ("554,5060,"), that
 * the templater collects for the port filter.
 */
public class PortFilterHolder {
	public static String portFilter = "";
}
