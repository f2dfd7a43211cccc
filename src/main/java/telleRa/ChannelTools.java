package telleRa;

/**
 * Run-wide switches of the statistics channels (the transactions: PerfStats.channels by
 * ConnectionRegistry.indexByName) that a runner turns on from its own scenario.
 */
public class ChannelTools {

    /**
     * Gives every named transaction its channel counter, keeping the counters that exist.
     */
    public static synchronized void prepareChannel() {
        int size = 0;
        for (Integer index : ConnectionRegistry.indexByName.values()) {
            size = Math.max(size, index.intValue() + 1);
        }
        StatsCounter[] channels = PerfStats.channels;
        if (channels != null && channels.length >= size) {
            return;
        }
        StatsCounter[] grown = new StatsCounter[size];
        for (int i = 0; i < size; i++) {
            grown[i] = channels != null && i < channels.length ? channels[i] : new StatsCounter();
        }
        PerfStats.channels = grown;
    }

    /**
     * From now on the transaction times also go into their time bands (PerfStats.recordPathBucket).
     */
    public static void beginTrace() {
        ConnectionRegistry.traceEnabled = true;
    }
}
