/*
 * Byte payload with length, header, offset starting at 0 and ready flag starting true.
 */
package telleRa;

public class PacketBuffer2 extends IntPair2 {

    int length;
    byte[] data;
    boolean ready = true;
    public int offset = 0;
    byte[] header;
}
