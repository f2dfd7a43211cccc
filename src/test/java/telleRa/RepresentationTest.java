package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

public class RepresentationTest {

    @Test
    public void templatesResolveAgainstTheManifest() {
        Representation r = new Representation();
        r.mediaTemplate = "v_$RepresentationID$_$Bandwidth$_$Number$.m4s";
        r.representationId = "hd";
        r.bandwidth = 800000;
        assertEquals("http://h/a/v_hd_800000_$Number$.m4s", r.getInitUrl("http://h/a/m.mpd"));
        r.baseUrl = "s_$RepresentationID$_$Number$.m4s";
        assertEquals("http://h/a/s_hd_7.m4s", r.getSegmentUrl("http://h/a/m.mpd", 7, new HashMap<>()));
    }

    @Test
    public void byteRangesFollowTheIndexAndTheContentRange() {
        Representation r = new Representation();
        r.baseUrl = "video.mp4";
        r.bandwidth = 800000;
        r.segmentSeconds = 2.0F;
        assertEquals("Range: 0-\r\nhttp://h/a/video.mp4", r.getSegmentUrl("http://h/a/m.mpd", 1, new HashMap<>()));
        assertNull(r.getInitUrl("http://h/a/m.mpd"));

        r.indexRange = new int[] {0, 99};
        assertEquals("Range: 0-99\r\nhttp://h/a/video.mp4", r.getInitUrl("http://h/a/m.mpd"));
        HashMap<String, String> headers = new HashMap<>();
        assertEquals("Range: 100-200100\r\nhttp://h/a/video.mp4", r.getSegmentUrl("http://h/a/m.mpd", 1, headers));
        headers.put("DASH_Range", "bytes 100-200100/200105");
        assertEquals("Range: 200101-200105\r\nhttp://h/a/video.mp4", r.getSegmentUrl("http://h/a/m.mpd", 2, headers));
        assertEquals(1, r.isLast);
    }
}
