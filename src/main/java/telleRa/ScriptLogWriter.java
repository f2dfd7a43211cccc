package telleRa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Script log of the script and web modes (LogWriter.mode 1, 2 and 10): each entry is a type byte,
 * a 4-byte big-endian length and the bytes. The file "script" lies in logs/<logFileName>, or in
 * logFileName itself in mode 10.
 */
public class ScriptLogWriter {

    public static FileOutputStream indexStream = null;

    public static void writeRecord(int type, byte[] payload) throws IOException {
        writeWebInfo(type, payload, 0, payload.length);
    }

    public static synchronized void writeWebInfo(int type, byte[] data, int offset, int len) throws IOException {
        if (indexStream == null) {
            File dir = new File(LogWriter.mode == 10 ? LogWriter.logFileName : "logs/" + LogWriter.logFileName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            indexStream = new FileOutputStream(new File(dir, "script"));
        }
        byte[] header = new byte[5];
        header[0] = (byte) type;
        NetUtil.writeLongBigEndian(len, 4, header, 1);
        indexStream.write(header);
        indexStream.write(data, offset, len);
    }
}
