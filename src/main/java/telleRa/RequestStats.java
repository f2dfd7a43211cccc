package telleRa;

/**
 * Statistics of one transaction of a scenario, as RecordParser counts them from the result log:
 * type 0 is the scenario itself, 1 the scenario on one source, 2 a named transaction (testIndex
 * its step id, trans its name) and 3 that transaction on one source.
 */
public class RequestStats {
	public int type = 0;
	public int testIndex = 0;
	public String trans = null;
	/** the scenario's protocol type */
	public int scripter = 0;
	/** runs, and runs that succeeded */
	public int total = 0;
	public int success = 0;
	/** failed runs per fail type, fail type 1 at index 0 */
	public int[] failed = new int[63];
	/** requests counted, and the most and fewest in one run */
	public int totalRequests = 0;
	public int maxRequests = 0;
	public int minRequests = Integer.MAX_VALUE;
	/** response times: sum, max, min */
	public long totalTime = 0;
	public int maxTime = 0;
	public int minTime = Integer.MAX_VALUE;
	/** base time of the buckets, and the base that was configured (0 for none) */
	public int sessionCode = 0;
	public int recordTemp = 0;
	/** 100 ms buckets around sessionCode (index 10): [count, sum of times] */
	public long[][] timeBuckets = new long[120][2];
	/** the last run's sequence plus its duration in seconds */
	public int testSecond = 0;
}
