package telleRa;

/**
 * One 24-byte step entry of a result log record, as RecordParser.parseRecord decodes it (the
 * layout EncodedRecord.encodeRecord writes). Times are milliseconds after the scenario start.
 */
public class SessionSettings {
	/** step id */
	public int attemptCount;
	/** TCP SYN retries, 0-3 */
	public int connectTimeout;
	/** fail type, 0 for success */
	public int threadCount;
	/** DNS time */
	public int protocolVersion;
	/** request start */
	public int startOffset;
	/** connection made */
	public int chunkSize;
	/** first byte received */
	public int endTime;
	/** last byte received */
	public int startTime;
	/** bytes received */
	public int port;
	/** entry kind: 0 request, 2 transaction start, 3 transaction end, 4 think time, 10 connect, others a step timed from first to last byte */
	public int readTimeout;
	/** the response status as text */
	public String url;
}
