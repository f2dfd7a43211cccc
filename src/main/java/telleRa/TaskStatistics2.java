package telleRa;

import java.util.HashMap;

/**
 * Statistics of one step (request) of a scenario: what the url index says of it and what the
 * result log counted for it.
 */
public class TaskStatistics2 {
	/** entry kind of the step, and its step id */
	public int type;
	public int index;
	public String url;
	public String host;
	/** recorded response code, time (rTTemp keeps it, rTime takes the first time when 0) and size */
	public int rCode;
	public int rTime;
	public int rTTemp;
	public int recordBytes;
	public boolean https;
	public String method;
	public int httpType;
	/** the page ("label_subIndex") the step belongs to */
	public String belongT;
	public int totalNumber = 0;
	public int successNumber = 0;
	public long totalBytes = 0;
	/** failures per category ("time", "tcp", a status, "over", "tcpSyn" ...), also per source */
	public HashMap<String, Integer> failedNumber = new HashMap<String, Integer>();
	public HashMap<Integer, HashMap<String, Integer>> agentFailedNumber = new HashMap<Integer, HashMap<String, Integer>>();
	/** sums of the phases, of DNS and of the whole time, and the whole time's max and min */
	public long totalTcpTlsTime = 0;
	public long totalFirstBufferTime = 0;
	public long totalLeftReceiveTime = 0;
	public long totalDnsTime = 0;
	public long totalTime = 0;
	public int maxTime = 0;
	public int minTime = Integer.MAX_VALUE;
	/** 20 ms buckets around rTime (index 40): [count, sum of times] */
	public long[][] ttTime = new long[500][2];
}
