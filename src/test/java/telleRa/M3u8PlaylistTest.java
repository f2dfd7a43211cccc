package telleRa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class M3u8PlaylistTest {

    static final String BASE = "http://127.0.0.1/live/index.m3u8";

    @Test
    public void segmentsAreNumberedFromTheMediaSequence() throws Exception {
        M3u8Playlist playlist = new M3u8Playlist();
        playlist.parse("#EXTM3U\r\n#EXT-X-TARGETDURATION:10\r\n#EXT-X-MEDIA-SEQUENCE:7\r\n"
                + "#EXTINF:9.5,\r\nseg7.ts\r\n#EXTINF:8,\r\n/other/seg8.ts\r\n", 0, BASE);
        assertEquals("[7, 8]", playlist.segments.keySet().toString());
        assertEquals(9.5f, playlist.segments.get(7).duration, 0f);
        assertEquals("http://127.0.0.1/live/seg7.ts", playlist.segments.get(7).url);
        assertEquals("http://127.0.0.1/other/seg8.ts", playlist.segments.get(8).url);
    }

    @Test
    public void aLivePlaylistDropsSegmentsBelowTheMinimum() throws Exception {
        M3u8Playlist playlist = new M3u8Playlist();
        playlist.parse("#EXT-X-MEDIA-SEQUENCE:1\r\n#EXTINF:4,\r\na.ts\r\n#EXTINF:4,\r\nb.ts\r\n", 0, BASE);
        playlist.parse("#EXT-X-MEDIA-SEQUENCE:2\r\n#EXTINF:4,\r\nb.ts\r\n#EXTINF:4,\r\nc.ts\r\n", 2, BASE);
        assertEquals("[2, 3]", playlist.segments.keySet().toString());
    }
}
