package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The stream probe on real loopback traffic: CaptureThread2 captures what the test sends and
 * PacketProcessor walks the capture records.
 */
public class StreamProbeTest {

    InetAddress lo = InetAddress.getLoopbackAddress();
    DatagramSocket receiver;
    ByteArrayOutputStream messages = new ByteArrayOutputStream();
    CaptureThread2 capture;
    PacketProcessor processor;

    @Before
    public void setUp() throws Exception {
        AppState.stopping = false;
        Config.packetQueue = new Packet2.Queue();
        Config.packetCount = 0;
        TaskSettings.sessions.clear();
        TaskSettings.sessionCounter = 0;
        TaskSettings.sendWindow = true;
        PetLogger.sender = new MessageQueue(messages);
        receiver = new DatagramSocket(0, lo);
    }

    @After
    public void tearDown() throws Exception {
        AppState.stopping = true;
        capture.join(5000);
        processor.join(5000);
        AppState.stopping = false;
        TaskSettings.sendWindow = false;
        TaskSettings.sendSeqNo = false;
        TaskSettings.mode = 0;
        TaskSettings.deflateMode = false;
        PetLogger.sender = null;
        receiver.close();
    }

    void startProbe(String filter, String stream) throws Exception {
        TaskSettings.sessions.put(stream, new ProbeState2());
        capture = new CaptureThread2("lo", filter);
        processor = new PacketProcessor(capture, capture);
        capture.processor = processor;
        processor.start();
        capture.start();
    }

    void awaitRecords(int count) throws Exception {
        for (int i = 0; i < 500 && Config.packetCount < count; i++)
            Thread.sleep(10);
        assertEquals(count, Config.packetCount);
    }

    /**
     * Waits for the stream's report line among the messages sent to the run's channel.
     */
    void awaitReport(String stream, String line) throws Exception {
        String sent = "";
        for (int i = 0; i < 500 && !sent.contains(line); i++) {
            Thread.sleep(10);
            sent = messages.toString("ISO-8859-1");
        }
        assertTrue(sent, sent.contains(line) && sent.contains(stream));
    }

    void sendUdp(byte[] payload, int port) throws Exception {
        receiver.send(new DatagramPacket(payload, payload.length, lo, port));
    }

    static byte[] rtp(int seq) {
        byte[] p = new byte[172];
        p[0] = (byte) 0x80;
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        p[7] = (byte) (seq * 160);
        p[6] = (byte) (seq * 160 >> 8);
        return p;
    }

    @Test
    public void recordsOfOneReadAreWalkedAndKeyedByStream() throws Exception {
        DatagramSocket other = new DatagramSocket(0, lo);
        int port = receiver.getLocalPort();
        TaskSettings.mode = 1;
        startProbe("udp and (dst port " + port + " or dst port " + other.getLocalPort() + ")",
                "127.0.0.1-" + port);
        for (int size = 8; size <= 14; size++)
            sendUdp(new byte[size], port);
        sendUdp(new byte[100], other.getLocalPort());
        other.close();
        awaitRecords(8);
        assertEquals(8 + 9 + 10 + 11 + 12 + 13 + 14, TaskSettings.sessionCounter);
    }

    @Test
    public void droppedRtpPacketIsCountedLost() throws Exception {
        int port = receiver.getLocalPort();
        startProbe("udp and dst port " + port, "127.0.0.1-" + port);
        long start = System.currentTimeMillis();
        for (int seq = 100; seq < 120; seq++) {
            if (seq != 107)
                sendUdp(rtp(seq), port);
            Thread.sleep(10);
        }
        Thread.sleep(Math.max(0, 1200 - (System.currentTimeMillis() - start)));
        sendUdp(rtp(120), port);
        awaitReport("127.0.0.1-" + port, "at 1s: packets 19, lost 1");
        assertEquals(20, Config.packetCount);
    }

    /** one TS packet whose adaptation field carries a PCR of this 33-bit base */
    static byte[] ts(long base) {
        byte[] p = { 0x47, 1, 0, 0x20, (byte) 183, 0x10, 0, 0, 0, 0, (byte) (base << 7), 0 };
        for (int i = 0; i < 4; i++)
            p[6 + i] = (byte) (base >> (25 - 8 * i));
        return Arrays.copyOf(p, 188);
    }

    @Test
    public void pcrRateAcrossBase2To31() throws Exception {
        int port = receiver.getLocalPort();
        TaskSettings.mode = 1;
        TaskSettings.deflateMode = true;
        startProbe("udp and dst port " + port, "127.0.0.1-" + port);
        // 5400 base ticks (60 ms) apart: one packet in 60 ms is 25 kbit/s
        sendUdp(ts((1L << 31) - 2700), port);
        sendUdp(ts((1L << 31) + 2700), port);
        Thread.sleep(1200);
        sendUdp(new byte[188], port);
        awaitReport("127.0.0.1-" + port, ", PCR rate 25kbit/s");
    }

    @Test
    public void tcpStreamBytesAndOrder() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, lo);
        TaskSettings.mode = 2;
        TaskSettings.sendSeqNo = true;
        startProbe("tcp and dst port " + server.getLocalPort(), "127.0.0.1-" + server.getLocalPort());
        Socket client = new Socket(lo, server.getLocalPort());
        client.setTcpNoDelay(true);
        Socket accepted = server.accept();
        OutputStream out = client.getOutputStream();
        InputStream in = accepted.getInputStream();
        byte[] chunk = new byte[1000];
        long start = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            out.write(chunk);
            in.readNBytes(1000);
        }
        Thread.sleep(Math.max(0, 1200 - (System.currentTimeMillis() - start)));
        out.write(chunk, 0, 10);
        in.readNBytes(10);
        awaitReport("127.0.0.1-" + server.getLocalPort(), "at 1s: packets 4, out of sequence 0, bytes 5000");
        assertEquals(5010, TaskSettings.sessionCounter);
        client.close();
        accepted.close();
        server.close();
    }
}
