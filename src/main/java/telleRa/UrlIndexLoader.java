package telleRa;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads a scenario's url index: the report LogWriter.buildReport wrote for it into the script log
 * (logs/<task>/script, see ScriptLogWriter), found by the scenario index after the last "_" of
 * fileName. Its entries go to context.roomResources under key, and its protocol type to
 * context.retryCountMap under key and under key-<name> for every transaction it starts.
 */
public class UrlIndexLoader {
	String key;
	String logName;
	int scenarioIndex = 0;
	UserSettings context;
	
	public UrlIndexLoader(String key, String fileName, String logName, ConcurrentHashMap<String, int[]> codeMap, UserSettings context) {
		this.key = key;
		this.logName = logName;
		this.context = context;
		int j = fileName.lastIndexOf("_");
		if (j > 0) {
			scenarioIndex = Integer.valueOf(fileName.substring(j + 1));
		}
	}
	
	public void loadUrlIndex() {
		HashMap<Integer, ResourceInfo> resources = new HashMap<Integer, ResourceInfo>();
		int protocolType = 0;
		try {
			byte[] report = null;
			// A scenario built again writes its report again; the last one counts.
			for (byte[] item : readReports(logName)) {
				if ((item[1] & 0xff) == scenarioIndex) {
					report = item;
				}
			}
			if (report != null) {
				protocolType = readEntries(report, resources);
			}
		} catch (Exception e) {
			PetLogger.logErrorWithException(getTaskName(), "", e);
		}
		context.retryCountMap.put(key, protocolType);
		for (ResourceInfo item : resources.values()) {
			if (item.contentType == 120) {
				context.retryCountMap.put(key + "-" + item.url, protocolType);
			}
		}
		context.roomResources.put(key, resources);
	}
	
	/**
	 * The reports in the script log, whose entries are a type byte, a 4-byte length and the bytes;
	 * a report's bytes start with 10 and the scenario index.
	 */
	public static ArrayList<byte[]> readReports(String logName) throws Exception {
		ArrayList<byte[]> reports = new ArrayList<byte[]>();
		File file = new File("logs/" + logName + "/script");
		if (!file.exists()) {
			PetLogger.logError(getTaskName(), "can not find [" + file.getAbsolutePath() + "]");
			return reports;
		}
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			while (true) {
				in.readByte();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (data.length > 1 && data[0] == 10) {
					reports.add(data);
				}
			}
		} catch (EOFException e) {
		} finally {
			in.close();
		}
		return reports;
	}
	
	public static String readLabel(byte[] report) throws Exception {
		return new String(report, 4, NetUtil.readBigEndianInt(report, 2, 2), "utf-8");
	}
	
	/**
	 * Puts a report's entries into resources by step id and returns the protocol type it names (0
	 * when its label is empty). In protocol 1 a step's name is "<url>`<label>_<subIndex>" and a
	 * flag digit; the block before the entries gives, by request id, the recorded response's time,
	 * status and code.
	 */
	public static int readEntries(byte[] report, HashMap<Integer, ResourceInfo> resources) throws Exception {
		int pos = 2;
		pos += 2 + NetUtil.readBigEndianInt(report, pos, 2);
		int protocolType = NetUtil.readBigEndianInt(report, pos, 2);
		pos += 2;
		int blockEnd = pos + 4 + NetUtil.readBigEndianInt(report, pos, 4);
		HashMap<Integer, int[]> responses = new HashMap<Integer, int[]>();
		for (pos += 4; pos + 12 <= blockEnd; pos += 12) {
			responses.put(NetUtil.readBigEndianInt(report, pos, 2), new int[] { NetUtil.readBigEndianInt(report, pos + 2, 4),
					NetUtil.readBigEndianInt(report, pos + 6, 2), NetUtil.readBigEndianInt(report, pos + 8, 4) });
		}
		pos = blockEnd;
		while (pos + 7 <= report.length) {
			int len = NetUtil.readBigEndianInt(report, pos, 2);
			String name = new String(report, pos + 2, len, "utf-8");
			pos += 2 + len;
			ResourceInfo item = new ResourceInfo();
			item.size = NetUtil.readBigEndianInt(report, pos, 2);
			item.contentType = NetUtil.readBigEndianInt(report, pos + 2, 2);
			// the last byte only tells whether the step has a text
			pos += 5;
			int mark = name.lastIndexOf('`');
			if (protocolType == 1 && mark > 0) {
				item.url = name.substring(0, mark);
				item.body = name.substring(mark + 1, name.length() - 1);
				item.secure = item.url.startsWith("https://");
				int hostStart = item.url.indexOf("://") + 3;
				int hostEnd = item.url.indexOf('/', hostStart);
				item.host = hostEnd < 0 ? item.url.substring(hostStart) : item.url.substring(hostStart, hostEnd);
			} else {
				item.url = name;
			}
			int[] response = responses.get(item.size);
			if (response != null) {
				item.offset = response[0];
				item.charset = response[1];
				item.maxAge = response[2];
			}
			resources.put(item.size, item);
		}
		return protocolType;
	}
	
	public static String getTaskName() {
		return "UrlIndexLoader";
	}
}
