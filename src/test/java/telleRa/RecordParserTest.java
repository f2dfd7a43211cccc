package telleRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Writes a run's url index and result log through LogWriter, one scenario (index 0, label
 * "home": transaction "login" around request 2), and reads them back with RecordParser and
 * RecordDecoder.
 */
public class RecordParserTest {

    static final long T = 1000000000L;

    String task = "rptest" + System.nanoTime();

    UserSettings settings = new UserSettings();

    @Before
    public void writeIndex() throws Exception {
        new File("logs").mkdir();
        LogWriter.mode = 1;
        LogWriter.logFileName = task;
        LogWriter.outputChannel = new MessageQueue(new ByteArrayOutputStream());
        ScanSettings request = node(10, 2, 250);
        request.expandedFlag = false;
        request.authorName = "127.0.0.1:8080";
        request.description = "/a";
        request.label = "home";
        ScanSettings response = node(11, 3, 500);
        response.text = "200";
        ScanSettings start = node(14, 1, 0);
        start.iconName = "login";
        ScanSettings end = node(15, 4, 0);
        end.iconName = "login";
        LogWriter.buildReport(0, "home", new ScanSettings[] { start, request, response, end }, 1, 1);
    }

    @After
    public void cleanUp() {
        LogWriter.closeStreams();
        LogWriter.mode = 0;
        File dir = new File("logs/" + task);
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    static ScanSettings node(int type, int id, long position) {
        ScanSettings n = new ScanSettings();
        n.sizeCode = type;
        n.firstIndex = id;
        n.endTime = position;
        return n;
    }

    static EncodedRecord step(int id, int kind, int status, int code, long... ms) {
        EncodedRecord r = new EncodedRecord();
        r.id = id;
        r.kind = kind;
        r.status = status;
        r.code = code;
        r.byteCount = 1234;
        r.startNanos = T + ms[0] * 1000000L;
        r.endTime = T + ms[1] * 1000000L;
        r.deadline = T + ms[2] * 1000000L;
        r.lastNanos = T + ms[3] * 1000000L;
        return r;
    }

    /** one run: transaction start, request 2 (a 404 timing out when failed) and transaction end */
    void writeRun(int sequence, boolean failed) {
        Vector<EncodedRecord> steps = new Vector<EncodedRecord>();
        steps.add(step(1, 2, 0, 0, 0, 0, 0, 0));
        if (failed) {
            steps.add(step(2, 0, 2, 0, 5, 15, 0, 0));
            steps.add(step(4, 3, 2, 0, 0, 0, 5, 0));
        } else {
            steps.add(step(2, 0, 0, 200, 5, 15, 20, 40));
            steps.add(step(4, 3, 0, 0, 0, 0, 5, 40));
        }
        LogWriter.flushRecords(0, steps, T, failed ? 2 : 0, sequence, T);
    }

    void parse() {
        LogWriter.closeStreams();
        new RecordParser("home_0", "home_0", task, null, 0, new ConcurrentHashMap<String, int[]>(), settings).run();
    }

    /** the (request id, latency) pairs RecordDecoder gives, of successful or of failed runs */
    int[] latencies(boolean successOnly) throws Exception {
        RecordDecoder decoder = new RecordDecoder("home_0", "home_0", task, 10, successOnly, null, false, settings);
        decoder.run();
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(decoder.getCompressedBytes()));
        byte[] plain = in.readAllBytes();
        int[] pairs = new int[plain.length / 4];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = NetUtil.readBigEndianInt(plain, i * 4, 4);
        }
        return pairs;
    }

    @Test
    public void parsedRecordGivesScenarioTransactionAndStepStatistics() throws Exception {
        Vector<EncodedRecord> other = new Vector<EncodedRecord>();
        other.add(step(9, 0, 0, 200, 1, 2, 3, 4));
        LogWriter.flushRecords(1, other, T, 0, 1, T);
        writeRun(1, false);
        settings.maxEntries = 1;
        parse();
        // the file offset after the kept record counts the other scenario's record (55 bytes) too
        assertEquals(Arrays.asList(0L, 55L + 103L), settings.avgTimeMap.get("home_0"));
        RequestStats root = settings.cachedRetryData.get("home_0");
        assertEquals(1, root.total);
        assertEquals(1, root.success);
        assertEquals(1, root.totalRequests);
        assertEquals(35, root.totalTime);
        RequestStats login = settings.cachedRetryData.get("home_0-login");
        assertEquals(1, login.success);
        assertEquals(35, login.maxTime);
        TaskStatistics2 detail = settings.cachedSendList.get("home_0").get(0);
        assertEquals("http://127.0.0.1:8080/a", detail.url);
        assertEquals("home_0", detail.belongT);
        assertEquals(200, detail.rCode);
        assertEquals(250, detail.rTime);
        assertEquals(1, detail.successNumber);
        assertEquals(1234, detail.totalBytes);
        assertEquals(10, detail.totalTcpTlsTime);
        assertArrayEquals(new int[] { 1, 35 }, latencies(true));
    }

    @Test
    public void failedTransactionIsCountedByFailType() throws Exception {
        writeRun(1, false);
        writeRun(2, true);
        parse();
        RequestStats root = settings.cachedRetryData.get("home_0");
        assertEquals(2, root.total);
        assertEquals(1, root.success);
        assertEquals(1, root.failed[1]);
        RequestStats login = settings.cachedRetryData.get("home_0-login");
        assertEquals(2, login.total);
        assertEquals(1, login.failed[1]);
        TaskStatistics time = settings.cachedMediaTasks.get("home_0").get("time");
        assertEquals(1, time.totalNumber);
        assertEquals(Integer.valueOf(1), time.urlNumber.get(2));
        assertEquals(Integer.valueOf(1), settings.cachedSendList.get("home_0").get(0).failedNumber.get("time"));
        assertArrayEquals(new int[] { 2, 10 }, latencies(false));
    }

    @Test
    public void statusWithoutMethodNameKeepsParsing() throws Exception {
        Vector<EncodedRecord> steps = new Vector<EncodedRecord>();
        steps.add(step(2, 0, 0, 50, 5, 15, 20, 40));
        LogWriter.flushRecords(0, steps, T, 0, 1, T);
        writeRun(2, false);
        parse();
        assertEquals(2, settings.cachedRetryData.get("home_0").totalRequests);
    }

    @Test
    public void emptyLogGivesNoRuns() throws Exception {
        new File("logs/" + task + "/" + task).createNewFile();
        parse();
        assertEquals(0, settings.cachedRetryData.get("home_0").total);
        assertEquals(0, settings.cachedSendList.get("home_0").size());
        assertEquals(Arrays.asList(0L), settings.avgTimeMap.get("home_0"));
        assertEquals(0, latencies(true).length);
    }
}
