package telleRa;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

/**
 * The program's logging. The log* methods write the developer log through logger (commons-logging,
 * on standard error; warnings and errors unless the start sets another level). sendFrame and
 * sendFrameSimple send a message of a type (0 error, 1 kind of failure, 2 information, 3 trace)
 * with a session key to sender, the run's channel to the controller, or print it when the run has
 * none.
 */
public class PetLogger {

	public static Log logger = newLogger();

	/**
	 * 3 turns on the trace: the per-step log files and the type 3 messages.
	 */
	public static int protocolVersion = 0;

	/**
	 * Turns on the failure dumps of DebugLog and the connection reports.
	 */
	public static boolean logEnabled = false;

	public static MessageQueue sender = null;

	static Set<String> seenKinds = Collections.synchronizedSet(new HashSet<String>());

	static Log newLogger() {
		SimpleLog log = new SimpleLog("telleRa");
		if (System.getProperty("org.apache.commons.logging.simplelog.log.telleRa") == null)
			log.setLevel(SimpleLog.LOG_LEVEL_WARN);
		return log;
	}

	public static void logInfo(String tag, String message) {
		logger.info(tag + ": " + message);
	}

	public static void logWarn(String tag, String message) {
		logger.warn(tag + ": " + message);
	}

	public static void logError(String tag, String message) {
		logger.error(tag + ": " + message);
	}

	public static void logErrorWithException(String tag, String message, Throwable e) {
		logger.error(tag + ": " + message, e);
	}

	public static void logDebug(String tag, byte[] data) {
		if (logger.isDebugEnabled())
			logger.debug(tag + ":\r\n" + hexDump(data, 0, data.length));
	}

	/**
	 * Sends the text as an error message without a session key.
	 */
	public static void logBytes(String text) {
		sendFrameSimple(0, null, text.getBytes());
	}

	/**
	 * Notes a kind of failure the run met; each kind is sent once, as a type 1 message.
	 */
	public static void markSeen(String kind) {
		if (kind != null && seenKinds.add(kind))
			sendFrameSimple(1, null, kind.getBytes());
	}

	public static void sendFrameSimple(int type, byte[] key, byte[] message) {
		sendFrame(type, key, message, null, null);
	}

	/**
	 * The parts follow each other in one message, a null part is left out. To sender the message
	 * goes framed as LogWriter frames its own: 4 bytes length with the first byte 0xFF, then 12,
	 * the type, 2 bytes key length, the key and the parts.
	 */
	public static void sendFrame(int type, byte[] key, byte[] head, byte[] body, byte[] tail) {
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream(128);
			for (byte[] part : new byte[][] { head, body, tail }) {
				if (part != null)
					text.write(part);
			}
			if (sender == null) {
				System.out.println("[" + type + "]" + (key == null ? "" : " " + new String(key, "iso-8859-1")) + " "
						+ new String(text.toByteArray(), "iso-8859-1"));
				return;
			}
			int keyLength = key == null ? 0 : key.length;
			byte[] frame = new byte[4 + 4 + keyLength + text.size()];
			NetUtil.writeLongBigEndian(frame.length - 4, 4, frame, 0);
			frame[0] = -1;
			frame[4] = 12;
			frame[5] = (byte) type;
			NetUtil.writeLongBigEndian(keyLength, 2, frame, 6);
			if (key != null)
				System.arraycopy(key, 0, frame, 8, keyLength);
			System.arraycopy(text.toByteArray(), 0, frame, 8 + keyLength, text.size());
			sender.sendBytes(frame);
		} catch (Exception e) {
			logErrorWithException("PetLogger", "sendFrame: " + e.getMessage(), e);
		}
	}

	/**
	 * Sends a connection's failure or slow connect as an error message.
	 */
	public static void report(ConnectionState state, byte[] key) {
		sendFrameSimple(0, key, ("connection " + (state.type == 1 ? "failed" : "slow") + ", code " + state.code
				+ ", " + state.elapsed + " ms" + (state.message == null ? "" : ", " + state.message)
				+ (state.info == null ? "" : ", " + state.info)).getBytes());
	}

	/**
	 * 16 bytes a line: the offset, the bytes in hex and as text.
	 */
	public static String hexDump(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 4 + 16);
		for (int line = 0; line < length; line += 16) {
			sb.append(String.format("%04x  ", line));
			StringBuilder text = new StringBuilder(16);
			for (int i = line; i < line + 16; i++) {
				if (i < length) {
					int b = data[offset + i] & 0xFF;
					sb.append(String.format("%02x ", b));
					text.append(b >= 32 && b < 127 ? (char) b : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(text).append("\r\n");
		}
		return sb.toString();
	}
}
