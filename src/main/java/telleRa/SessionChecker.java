package telleRa;

/**
 * Tells whether a scenario is scripted: its protocol type, which UrlIndexLoader put in
 * context.retryCountMap under key, is none whose statuses RecordParser.parseRecord names (HTTP 1
 * and 10, RTSP 2, SIP 3, web agent 11), so a step's status is the script's own result code.
 */
public class SessionChecker {
	String key;
	UserSettings context;
	
	public SessionChecker(String key, String fileName, String logName, UserSettings context) {
		this.key = key;
		this.context = context;
	}
	
	public boolean check() {
		Integer protocolType = context.retryCountMap.get(key);
		if (protocolType == null || protocolType == 0) {
			return false;
		}
		int p = protocolType;
		return p != 1 && p != 2 && p != 3 && p != 10 && p != 11;
	}
}
