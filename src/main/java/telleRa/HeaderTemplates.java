package telleRa;

/**
 * The default request template of an HTTP scenario (TestConfig.reportName), used for the requests
 * the replay adds itself, such as the resources embedded in a page. The templater puts the
 * User-Agent of the first recorded GET in place of the default one.
 */
public class HeaderTemplates {

	/**
	 * The request line and headers of a request with the given method, each line ending in CRLF,
	 * without the blank line that ends the header; {URL} and {Host} stand for the target.
	 */
	public static String buildHeaders(String method) {
		StringBuilder sb = new StringBuilder(256);
		sb.append(method).append(" {URL} HTTP/1.1\r\n");
		sb.append("Accept: */*\r\n");
		sb.append("Accept-Language: zh-CN\r\n");
		sb.append("User-Agent: Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)\r\n");
		sb.append("Accept-Encoding: gzip, deflate\r\n");
		sb.append("Host: {Host}\r\n");
		sb.append("Connection: Keep-Alive\r\n");
		return sb.toString();
	}
}
