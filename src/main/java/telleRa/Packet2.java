package telleRa;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One buffer of capture records, as CaptureThread2 reads it in one go. Each record is 4 bytes
 * seconds, 4 microseconds, 4 captured length, 4 original length and 2 header length (all
 * little-endian), the frame from the header length on, and padding to 4 bytes: the BPF layout.
 */
public class Packet2 {

    public byte[] data;

    public Packet2(byte[] data) {
        this.data = data;
    }

    /**
     * The buffers from the capture to PacketProcessor (Config.packetQueue). poll gives the oldest
     * buffer, which stays queued until the processor has walked it and releases it.
     */
    public static class Queue {

        private final ConcurrentLinkedQueue<Packet2> buffers = new ConcurrentLinkedQueue<Packet2>();

        public boolean isEmpty() {
            return buffers.isEmpty();
        }

        public void add(Packet2 buffer) {
            buffers.add(buffer);
        }

        public Packet2 poll() {
            return buffers.peek();
        }

        public void release() {
            buffers.poll();
        }
    }
}
