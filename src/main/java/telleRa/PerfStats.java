package telleRa;

import java.util.HashMap;
import java.util.Map;

/**
 * Run-wide performance counters that the runners and sessions feed: requests, responses,
 * connections made, closed and failed, traffic, run times and transaction times.
 */
public class PerfStats {

    /**
     * Connections made (recordTimed) and connections closed (incrementRetries); the difference is
     * the number of connections open.
     */
    public static volatile long timedCount = 0;

    public static volatile long handledCount = 0;

    /**
     * Counters of each transaction, indexed by ConnectionRegistry.indexByName.
     */
    public static StatsCounter[] channels = null;

    /**
     * Transaction time bands by transaction name: rows 0-6 hold [count, sum of ms, upper bound in
     * ms], row 7 collects the times above row 6.
     */
    public static Map<String, long[][]> bucketsByKey = new HashMap<String, long[][]>();

    static long requestCount = 0;
    static long responseCount = 0;
    static long activeCount = 0;
    static long pendingCount = 0;
    static long bytesReceived = 0;
    static long totalBytes = 0;
    static long latencyCount = 0;
    static long latencyTotal = 0;
    static long errorResponses = 0;
    static byte[] targetAddress = null;
    static HashMap<String, Integer> statusCounts = new HashMap<String, Integer>();
    static HashMap<Integer, SegmentStats> connectTimes = new HashMap<Integer, SegmentStats>();
    static SegmentStats runTimes = new SegmentStats();

    public static synchronized void incrementRequests() {
        requestCount++;
    }

    public static synchronized void incrementResponses() {
        responseCount++;
    }

    /**
     * Counts a closed connection.
     */
    public static synchronized void incrementRetries() {
        handledCount++;
    }

    public static synchronized void addBytesReceived(int len) {
        bytesReceived += len;
    }

    public static synchronized void addTotalBytes(int len) {
        totalBytes += len;
    }

    /**
     * Counts a connection made in the given statistics slot and the ms it took.
     */
    public static synchronized void recordTimed(int index, long millis) {
        timedCount++;
        slot(index).record((int) millis, null, 65535);
    }

    /**
     * Counts a failed connect in the given statistics slot.
     */
    public static synchronized void recordError(int index) {
        slot(index).errorCount++;
    }

    static SegmentStats slot(int index) {
        SegmentStats stats = connectTimes.get(index);
        if (stats == null) {
            stats = new SegmentStats();
            connectTimes.put(index, stats);
        }
        return stats;
    }

    /**
     * Counts a TLS connection made.
     */
    public static synchronized void m_incrementActiveCount() {
        activeCount++;
    }

    /**
     * Counts a TLS handshake that failed after the connect.
     */
    public static synchronized void m_incrementPendingCount() {
        pendingCount++;
    }

    public static synchronized void setTargetAddress(byte[] address) {
        targetAddress = address;
    }

    /**
     * Run time of one user in ms, into the run-time histogram.
     */
    public static synchronized void recordSize(int millis) {
        runTimes.record(millis, null, 65535);
    }

    /**
     * Run time of one user in ms, summed as a long.
     */
    public static synchronized void recordLatency(long millis) {
        latencyCount++;
        latencyTotal += millis;
    }

    /**
     * Counts a response status code, and an error response when failed is set.
     */
    public static synchronized void recordPath(String status, boolean failed) {
        Integer count = statusCounts.get(status);
        statusCounts.put(status, count == null ? 1 : count + 1);
        if (failed) {
            errorResponses++;
        }
    }

    /**
     * Adds a transaction time to the first band of the transaction whose upper bound it does not
     * pass, or to the last band. Transactions without bands are not counted.
     */
    public static synchronized void recordPathBucket(int millis, String name) {
        long[][] bands = bucketsByKey.get(name);
        if (bands == null) {
            return;
        }
        int row = 0;
        while (row < bands.length - 1 && millis > bands[row][2]) {
            row++;
        }
        bands[row][0]++;
        bands[row][1] += millis;
    }
}
