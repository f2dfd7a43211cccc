package telleRa;

/**
 * A running transaction timer of one user (ProgressTracker): the transaction index, when it last
 * started and the paused ms to add, and the slot, port and code of a nested start.
 */
public class ProbeState {

    public int index;

    public long timestampNanos;

    /**
     * Paused time in nanoseconds that the transaction time leaves out.
     */
    public long lastTime;

    public boolean active;

    public int lastSlot = -1;

    public int lastPort = -1;

    public int lastCode;
}
