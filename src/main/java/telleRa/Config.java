package telleRa;

import java.util.ArrayList;

/**
 * Run-wide settings of the task and of the request runners: the scenarios, the loop and run
 * modes, the per-user session caches and the DNS and capture options. The start (TaskRunner)
 * fills them before the runners start.
 */
public class Config {

    public static TestConfig[] scenarios = null;

    /**
     * Passes over the scenarios per runner: -1 or below loops until the run stops, 0 runs none.
     */
    public static int loopCount = 0;

    /**
     * -1 ends each runner after one pass; 2 (with DelayPattern.minDelay 2) writes no per-step log.
     */
    public static int runMode = 0;

    public static int cycleIndex = 0;

    /**
     * Shared mode reuses the sessions cached in cachedRunners and cachedSenders.
     */
    public static boolean sharedMode = false;

    public static ArrayList<String> requests = new ArrayList<String>();

    /**
     * Session slots indexed [ra][ca]: stream sessions and UDP senders of shared mode, and the
     * session each user holds otherwise (PortConnection enters itself there).
     */
    public static AbstractSocketSession[][] cachedRunners = null;

    public static AbstractSocketSession[][] cachedSenders = null;

    public static AbstractSocketSession[][] pooledSlots = null;

    public static boolean ipv6Enabled = false;

    public static boolean ipv6Detected = false;

    public static boolean dnsErrorLogged = false;

    public static String customDnsServer = null;

    /**
     * A failed transaction stops the run (ReportWriter.checkStopCondition).
     */
    public static boolean stopOnError = false;

    public static int basePriority = 0;

    public static boolean boostPriority = false;

    public static int packetCount = 0;

    /**
     * Capture buffers from CaptureThread2 to PacketProcessor.
     */
    public static Packet2.Queue packetQueue = new Packet2.Queue();

    public static boolean rtpHeaderExt = false;

    public static String filter = null;
}
