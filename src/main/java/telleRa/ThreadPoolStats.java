package telleRa;

/**
 * Outcome of the user runs: clean, successful, failed and skipped runs.
 */
public class ThreadPoolStats {

    public static int skippedCount = 0;

    static int startCount = 0;
    static int successCount = 0;
    static int failureCount = 0;

    /**
     * Counts a run that ended with result 0.
     */
    public static synchronized void recordStart() {
        startCount++;
    }

    public static synchronized void recordSuccess() {
        successCount++;
    }

    public static synchronized void recordFailure() {
        failureCount++;
    }
}
