package telleRa;

/**
 * One media segment of an M3U8 playlist: its sequence number, duration in seconds and absolute
 * URL.
 */
public class ScoreEntry {

    public int sequence;

    public float duration;

    public String url;
}
