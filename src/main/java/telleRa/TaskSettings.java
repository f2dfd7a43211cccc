package telleRa;

import java.util.HashMap;

/**
 * Settings of the task's stream-quality probe, the streams it watches and its byte count. The
 * start fills them from the task before it starts CaptureThread2 and PacketProcessor.
 */
public class TaskSettings {

    /**
     * 0: RTP over UDP, 1: UDP without RTP (MPEG-TS), 2: TCP.
     */
    public static int mode = 0;

    /**
     * The watched streams by key: destination address "-" destination port, or the address alone
     * with reachedEnd. IPv6 addresses in NetUtil.ipv6BytesToString's form.
     */
    public static HashMap<String, ProbeState2> sessions = new HashMap<String, ProbeState2>();

    /**
     * Streams are keyed by address alone; a TCP SYN starts a new sequence, and seconds without a
     * TCP packet are not reported as a fault.
     */
    public static boolean reachedEnd = false;

    /**
     * MPEG-TS payload: the PCRs give the media rate (useMediaStream) or are only followed
     * (deflateMode, the media rate is portLimit).
     */
    public static boolean useMediaStream = false;

    public static boolean deflateMode = false;

    /**
     * Media rate in kbit/s when the PCRs don't give it; 0 for none.
     */
    public static int portLimit = 0;

    /**
     * Statistics to keep: sequence numbers (sendWindow), payload bytes (sendSeqNo), inter-arrival
     * times (sendRate), jitter (sendTime) and the virtual buffer's delay factor (sendSequence).
     */
    public static boolean sendWindow = false;

    public static boolean sendSeqNo = false;

    public static boolean sendRate = false;

    public static boolean sendTime = false;

    public static boolean sendSequence = false;

    /**
     * RTP clock rate (Hz) by payload type, after RFC 3551; other types count 8000.
     */
    public static HashMap<Integer, Integer> portByCodec = new HashMap<Integer, Integer>();

    static {
        portByCodec.put(6, 16000);
        portByCodec.put(10, 44100);
        portByCodec.put(11, 44100);
        portByCodec.put(16, 11025);
        portByCodec.put(17, 22050);
        for (int type : new int[] { 14, 25, 26, 28, 31, 32, 33, 34 })
            portByCodec.put(type, 90000);
    }

    /**
     * Payload bytes of all watched streams.
     */
    public static int sessionCounter = 0;

    /**
     * Reports a stream's window when a packet of a later second arrives: with idleSeconds 0 the
     * window just ended, else the seconds without packets before the current one. One line for
     * each goes to the run's messages, labelled with the stream key.
     */
    public static void advanceWindow(ProbeState2 proc, int idleSeconds) {
        StringBuilder line = new StringBuilder(160);
        line.append("at ").append(proc.lastValue).append("s: ");
        if (idleSeconds > 0) {
            line.append("no packets for ").append(idleSeconds).append("s");
        } else if (mode == 2) {
            line.append("packets ").append(proc.ticks);
            if (sendWindow)
                line.append(", out of sequence ").append(proc.missCount);
        } else {
            line.append("packets ").append(proc.hasPending);
            if (sendWindow)
                line.append(", lost ").append(
                        proc.lastAck + 65536 * proc.errorCount - proc.lastSeq + 1 - proc.hasPending);
        }
        if (idleSeconds == 0) {
            if (sendSeqNo)
                line.append(", bytes ").append(proc.retries);
            if (sendRate && proc.ticks > 0)
                line.append(String.format(", mean gap %.3fms", proc.rate / proc.ticks));
            if (sendTime)
                line.append(String.format(", jitter %.3fms (max %.3fms)", proc.sumX, proc.sumY));
            if (sendSequence && proc.timeoutMs > 0)
                line.append(String.format(", delay factor %.3fms at %dkbit/s",
                        (proc.streak - proc.minDelay) * 1.0 / proc.timeoutMs, proc.timeoutMs));
            if ((useMediaStream || deflateMode) && proc.lastPcr > proc.firstPcr)
                line.append(String.format(", PCR rate %.0fkbit/s", (proc.lastPcrIndex - proc.firstPcrIndex)
                        * 4.0608E07 / (proc.lastPcr - proc.firstPcr)));
        }
        PetLogger.sendFrameSimple(2, proc.buffer, line.toString().getBytes());
    }
}
