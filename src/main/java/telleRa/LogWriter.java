package telleRa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static log state shared by all callers. reset and closeStreams return it to a closed, disabled
 * state.
 */
public class LogWriter {

    /**
     * Guards messageCounter inside nextSequence only.
     */
    public static Object sequenceLock = new Object();

    public static boolean enabled = false;

    public static int level = 1;

    public static int messageCounter = 0;

    public static int mode = 0;

    public static String sessionName = null;

    public static int fileIndex = 0;

    public static String logFileName = null;

    public static FileOutputStream logStream = null;

    public static HashMap<String, FileOutputStream> streamsByName = new HashMap<String, FileOutputStream>();

    public static ConcurrentHashMap<String, Session2> sessions = null;

    public static Object bufferLock = new Object();

    public static MessageQueue outputChannel = null;

    public static HashMap<String, String> fields = null;

    static byte[] sharedBuffer = null;

    /**
     * Disables logging and drops the sessions and fields. closeStreams runs last, so the file
     * handles are released as part of the same reset.
     */
    public static void reset() {
        enabled = false;
        mode = 0;
        fileIndex = 0;
        level = 10;
        if (sessions != null) {
            sessions.clear();
            sessions = null;
        }
        fields = null;
        sessionName = null;
        closeStreams();
    }

    /**
     * Closes the main log stream, every named stream and the script index stream. Close failures
     * are swallowed, and the named-stream map is cleared either way.
     */
    public static void closeStreams() {
        if (logStream != null) {
            try {
                logStream.close();
                logStream = null;
            } catch (Exception ignored) {}
        }
        if ((streamsByName != null) && (streamsByName.size() > 0)) {
            try {
                for (Map.Entry entry : streamsByName.entrySet()) {
                    ((FileOutputStream)entry.getValue()).close();
                }
            } catch (Exception ignored) {}
            streamsByName.clear();
        }
        if (ScriptLogWriter.indexStream != null) {
            try {
                ScriptLogWriter.indexStream.close();
            } catch (Exception ignored) {}
            ScriptLogWriter.indexStream = null;
        }
    }

    /**
     * Each call adds exactly one under sequenceLock, so the first call after messageCounter is
     * zero returns 1.
     */
    public static int nextSequence() {
        synchronized (sequenceLock) {
            messageCounter += 1;
            return messageCounter;
        }
    }

    /**
     * Builds one report packet that describes the flow nodes. It runs only when logging is enabled
     * or reportMode is 1. Any exception is logged and the report is dropped.
     */
    public static void buildReport(int type, String sessionLabel, ScanSettings[] nodes, int nodeCount, int reportMode) {
        if ((!enabled) && (reportMode != 1)) {
            return;
        }
        // Restarts numbering for the messages that follow this report.
        messageCounter = 0;
        try {
            byte[] intBuf = new byte[4];
            byte[] shortBuf = new byte[2];
            // This is only a starting capacity, and the stream grows past it. For nodeCount 10 it
            // is 14*80+6+120 = 1246 bytes.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream((nodeCount + 4) * 80 + 6 + nodeCount * 12);
            buffer.write(10);
            buffer.write(type);
            // A null or empty label is written as four zero bytes. Otherwise it is a 2-byte UTF-8
            // length, the bytes, then a 2-byte reportMode.
            if ((sessionLabel == null) || (sessionLabel.length() == 0)) {
                buffer.write(new byte[4]);
            } else {
                byte[] nameBytes = sessionLabel.getBytes("utf-8");
                NetUtil.writeLongBigEndian(nameBytes.length, 2, shortBuf, 0);
                buffer.write(shortBuf);
                buffer.write(nameBytes);
                NetUtil.writeLongBigEndian(reportMode, 2, shortBuf, 0);
                buffer.write(shortBuf);
            }
            if (reportMode == 1) {
                // The declared length assumes exactly nodeCount type-11 nodes. Each takes 12
                // bytes: 2 id, 4 position delta, 2 value and 4 code.
                NetUtil.writeLongBigEndian(nodeCount * 12, 4, intBuf, 0);
                buffer.write(intBuf);
                int len = nodes.length;
                for (int i = 0; i < len; i++) {
                    // A type-11 node reads its predecessor, so it must never be at index 0.
                    if (nodes[i].sizeCode == 11) {
                        NetUtil.writeLongBigEndian(nodes[(i - 1)].firstIndex, 2, shortBuf, 0);
                        buffer.write(shortBuf);
                        NetUtil.writeLongBigEndian(nodes[i].endTime - nodes[(i - 1)].endTime, 4, intBuf, 0);
                        buffer.write(intBuf);
                        if ((nodes[i].text != null) && (nodes[i].text.length() != 0)) {
                            try {
                                // Missing or non-numeric text is written as two zero bytes instead
                                // of aborting the report.
                                NetUtil.writeLongBigEndian(Integer.valueOf(Integer.parseInt(nodes[i].text)).intValue(), 2, shortBuf, 0);
                                buffer.write(shortBuf);
                            } catch (Exception ignored) {
                                buffer.write(0);
                                buffer.write(0);
                            }
                        } else {
                            buffer.write(0);
                            buffer.write(0);
                        }
                        NetUtil.writeLongBigEndian(nodes[i].code, 4, intBuf, 0);
                        buffer.write(intBuf);
                    }
                }
            } else {
                buffer.write(new byte[4]);
            }
            for (int i = 0; i < nodes.length; i++) {
                String nodeName;
                if ((nodes[i].sizeCode == 10) || (nodes[i].sizeCode == 99)) {
                    // A null name becomes the 1-based index, e.g. "3" for the node at index 2.
                    nodeName = reportMode == 1 ? nodes[i].description : nodes[i].lookupTable == null ? null : nodes[i].lookupTable.ratioValue;
                    if (nodeName == null) {
                        nodeName = String.valueOf(i + 1);
                    }
                    if (reportMode == 1) {
                        // The result is scheme + authorName + name + "`" + label + "_" + subIndex +
                        // "1" or "0" for active.
                        StringBuilder urlBuf = new StringBuilder(nodeName.length() + 40);
                        urlBuf.append(nodes[i].expandedFlag ? "https://" : "http://");
                        urlBuf.append(nodes[i].authorName);
                        urlBuf.append(nodeName);
                        urlBuf.append("`");
                        urlBuf.append(nodes[i].label);
                        urlBuf.append("_");
                        urlBuf.append(nodes[i].subIndex);
                        urlBuf.append(nodes[i].active ? "1" : "0");
                        nodeName = urlBuf.toString();
                    }
                    writeEntry(buffer, nodeName, nodes[i].firstIndex, nodes[i].text, nodes[i].code, shortBuf);
                } else if (((nodes[i].sizeCode == 11) || (nodes[i].sizeCode == 100)) && (reportMode != 1)) {
                    nodeName = nodes[i].lookupTable == null ? null : nodes[i].lookupTable.ratioValue;
                    if (nodeName == null) {
                        nodeName = String.valueOf(i + 1);
                    }
                    writeEntry(buffer, nodeName, nodes[i].firstIndex, nodes[i].text, 222, shortBuf);
                } else if ((nodes[i].sizeCode == 15) || (nodes[i].sizeCode == 14)) {
                    nodeName = nodes[i].iconName;
                    writeEntry(buffer, nodeName, nodes[i].firstIndex, nodes[i].text, nodes[i].sizeCode == 14 ? 120 : 121, shortBuf);
                } else if ((nodes[i].sizeCode == 17) && (
                        (nodes[i].lookupTable.offsetValue == 8) || (nodes[i].lookupTable.offsetValue == 9))) {
                    writeEntry(buffer, nodes[i].lookupTable.ratioValue, nodes[i].firstIndex, nodes[i].text, 100, shortBuf);
                }
            }
            // Modes above 1 append three fixed summary entries with ids 2000 to 2002.
            if (reportMode > 1) {
                writeEntry(buffer, "Error", 2000, null, 100, shortBuf);
                writeEntry(buffer, "Overtime", 2001, null, 100, shortBuf);
                writeEntry(buffer, "Timeout", 2002, null, 100, shortBuf);
            }
            byte[] payload = buffer.toByteArray();
            byte[] sizeHeader = new byte[4];
            NetUtil.writeLongBigEndian(payload.length, 4, sizeHeader, 0);
            if ((mode == 1) || (mode == 2)) {
                ScriptLogWriter.writeRecord(type, payload);
            }
            // The top length byte is replaced by 0xFF as a marker, so only payloads under 2^24
            // bytes keep a correct length.
            sizeHeader[0] = -1;
            outputChannel.sendPacket(sizeHeader, payload);
            buffer.close();
        } catch (Exception e) {
            PetLogger.logErrorWithException(getVersion(), "public void meth391():", e);
        }
    }

    /**
     * Writes one entry: 2-byte name length, UTF-8 name, 2-byte id, 2-byte priority, then 1 if text
     * is present, else 0. The text itself is not written. A null name throws, which drops the
     * whole report in buildReport.
     */
    public static void writeEntry(ByteArrayOutputStream buffer, String name, int firstIndex, String text, int priority, byte[] shortBuf) throws Exception {
        byte[] nameBytes = name.getBytes("utf-8");
        NetUtil.writeLongBigEndian(nameBytes.length, 2, shortBuf, 0);
        buffer.write(shortBuf);
        buffer.write(nameBytes);
        NetUtil.writeLongBigEndian(firstIndex, 2, shortBuf, 0);
        buffer.write(shortBuf);
        NetUtil.writeLongBigEndian(priority, 2, shortBuf, 0);
        buffer.write(shortBuf);
        if ((text == null) || (text.length() == 0)) {
            buffer.write(0);
        } else {
            buffer.write(1);
        }
    }

    /**
     * Sends or stores one batch of 24-byte records. Three records give dataLen 72, msgLen 99 and
     * totalLen 103. The vector is cleared only when no exception occurs, so a failed batch stays
     * in it.
     */
    public static void flushRecords(int type, Vector<EncodedRecord> records, long baseTime, int flagByte, int sequence, long timestamp) {
        try {
            int size = records.size();
            int dataLen = size * 24;
            int msgLen = 27 + dataLen;
            int totalLen = 4 + msgLen;
            byte[] buffer;
            // File and script modes reuse one buffer under bufferLock. It only grows, so later,
            // smaller batches use its prefix.
            if (mode > 0) {
                synchronized (bufferLock) {
                    if ((sharedBuffer == null) || (sharedBuffer.length < totalLen)) {
                        sharedBuffer = null;
                        sharedBuffer = new byte[totalLen];
                    }
                    fillRecordBuffer(type, records, baseTime, flagByte, sequence, timestamp, size, msgLen, dataLen, totalLen, sharedBuffer);
                    if (mode == 10) {
                        ScriptLogWriter.writeWebInfo(type, sharedBuffer, 4, dataLen);
                    } else {
                        // The stream is opened lazily and kept until closeStreams. mkdir creates
                        // only the last directory, so "logs" must already exist.
                        if (logStream == null) {
                            File dir = new File("logs/" + logFileName);
                            if (!dir.exists()) {
                                dir.mkdir();
                            }
                            logStream = new FileOutputStream(dir.getAbsolutePath() + "/" + logFileName);
                        }
                        logStream.write(sharedBuffer, 0, totalLen);
                    }
                }
            } else {
                // Mode 0 takes no lock and allocates a buffer of exactly totalLen on every call.
                buffer = new byte[totalLen];
                fillRecordBuffer(type, records, baseTime, flagByte, sequence, timestamp, size, msgLen, dataLen, totalLen, buffer);
                PetLogger.sender.sendBytes(buffer);
            }
            records.clear();
        } catch (Exception e) {
            PetLogger.logErrorWithException(getVersion(), "public void meth392():", e);
        }
    }

    /**
     * Layout: bytes 0-3 hold msgLen with byte 0 forced to 0xFF, byte 4 is fixed at 11, byte 5 is
     * the type, 6-9 the sequence, 10-17 the timestamp, 18-25 baseTime, 26 the flag and 27-30
     * dataLen. Records start at 31. msgLen 27 covers bytes 4-30.
     */
    public static void fillRecordBuffer(int type, Vector<EncodedRecord> records, long baseTime, int flagByte, int sequence, long timestamp, int size, int msgLen, int dataLen, int totalLen, byte[] buf) throws Exception {
        NetUtil.writeLongBigEndian(msgLen, 4, buf, 0);
        buf[0] = -1;
        buf[4] = 11;
        buf[5] = ((byte)type);
        NetUtil.writeLongBigEndian(sequence, 4, buf, 6);
        NetUtil.writeLongBigEndian(timestamp, 8, buf, 10);
        NetUtil.writeLongBigEndian(baseTime, 8, buf, 18);
        buf[26] = ((byte)flagByte);
        NetUtil.writeLongBigEndian(dataLen, 4, buf, 27);
        int offset = 31;
        // Each encodeRecord must advance offset by exactly 24 bytes to match dataLen and the
        // buffer size.
        for (int i = 0; i < size; i++) {
            offset = records.get(i).encodeRecord(buf, offset, timestamp);
        }
    }

    /**
     * Tag passed to every error log from this class.
     */
    public static String getVersion() {
        return "PET208";
    }
}
