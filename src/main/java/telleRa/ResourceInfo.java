package telleRa;

/**
 * One entry of a scenario's url index (the report LogWriter.buildReport writes): a step, or the
 * start or end of a transaction (contentType 120 / 121), with what the recording holds of it.
 */
public class ResourceInfo {
	/** the entry's name: a url, or a transaction's name */
	public String url;
	/** step id */
	public int size;
	/** the entry's code in the report (120 / 121 transaction start / end) */
	public int contentType;
	public String host;
	public boolean secure;
	/** the page ("label_subIndex") the step belongs to */
	public String body;
	/** recorded response status, time and size */
	public int charset;
	public int offset;
	public int maxAge;
	/** the request method; the report carries none, so it stays null */
	public String userAgent;
}
