/*
 * Accumulates timing samples through the synchronized record method: count, sum, min, max, counts
 * per type, counts per key for type 0, and a 100-bucket histogram of 100-wide steps holding count
 * and time sum. writeSummary then serializes these fields in a fixed order with fixed byte widths,
 * calling writePercentiles in the middle to emit mean times of fast and slow fractions estimated
 * from the histogram.
 */
package telleRa;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SegmentStats {
    /**
     * Indexed by type, so record accepts types 0 to 8 or 65535; others throw.
     */
    public int[] typeCounts = new int[9];
    public long sampleCount = 0L;
    public HashMap<String, Integer> keyCounts = new HashMap<String, Integer>();
    public long totalTime = 0L;
    public int maxTime = 0;
    public int minTime = Integer.MAX_VALUE;
    public int errorCount = 0;
    public int limit = 200;
    /**
     * Each row is [sample count, sum of times] for one 100-wide time step.
     */
    public long[][] buckets = new long[100][2];

    public SegmentStats() {
    }

    public synchronized void record(int time, String key, int type) {
        this.sampleCount++;
        this.totalTime += (long)time;
        if (time > this.maxTime) {
            this.maxTime = time;
        }

        if (time < this.minTime) {
            this.minTime = time;
        }

        // Histogram in steps of 100, the last bucket collects everything above.
        int bucket = time / 100;
        // E.g. time 250 goes to bucket 2, and 12000 (120) is clamped to 99.
        if (bucket > 99) {
            bucket = 99;
        }

        this.buckets[bucket][0]++;
        this.buckets[bucket][1] += (long)time;
        // 65535 marks a sample without a type.
        if (type != 65535) {
            this.typeCounts[type]++;
            if (type == 0) {
                // Only type 0 samples are counted per key.
                Integer count = this.keyCounts.get(key);
                if (count == null) {
                    this.keyCounts.put(key, 1);
                } else {
                    this.keyCounts.put(key, count + 1);
                }
            }
        }
    }

    public void tick(int value) {
    }

    /**
     * buffer must be exactly 4 bytes long, since whole-buffer writes emit the 4-byte fields.
     * Layout: 9×4 type counts, 8 count, 8 total, 4 max, 4 min, 4 errors, 2 limit, 10×4 means, 2
     * length, then 6 bytes per key.
     */
    public void writeSummary(ByteArrayOutputStream out, byte[] buffer) throws Exception {
        byte[] longBuffer = new byte[8];

        for (int i = 0; i < this.typeCounts.length; ++i) {
            NetUtil.writeLongBigEndian(this.typeCounts[i], 4, buffer, 0);
            out.write(buffer);
        }

        NetUtil.writeLongBigEndian(this.sampleCount, 8, longBuffer, 0);
        out.write(longBuffer);
        NetUtil.writeLongBigEndian(this.totalTime, 8, longBuffer, 0);
        out.write(longBuffer);
        NetUtil.writeLongBigEndian(this.maxTime, 4, buffer, 0);
        out.write(buffer);
        // Without samples min is still Integer.MAX_VALUE, so 0 is written instead.
        if (this.sampleCount == 0L) {
            NetUtil.writeLongBigEndian(0L, 4, buffer, 0);
        } else {
            NetUtil.writeLongBigEndian(this.minTime, 4, buffer, 0);
        }

        out.write(buffer);
        NetUtil.writeLongBigEndian(this.errorCount, 4, buffer, 0);
        out.write(buffer);
        NetUtil.writeLongBigEndian(this.limit, 2, buffer, 0);
        out.write(buffer, 0, 2);
        this.writePercentiles(out, buffer);
        // The prefix is a byte length: 2-byte key plus 4-byte count per entry.
        NetUtil.writeLongBigEndian(6 * this.keyCounts.size(), 2, buffer, 0);
        out.write(buffer, 0, 2);

        for (Map.Entry<String, Integer> entry : this.keyCounts.entrySet()) {
            try {
                // A key that doesn't parse as an integer is written as two zero bytes, keeping
                // each entry 6 bytes.
                NetUtil.writeLongBigEndian(Integer.valueOf(entry.getKey()).intValue(), 2, buffer, 0);
                out.write(buffer, 0, 2);
            } catch (Exception e) {
                out.write(0);
                out.write(0);
            }

            NetUtil.writeLongBigEndian(entry.getValue().intValue(), 4, buffer, 0);
            out.write(buffer);
        }

    }

    // For each fraction (90%, 80%, ... 50%) writes the mean time of the fastest
    // samples in that fraction and of the remaining slowest ones, estimated from the histogram.
    public void writePercentiles(ByteArrayOutputStream out, byte[] buffer) throws Exception {
        // Pairs per fraction: even index is the fast mean, odd index the slow mean.
        int[] means = new int[10];
        if (this.sampleCount > 0L) {
            for (int step = 0; step < 10; step += 2) {
                // The fast fraction runs 9/10, 8/10 down to 5/10; e.g. 1000 samples at step 0
                // gives 900.
                long lowCount = this.sampleCount * (9 - step / 2) / 10;
                long lowSeen = 0L;
                long lowSum = 0L;

                for (int b = 0; b < this.buckets.length; ++b) {
                    if (lowSeen + this.buckets[b][0] > lowCount) {
                        // A partly needed bucket adds a proportional share of its sum, e.g. 4 of
                        // 10 samples summing 2500 add 1000; its count is nonzero here since
                        // lowSeen never exceeds lowCount.
                        lowSum += this.buckets[b][1] * (lowCount - lowSeen) / this.buckets[b][0];
                        break;
                    }

                    lowSeen += this.buckets[b][0];
                    lowSum += this.buckets[b][1];
                }

                long highCount = this.sampleCount - lowCount;
                int highSeen = 0;
                long highSum = 0L;

                // Walks down from the slowest bucket to gather the remaining highCount samples.
                for (int b = this.buckets.length - 1; b >= 0; --b) {
                    if (highSeen + this.buckets[b][0] > highCount) {
                        highSum += this.buckets[b][1] * (highCount - highSeen) / this.buckets[b][0];
                        break;
                    }

                    highSeen = (int)(highSeen + this.buckets[b][0]);
                    highSum += this.buckets[b][1];
                }

                // lowCount is 0 only for a single sample, leaving both means 0; otherwise
                // highCount is at least 1.
                if (lowCount > 0L) {
                    means[step] = Math.round(lowSum * 1.0F / lowCount);
                    means[step + 1] = Math.round(highSum * 1.0F / highCount);
                }
            }
        }

        for (int i = 0; i < means.length; ++i) {
            NetUtil.writeLongBigEndian(means[i], 4, buffer, 0);
            out.write(buffer);
        }

    }
}
