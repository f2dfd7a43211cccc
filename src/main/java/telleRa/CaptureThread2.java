package telleRa;

import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;

import org.pcap4j.core.BpfProgram.BpfCompileMode;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapHandle.BlockingMode;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.PcapNetworkInterface.PromiscuousMode;
import org.pcap4j.core.Pcaps;
import org.pcap4j.core.RawPacketListener;

/**
 * Capture source of the stream-quality probe: captures the Ethernet frames of one network
 * interface that pass the filter (libpcap through pcap4j) and queues them for its PacketProcessor
 * in Config.packetQueue, each read as one Packet2 of capture records. Runs until AppState.stopping.
 */
public class CaptureThread2 extends Thread {

    /**
     * Set by the PacketProcessor when it waits for this thread's notify.
     */
    public volatile boolean ready = false;

    /**
     * The processor that this capture feeds and notifies.
     */
    public PacketProcessor processor = null;

    PcapHandle handle;

    ByteArrayOutputStream records = new ByteArrayOutputStream(65536);

    /**
     * Opens the capture on the device (e.g. "lo") at once, so that every frame sent after this
     * returns is captured. A null or empty filter captures all frames.
     */
    public CaptureThread2(String device, String filter) throws Exception {
        PcapNetworkInterface nif = Pcaps.getDevByName(device);
        if (nif == null)
            throw new Exception("no capture device " + device);
        handle = nif.openLive(65536, PromiscuousMode.NONPROMISCUOUS, 10);
        if (filter != null && filter.length() > 0)
            handle.setFilter(filter, BpfCompileMode.OPTIMIZE);
        handle.setBlockingMode(BlockingMode.NONBLOCKING);
    }

    @Override
    public void run() {
        RawPacketListener listener = frame -> addRecord(frame);
        try {
            while (!ready && !AppState.stopping)
                Thread.sleep(1);
            synchronized (processor) {
                processor.notify();
            }
            while (!AppState.stopping) {
                handle.dispatch(-1, listener);
                if (records.size() == 0) {
                    Thread.sleep(1);
                    continue;
                }
                Config.packetQueue.add(new Packet2(records.toByteArray()));
                records.reset();
            }
        } catch (Exception e) {
            PetLogger.sendFrameSimple(0, null, ("capture stopped: " + e).getBytes());
        } finally {
            handle.close();
        }
    }

    /**
     * Appends one record: the 18-byte header, 2 bytes that pad it to 20, the frame, and padding
     * to 4 bytes.
     */
    void addRecord(byte[] frame) {
        Timestamp time = handle.getTimestamp();
        writeLittleEndian(time.getTime() / 1000, 4);
        writeLittleEndian(time.getNanos() / 1000, 4);
        writeLittleEndian(frame.length, 4);
        writeLittleEndian(handle.getOriginalLength(), 4);
        writeLittleEndian(20, 4);
        records.write(frame, 0, frame.length);
        while (records.size() % 4 != 0)
            records.write(0);
    }

    void writeLittleEndian(long value, int length) {
        for (int i = 0; i < length; i++)
            records.write((int) (value >>> (8 * i)));
    }
}
