package telleRa;

/**
 * One pacing interval: DelayPattern.applyDelay shortens or caps its delay by the ms the interval
 * has already taken. Also decides whether a failed transaction stops the run.
 */
public class ReportWriter {

    long startMillis = System.currentTimeMillis();

    /**
     * Ms since the interval started.
     */
    public long computeRemaining() {
        return System.currentTimeMillis() - startMillis;
    }

    /**
     * Called when a transaction ends failed. With Config.stopOnError the run stops. The values are
     * the failure's type, code and elapsed ms (ProgressTracker knows none and passes 0); they do
     * not change the decision.
     */
    public static void checkStopCondition(int type, int code, int elapsed) {
        if (Config.stopOnError) {
            AppState.stopping = true;
        }
    }
}
