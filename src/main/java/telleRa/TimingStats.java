package telleRa;

/**
 * Header of a PacketBuffer.
 */
public class TimingStats {
}
