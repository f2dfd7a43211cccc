package telleRa;

/**
 * Writes the request line of a recorded HTTP, RTSP or SIP request into its template.
 */
public class RequestLineBuilder {

	/**
	 * Appends "method uri version" (no line end) to str, the version being HTTP/1.1, RTSP/1.0 or
	 * SIP/2.0 for protocol 1, 2 or 3. An HTTP uri with spaces in its query is written with %20
	 * (HttpMessageUtil.encodeSpaces). Returns the uri as written. The last two arguments do not
	 * change the line.
	 */
	public static String appendLine(int protocolType, String method, String uri, StringBuilder str, int delayMillis,
			boolean autoStart) {

		String target = uri;
		if (protocolType == 1) {
			String encoded = HttpMessageUtil.encodeSpaces(uri);
			if (encoded != null)
				target = encoded;
		}
		str.append(method).append(' ').append(target).append(' ');
		if (protocolType == 2)
			str.append("RTSP/1.0");
		else if (protocolType == 3)
			str.append("SIP/2.0");
		else
			str.append("HTTP/1.1");
		return target;
	}
}
