package telleRa;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Run-wide registry of the live runners and of the template, timing and pacing settings that the
 * scenarios share.
 */
public class ConnectionRegistry {

    /**
     * Runners with an open connection (FTP, JMS, HTTP handshake), so that a stop can reach them.
     */
    public static ConcurrentHashMap<ScenarioRunner, Boolean> sessions = new ConcurrentHashMap<ScenarioRunner, Boolean>();

    /**
     * Runners waiting for the media agent, by the id sent with their request.
     */
    public static ConcurrentHashMap<Integer, ScenarioRunner> connections = new ConcurrentHashMap<Integer, ScenarioRunner>();

    /**
     * Media agent port.
     */
    public static int port = 0;

    /**
     * The run's link to the media agents (the task's mediaAgents setting), or null.
     */
    public static MediaAgentConnection agent = null;

    /**
     * Strategy of the scenario run: StatsCounter by default, TimedStrategy (a StatsCounter) for
     * HTTP and browser scenarios with an end time.
     */
    public static StatsCounter strategy = null;

    /**
     * Delay in ms that DelayPattern computes and sleeps for.
     */
    public static int pendingDelay = 0;

    public static boolean deadlineEnabled = false;

    public static int deadlineMillis = 0;

    public static int loopTimes = 0;

    public static boolean loopOverride = false;

    public static int maxConcurrent = 0;

    public static int groupCount = 0;

    public static int splitCount = 0;

    public static String[] activeTargets = null;

    public static boolean allowSplit = false;

    public static int statMode = 0;

    public static boolean debugTiming = false;

    public static HashMap<Integer, HashMap<Integer, SegmentStats>> timingsByRetry = null;

    public static boolean timingsActive = false;

    /**
     * Base delay in ms per path key ("00" is the main path).
     */
    public static HashMap<String, Integer> baseTimes = new HashMap<String, Integer>();

    public static HashMap<String, Integer> pendingPaths = new HashMap<String, Integer>();

    /**
     * Transaction index (the slot in PerfStats.channels) by transaction name.
     */
    public static HashMap<String, Integer> indexByName = new HashMap<String, Integer>();

    public static int mode = 0;

    public static boolean traceEnabled = false;

    public static boolean smallMss = false;

    public static boolean roundToEven = false;

    public static boolean strictMode = false;

    /**
     * Charset of the platform; templates are recoded to ISO-8859-1 when it differs.
     */
    public static String defaultCharset = Charset.defaultCharset().name();

    public static boolean alignEnabled = false;

    public static boolean binaryMode = false;

    public static boolean extendedRecords = false;

    public static boolean ignoreErrors = false;

    public static int[] codes = null;

    public static Random random = new Random();

    /**
     * Sleeps for the given ms; an interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleepFor(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
