package telleRa;

/**
 * Counters of one statistics channel (a transaction): failed ends and the sum of the measured
 * values. It is also the default ConnectionRegistry.strategy.
 */
public class StatsCounter {

    long pendingCount = 0;
    long valueCount = 0;
    long valueTotal = 0;

    public synchronized void incrementPending() {
        pendingCount++;
    }

    public synchronized void addBytesReceived(int value) {
        valueCount++;
        valueTotal += value;
    }
}
