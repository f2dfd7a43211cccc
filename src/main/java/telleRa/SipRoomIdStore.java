/*
 * Keeps room-ID-to-user-type pairs in a static map read from logs/sipRoomID, one "roomId,userType"
 * line per pair. load closes any open writer and, when the file exists, refills the map from lines
 * with exactly two comma-separated tokens. append only writes a line to the file, not to the map,
 * and close ends the writer.
 */
package telleRa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.HashMap;
import java.util.StringTokenizer;

public class SipRoomIdStore {

	public static HashMap<String,String> roomIds = new HashMap<String,String>();

	public static FileOutputStream logStream = null;

	public static void load() {
		close();
		File roomIdsFile = new File("logs/sipRoomID");
		if(roomIdsFile.exists()) {
			roomIds.clear();
			try {
				BufferedReader reader = new BufferedReader(new FileReader(roomIdsFile));
				String line = null;
				while((line = reader.readLine()) != null) {
					StringTokenizer st = new StringTokenizer(line,",");
					if(st.countTokens() == 2) {
						roomIds.put(st.nextToken(), st.nextToken());
					}
				}
				reader.close();
			} catch (Exception e) {
				PetLogger.logErrorWithException(getLogTag(),"public void meth39(): " + e.getMessage(),e);
			}
		}
	}

	public static void append(String roomId, String userType) {
		// Locks on the map so concurrent appends do not interleave their bytes; load and close
		// take no lock.
		synchronized(roomIds) {
			try {
				if(logStream == null) {
					// A FileOutputStream opened without the append flag empties an existing file,
					// so pairs read by load then survive only in the map.
					logStream = new FileOutputStream("logs/sipRoomID");
				}
				logStream.write(roomId.getBytes());
				logStream.write(',');
				logStream.write(userType.getBytes());
				logStream.write("\r\n".getBytes());
			}
			catch(Exception e) {
				PetLogger.logErrorWithException(getLogTag(),"public void meth40(): " + e.getMessage(),e);
			}
		}
	}
	
	public static void close() {
		try {
			if(logStream != null) {
				logStream.close();
			}
		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(),"public void meth41(): " + e.getMessage(),e);
		}
		logStream = null;
	}

	public static String getLogTag() {
		return ("PET" + 74);
	}

}
