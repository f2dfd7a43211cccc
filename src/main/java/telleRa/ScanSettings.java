package telleRa;

import java.util.ArrayList;

/**
 * One recorded step of a scenario. sizeCode says what it is: 10 a request (99 above protocol
 * 220), 11 a response (100), 14/15 a transaction start/end, 17 a media event, 18, 19, 20 a think
 * time of scaleX seconds, 2 anything else (101). The other fields carry the recorded values and
 * what the templater works out from them.
 */
public class ScanSettings {

	/**
	 * The step's display name (ratioValue), the index of the step that follows it (stepSize) and
	 * the media event kind (offsetValue).
	 */
	public static class Lookup {
		public String ratioValue;
		public int stepSize;
		public int offsetValue;
	}

	public int sizeCode;
	public int firstIndex;
	public int groupIndex;
	public int kind;
	public int depthLimit;
	public int codeValue;
	public int alignCode;
	public int timingSource;
	public int maxRepeat;
	/** the port */
	public int lastIndex;
	/** the index of the request's template in the scenario's labels and payloadChunks */
	public int lastIndexValue;
	public int sequenceIndex;
	public int code;
	public int subIndex;
	public int contentLengthCount;
	public int tagIndex;
	public long startTime;
	public long endTime;
	public float scaleX;
	/** method, status code or step operand */
	public String label;
	/** the path */
	public String description;
	/** the full URL */
	public String styleName;
	/** host[:port] */
	public String authorName;
	/** the host */
	public String ownerName;
	/** the header block */
	public String sourceName;
	public String targetName;
	/** the body */
	public String text;
	public String note;
	/** the body's charset */
	public String keyText;
	public String memo;
	public String title;
	public String subtitle;
	/** the transaction name */
	public String iconName;
	public String encodingLabel;
	public String unitName;
	/** the response check */
	public String styleRef;
	public String sessionData;
	/** the address bytes */
	public byte[] dataBytes;
	public byte[] dataBlob;
	public boolean hiddenFlag;
	public boolean readonlyFlag;
	public boolean isMain;
	public boolean isFile;
	public boolean boldFlag;
	public boolean underlineFlag;
	public boolean reportFlag;
	public boolean dirtyFlag;
	public boolean displayFlag;
	/** https */
	public boolean expandedFlag;
	public boolean visibleFlag;
	public boolean lockedFlag;
	public boolean skipFlag;
	public boolean repeatFlag;
	public boolean loopFlag;
	public boolean doneFlag;
	public boolean pausedFlag;
	public boolean active;
	public boolean enabledFlag;
	/** the extraction rules of a response */
	public ArrayList<String> tagList;
	public ArrayList<ConnectionSettings> resultList;
	public ArrayList<UploadPart> userAgent;
	public ScanSettings parent;
	public Lookup lookupTable;

	/**
	 * A hidden response takes its timing source and start from its request.
	 */
	public void copyTimingFrom(ScanSettings request) {
		this.timingSource = request.timingSource;
		this.startTime = request.startTime;
	}
}
