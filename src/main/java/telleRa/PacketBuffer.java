package telleRa;

/**
 * Base packet holder. capacity defaults to 2048, matching Frame.MAX_PAYLOAD.
 */
public class PacketBuffer {
    public TimingStats header = null;
    public byte[] data = null;
    public byte[] mask;
    public byte[] key;
    public short capacity = 2048;
}
