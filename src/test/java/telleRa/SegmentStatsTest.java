package telleRa;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SegmentStatsTest {

    @Test
    public void percentileMeansComeFromTheHistogram() throws Exception {
        SegmentStats stats = new SegmentStats();
        for (int i = 0; i < 9; i++) {
            stats.record(50, "1", 0);
        }
        stats.record(1050, "1", 0);
        int[] means = means(stats);
        // 90%: 9 fast samples of 50 and the slow one of 1050
        assertEquals(50, means[0]);
        assertEquals(1050, means[1]);
        // 70%: 7 fast, and 3 slow: 1050 plus two 50s taken from the shared band, (1050 + 100) / 3
        assertEquals(50, means[4]);
        assertEquals(383, means[5]);
    }

    @Test
    public void halfSplitsTwoAndFourSamplesEvenly() throws Exception {
        SegmentStats stats = new SegmentStats();
        stats.record(50, "1", 0);
        stats.record(1050, "1", 0);
        int[] means = means(stats);
        // 50% of 2 samples: the fast one and the slow one
        assertEquals(50, means[8]);
        assertEquals(1050, means[9]);
        stats.record(50, "1", 0);
        stats.record(1050, "1", 0);
        means = means(stats);
        // 50% of 4 samples: two fast, two slow
        assertEquals(50, means[8]);
        assertEquals(1050, means[9]);
    }

    static int[] means(SegmentStats stats) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        stats.writePercentiles(out, new byte[4]);
        byte[] b = out.toByteArray();
        assertEquals(40, b.length);
        int[] means = new int[10];
        for (int i = 0; i < 10; i++) {
            means[i] = ((b[i * 4] & 0xFF) << 24) | ((b[i * 4 + 1] & 0xFF) << 16) | ((b[i * 4 + 2] & 0xFF) << 8) | (b[i * 4 + 3] & 0xFF);
        }
        return means;
    }
}
