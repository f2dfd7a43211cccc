/*
 * Parses the text of an HLS (m3u8) playlist into ScoreEntry segments held in a TreeMap keyed by
 * sequence number, so they stay in ascending order. parse can be called again with each refreshed
 * playlist: unless an end-list tag has been seen, it first drops stored segments below
 * minSequence, then reads the lines in order, tracking the media sequence, the target duration and
 * the last #EXTINF duration. Each plain line, or a URL after the duration on an #EXTINF line, goes
 * through addSegment, which resolves it against manifestUrl and numbers it with the running
 * sequence.
 */
package telleRa;

import java.util.StringTokenizer;
import java.util.TreeMap;

public class M3u8Playlist {

	public int segmentTotal;
	float targetDuration;
	boolean endList;
	int mediaSequence;
	public String playlistUrl;

	TreeMap<Integer, ScoreEntry> segments = new TreeMap<Integer, ScoreEntry>();

	public M3u8Playlist() {
		super();
		mediaSequence = 1;
	}

	public void parse(String response, int minSequence, String manifestUrl) throws Exception {

		if(response == null || response.length() == 0) {
			return;
		}

		// Once endList is set, stored segments are never pruned; the keys are copied to an array
		// first because removing from the TreeMap while iterating its key set would throw
		// ConcurrentModificationException.
		if(!endList && segments.size() > 0) {
			// delete old segments
			Integer[] mySequenceSet = segments.keySet().toArray(new Integer[segments.size()]);
			for(int myIndex=0,myCount=mySequenceSet.length; myIndex<myCount; myIndex++) {
				if(mySequenceSet[myIndex].intValue() < minSequence) {
					segments.remove(mySequenceSet[myIndex]);
				}
			}
		}

		// Numbering restarts at 1 on each call unless this text carries #EXT-X-MEDIA-SEQUENCE; the
		// mediaSequence field keeps its value from earlier calls but does not seed this counter.
		int myDefaultSequence = 1;
		float myExtInfSeconds = 0;
		StringTokenizer mySt = new StringTokenizer(response,"\r\n");
		String myLine;
		while(mySt.hasMoreElements()) {
			myLine = mySt.nextToken();
			if(myLine.length() > 0) {
				if (myLine.startsWith("#EXT-X-ENDLIST")) {
					endList = true;
				}
				else if (myLine.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
					// A non-numeric value throws NumberFormatException out of parse, leaving
					// segments added so far in place.
					int myColon = myLine.lastIndexOf(":");
					if(myColon > 0) {
						mediaSequence = Integer.parseInt(myLine.substring(myColon + 1).trim());
						myDefaultSequence = mediaSequence;
					}
				}
				else if (myLine.startsWith("#EXTINF")) {
					// The search starts at index 6 to find the colon after the tag;
					// "#EXTINF:9.5,title" gives 9.5, and "#EXTINF:9.5" with no comma takes the
					// rest of the line.
					int myFirst = myLine.indexOf(":",6);
					int myNext = myLine.indexOf(",",myFirst + 1);
					if(myFirst > 0 && myNext > myFirst) {
						myExtInfSeconds = Float.valueOf(myLine.substring(myFirst + 1,myNext).trim());
						// a segment URL may follow the duration on the same line
						if((myFirst = (myLine = myLine.substring(myNext + 1).trim()).indexOf("http")) >= 0) {
							if((myNext = myLine.indexOf(",",myFirst + 1)) > myFirst) {
								myDefaultSequence = addSegment(myExtInfSeconds,myDefaultSequence, myLine.substring(myFirst,myNext).trim(), manifestUrl, minSequence);
							}
							else {
								myDefaultSequence = addSegment(myExtInfSeconds,myDefaultSequence, myLine.substring(myFirst).trim(), manifestUrl, minSequence);
							}
						}
					}
					else if(myFirst > 0 && myNext < 0) {
						myExtInfSeconds = Float.valueOf(myLine.substring(myFirst + 1,myLine.length()).trim());
					}
				}
				else if (myLine.startsWith("#EXT-X-TARGETDURATION")) {
					int myColon = myLine.lastIndexOf(":");
					if(myColon > 0) {
						// Parsed as an integer, so a fractional value such as 9.5 throws
						// NumberFormatException.
						targetDuration = Integer.parseInt(myLine.substring(myColon + 1).trim());
					}
				}
				else if(!myLine.startsWith("#")) {
					// Any other non-empty line not starting with # is a segment URI; it takes the
					// last #EXTINF duration, which is not reset between segments.
					myDefaultSequence = addSegment(myExtInfSeconds,myDefaultSequence, myLine, manifestUrl, minSequence);
				}
			}
		}

	}

	/**
	 * Builds the entry with the current sequence and returns the next one, so the caller's counter
	 * advances even when the entry falls below minSequence and is not stored; an entry with the
	 * same sequence replaces the old one.
	 */
	public int addSegment(float myExtInfSeconds,int myDefaultSequence, String myLine, String manifestUrl, int minSequence) {
		ScoreEntry myScoreEntry = new ScoreEntry();
		myScoreEntry.duration = myExtInfSeconds;
		myScoreEntry.sequence = myDefaultSequence++;
		myScoreEntry.url = HttpMessageUtil.resolveUrl(myLine,manifestUrl);
		if(myScoreEntry.sequence >= minSequence) {
			segments.put(myScoreEntry.sequence, myScoreEntry);
		}
		return myDefaultSequence;
	}

}
