package telleRa;

/**
 * A framed packet. The constructor stores the given arrays as they are, without copying.
 */
public class Frame extends PacketBuffer {
    public short majorVersion;
    public short minorVersion;
    public short opcode;
    public short flags;
    public short sequence;
    public byte[] header2;
    public byte[] payload;
    public byte[] checksum;
    public byte[] trailer;

    /**
     * These are mutable statics. TYPE_DATA and TYPE_ACK share the value 1, and MAX_PAYLOAD equals
     * PacketBuffer's default capacity.
     */
    public static short TYPE_DATA = 1;
    public static short MAX_PAYLOAD = 2048;
    public static short TYPE_ACK = 1;
    public static short TYPE_NACK = 2;

    public Frame(short majorVersion, short minorVersion, short opcode, short flags, short sequence,
            byte[] header2, byte[] payload, byte[] checksum, byte[] trailer) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.opcode = opcode;
        this.flags = flags;
        this.sequence = sequence;
        this.header2 = header2;
        this.payload = payload;
        this.checksum = checksum;
        this.trailer = trailer;
    }
}
