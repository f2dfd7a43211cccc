package telleRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class LogWriterRecordsTest {

    static final long T = 1000000000L;

    String name = "lwtest" + System.nanoTime();

    static EncodedRecord step(int id, int status, int kind, int code, long bytes) {
        EncodedRecord r = new EncodedRecord();
        r.id = id;
        r.status = status;
        r.kind = kind;
        r.code = code;
        r.byteCount = bytes;
        r.startNanos = T + 5000000L;
        r.endTime = T + 15000000L;
        r.deadline = T + 20000000L;
        r.lastNanos = T + 40000000L;
        return r;
    }

    static long read(byte[] b, int off, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    @After
    public void cleanUp() {
        LogWriter.closeStreams();
        LogWriter.mode = 0;
        File dir = new File("logs/" + name);
        new File(dir, name).delete();
        dir.delete();
    }

    @Test
    public void resultLogHoldsSuccessAndFailureRecords() throws Exception {
        new File("logs").mkdir();
        LogWriter.mode = 1;
        LogWriter.logFileName = name;
        Vector<EncodedRecord> steps = new Vector<EncodedRecord>();
        steps.add(step(7, 0, 0, 200, 1234));
        LogWriter.flushRecords(3, steps, 99L, 0, 5, T);
        assertTrue(steps.isEmpty());
        steps.add(step(8, 2, 3, 0, 0));
        steps.add(step(9, 1, 0, 404, 10));
        LogWriter.flushRecords(3, steps, 99L, 2, 6, T);
        LogWriter.closeStreams();

        byte[] log = Files.readAllBytes(new File("logs/" + name + "/" + name).toPath());
        assertEquals(4 + 27 + 24 + 4 + 27 + 48, log.length);
        // first batch: a successful run with one step
        assertEquals(0xFF, log[0] & 0xFF);
        assertEquals(27 + 24, read(log, 1, 3));
        assertEquals(11, log[4]);
        assertEquals(3, log[5]);
        assertEquals(5, read(log, 6, 4));
        assertEquals(T, read(log, 10, 8));
        assertEquals(99, read(log, 18, 8));
        assertEquals(0, log[26]);
        assertEquals(24, read(log, 27, 4));
        int e = 31;
        assertEquals(7, read(log, e, 2));
        assertEquals(0, log[e + 2]);
        assertEquals(5, read(log, e + 6, 3));
        assertEquals(15, read(log, e + 9, 3));
        assertEquals(20, read(log, e + 12, 3));
        assertEquals(40, read(log, e + 15, 3));
        assertEquals(1234, read(log, e + 18, 4));
        assertEquals(200, read(log, e + 22, 2));
        // second batch: a failed run, its transaction end failed on time, a 404 response
        int b = 4 + 27 + 24;
        assertEquals(27 + 48, read(log, b + 1, 3));
        assertEquals(6, read(log, b + 6, 4));
        assertEquals(2, log[b + 26]);
        assertEquals(48, read(log, b + 27, 4));
        e = b + 31;
        assertEquals(8, read(log, e, 2));
        assertEquals(2, log[e + 2]);
        assertEquals(3, (log[e + 22] & 0xF8) >> 3);
        assertEquals(9, read(log, e + 24, 2));
        assertEquals(1, log[e + 24 + 2]);
        assertEquals(404, read(log, e + 24 + 22, 2));
    }
}
