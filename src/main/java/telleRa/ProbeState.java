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

    /**
     * A started timer runs until clearActive; a stop that finds it not running counts it as unfinished.
     */
    public boolean active = true;

    public int lastSlot = -1;

    public int lastPort = -1;

    public int lastCode;
}
