package telleRa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.HashMap;
import java.util.StringTokenizer;

public class RoomIdLog {
	public static HashMap<String, String> roomIdMap = new HashMap<String, String>();
	public static FileOutputStream roomLogCSV = null;

	/**
	 * Each line "id,roomId" becomes one entry, so a room id must not contain a comma. Lines
	 * without exactly two fields are skipped. If the file is absent, the previous map is kept.
	 */
	public static void loadRoomIds()
	{
		closeRoomLog();
		File file = new File("logs/xmppRoomID");
		if (file.exists())
		{
			// reset mapping
			roomIdMap.clear();
			try (BufferedReader buf = new BufferedReader(new FileReader(file)))
			{
				for (String sz; (sz = buf.readLine()) != null;)
				{
					StringTokenizer st = new StringTokenizer(sz, ",");
					if (st.countTokens() == 2)
					{
						String id = st.nextToken();
						String roomId = st.nextToken();
						roomIdMap.put(id, roomId);
					}
				}
			}
			catch (Exception e)
			{
				PetLogger.logErrorWithException(getVersion(), "public void meth352(): " + e.getMessage(), e);
			}
		}
	}

	public static void appendRoomId(String id, String roomId)
	{
		synchronized (roomIdMap)
		{
			try
			{
				// The file is opened in append mode, so the ids that loadRoomIds read stay in it.
				if (roomLogCSV == null)
					roomLogCSV = new FileOutputStream("logs/xmppRoomID", true);
				roomLogCSV.write(',' == ',' ? id.getBytes() : id.getBytes());
				roomLogCSV.write(',');
				roomLogCSV.write(roomId.getBytes());
				roomLogCSV.write("\r\n".getBytes());
			}
			catch (Exception e)
			{
				PetLogger.logErrorWithException(getVersion(), "public void meth353(): " + e.getMessage(), e);
			}
		}
	}

	public static void closeRoomLog()
	{
		try
		{
			if (roomLogCSV != null)
				roomLogCSV.close();
		}
		catch (Exception e)
		{
			PetLogger.logErrorWithException(getVersion(), "public void meth354(): " + e.getMessage(), e);
		}
		roomLogCSV = null;
	}

	// Get product version
	public static String getVersion()
	{
		return "PET215";
	}
}
