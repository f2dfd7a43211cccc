/*
 * Holds the fields of a binary header and writes them to a stream in a fixed order with writeTo.
 * Nine numeric fields go through NetUtil.writeLongBigEndian in 4- or 8-byte slots, 44 bytes in
 * all, followed by one length byte and the text bytes. version is not written.
 */
package telleRa;

import java.io.ByteArrayOutputStream;

public class PacketHeader {
    public int version = 0;
    public int totalLength = 0;
    public long timestamp = 0L;
    public int type = 0;
    public int status = 0;
    public int code = 0;
    /**
     * errorCode starts at -1 while every other number starts at 0.
     */
    public int errorCode = -1;
    public int flags = 0;
    public String text = null;
    public int priority = 0;
    public long sessionId = 0L;

    public void writeTo(ByteArrayOutputStream os) throws Exception {
        // One 4-byte and one 8-byte buffer are reused for every field of that width.
        byte[] buf = new byte[4];
        NetUtil.writeLongBigEndian(this.totalLength, 4, buf, 0);
        os.write(buf);
        byte[] buf2 = new byte[8];
        NetUtil.writeLongBigEndian(this.timestamp, 8, buf2, 0);
        os.write(buf2);
        NetUtil.writeLongBigEndian(this.type, 4, buf, 0);
        os.write(buf);
        NetUtil.writeLongBigEndian(this.status, 4, buf, 0);
        os.write(buf);
        NetUtil.writeLongBigEndian(this.code, 4, buf, 0);
        os.write(buf);
        NetUtil.writeLongBigEndian(this.errorCode, 4, buf, 0);
        os.write(buf);
        NetUtil.writeLongBigEndian(this.flags, 4, buf, 0);
        os.write(buf);
        NetUtil.writeLongBigEndian(this.priority, 4, buf, 0);
        os.write(buf);
        NetUtil.writeLongBigEndian(this.sessionId, 8, buf2, 0);
        os.write(buf2);
        // A null text is written as a single 0 byte, the same as an empty one; otherwise one byte
        // holding text.length() comes before the getBytes() bytes, e.g. "ok" gives 0x02 'o' 'k'.
        if (this.text == null)
            os.write(0);
        else {
            os.write(this.text.length());
            os.write(this.text.getBytes());
        }
    }
}
