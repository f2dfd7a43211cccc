/*
 * Holds five numeric fields, set together by the full constructor or left at zero by the empty
 * one, alongside three static byte constants.
 */
package telleRa;

public class ConfigRecord extends BaseRecord {
    public byte profile;
    public byte level;
    public short width;
    public short height;
    public short bitrate;
    public static byte TYPE_BASE = 0;
    public static byte TYPE_MAIN = 5;
    public static byte TYPE_HIGH = 8;

    public ConfigRecord(byte p, byte l, short w, short h, short b) {
        this.profile = p;
        this.level = l;
        this.width = w;
        this.height = h;
        this.bitrate = b;
    }

    public ConfigRecord() {
    }
}
