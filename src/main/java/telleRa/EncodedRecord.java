package telleRa;

/**
 * Timing record of one step, written to the result log as a 24-byte entry: id (2), connect
 * retries (2 bits) and fail status (6 bits), DNS ms (3), four times in ms after the scenario
 * start (3 each: start, connect done, first byte, last byte), bytes (4), kind (5 bits) and
 * response code (11 bits).
 */
public class EncodedRecord {

    public int id;

    public int synRetries;

    /**
     * 0 success, else the fail type: 1 bad response, 2 time, 3 tcp, 5 file ...
     */
    public int status;

    public int dnsMillis;

    /**
     * System.nanoTime stamps; 0 is unset.
     */
    public long startNanos;

    public long endTime;

    public long deadline;

    public long lastNanos;

    public long byteCount;

    /**
     * Entry kind: 0 request, 2 transaction start, 3 transaction end, 4 think time, 10 connect.
     */
    public int kind;

    public int code;

    /**
     * Writes the entry at offset and returns the offset after it. Times before timestamp (the
     * scenario start, nanoTime) or unset are written as 0.
     */
    public int encodeRecord(byte[] buf, int offset, long timestamp) {
        NetUtil.writeLongBigEndian(id, 2, buf, offset);
        buf[offset + 2] = (byte) ((synRetries << 6) | (status & 0x3F));
        NetUtil.writeLongBigEndian(dnsMillis, 3, buf, offset + 3);
        NetUtil.writeLongBigEndian(millisAfter(startNanos, timestamp), 3, buf, offset + 6);
        NetUtil.writeLongBigEndian(millisAfter(endTime, timestamp), 3, buf, offset + 9);
        NetUtil.writeLongBigEndian(millisAfter(deadline, timestamp), 3, buf, offset + 12);
        NetUtil.writeLongBigEndian(millisAfter(lastNanos, timestamp), 3, buf, offset + 15);
        NetUtil.writeLongBigEndian(byteCount, 4, buf, offset + 18);
        NetUtil.writeLongBigEndian(((kind & 0x1F) << 11) | (code & 0x7FF), 2, buf, offset + 22);
        return offset + 24;
    }

    static long millisAfter(long nanos, long timestamp) {
        return nanos > timestamp ? (nanos - timestamp) / 1000000L : 0;
    }
}
