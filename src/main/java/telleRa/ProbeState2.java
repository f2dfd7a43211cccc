package telleRa;

import java.util.HashMap;
import java.util.Map;

/**
 * State of one stream that the probe watches (one entry of TaskSettings.sessions). PacketProcessor
 * fills it from the captured packets; the counters cover the current one-second window, which
 * TaskSettings.advanceWindow reports and reset then starts again.
 */
public class ProbeState2 {

    /**
     * The stream key as text, set with the stream's first packet; it labels the stream's reports.
     */
    public byte[] buffer = null;

    /**
     * True until the stream's first packet has been seen.
     */
    public boolean enabledFlag = true;

    /**
     * Start of the current window in ms (capture time); 0 before the first packet.
     */
    public long startTime = 0;

    /**
     * Seconds since the stream's first packet, counted at each window change.
     */
    public long lastValue = 0;

    /**
     * Arrival (seconds, microseconds) of the last packet, for the inter-arrival times.
     */
    public long startStamp = 0;

    public long endStamp = 0;

    /**
     * Packets in the window: inter-arrival times summed in rate (ms).
     */
    public int ticks = 0;

    public double rate = 0;

    /**
     * Smoothed jitter (ms) and its peak in the window.
     */
    public double sumX = 0;

    public double sumY = 0;

    /**
     * Payload bytes in the window.
     */
    public int retries = 0;

    /**
     * UDP: packets received in the window. TCP: segments out of sequence, like missCount.
     */
    public int hasPending = 0;

    public int missCount = 0;

    /**
     * TCP: last sequence number. MPEG-TS: last PCR (27 MHz ticks).
     */
    public long lastTime = 0;

    /**
     * RTP: first sequence number expected in the window, highest one seen, and the wraps of the
     * sequence number in the window.
     */
    public int lastSeq = 0;

    public int lastAck = 0;

    public int errorCount = 0;

    /**
     * A sequence error was seen since the last PCR (flag); the wrong-sequence report is still to
     * be given (enabled).
     */
    public boolean flag = false;

    public boolean enabled = true;

    /**
     * RTP clock rate (Hz) of the payload type and the last RTP timestamp.
     */
    public int lastKey = 8000;

    public int lastTimestamp = 0;

    /**
     * MPEG-TS: packets seen, the PID carrying the PCR (-1 before one), and the packet count at
     * the last PCR.
     */
    public int sampleCount = 0;

    public int maxIndex = -1;

    public int windowIndex = 0;

    public long firstPcr = 0;

    public int firstPcrIndex = 0;

    public long lastPcr = 0;

    public int lastPcrIndex = 0;

    /**
     * The configured rate stays (true) or the PCRs give it (false).
     */
    public boolean closed = false;

    /**
     * Media rate in kbit/s (bits per ms) that drains the virtual buffer.
     */
    public int timeoutMs = 0;

    /**
     * UDP MPEG-TS without RTP: how often each PCR rate was seen in the window.
     */
    public HashMap<Integer, Integer> countMap = null;

    /**
     * Virtual buffer: bits received in the window (runLength), its highest fill (streak) and
     * lowest fill (minDelay) against the media rate.
     */
    public int runLength = 0;

    public int streak = 0;

    public int minDelay = 0;

    /**
     * Starts the next window with the packet that arrived at sec/usec: the window counters start
     * from zero, the jitter peak from the current jitter, and the RTP loss count from the next
     * sequence number.
     */
    public void reset(long sec, long usec) {
        ticks = 0;
        rate = 0;
        sumY = sumX;
        retries = 0;
        hasPending = 0;
        missCount = 0;
        lastSeq = lastAck + 1;
        errorCount = 0;
        runLength = 0;
        streak = 0;
        minDelay = 0;
    }

    /**
     * The PCR rate of the last PCR interval becomes the media rate.
     */
    public void setTimeout(int kbps) {
        timeoutMs = kbps;
    }

    /**
     * Counts one PCR rate of the window.
     */
    public void recordKey(int kbps) {
        Integer count = countMap.get(kbps);
        countMap.put(kbps, count == null ? 1 : count + 1);
    }

    /**
     * At the end of a window, the PCR rate seen most often in it becomes the media rate.
     */
    public void adjustTimeout() {
        if (countMap == null || countMap.isEmpty())
            return;
        int best = 0;
        for (Map.Entry<Integer, Integer> entry : countMap.entrySet()) {
            if (entry.getValue() > best) {
                best = entry.getValue();
                timeoutMs = entry.getKey();
            }
        }
        countMap.clear();
    }
}
