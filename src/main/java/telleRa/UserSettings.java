package telleRa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Field values come from loadUserPrint when a user_print file exists; otherwise the initializers
 * stay.
 */
public class UserSettings  {
	public int	userIndex = 1;
	public String	userName = null;
	
	public int userType = 0; 
	public String userLabel = null;
	
	public boolean			active = true;
	public int			status = 0;

	public HashMap<String, String> properties = new HashMap<String, String>();
	public HashMap<String, Integer> nameIndex = new HashMap<String, Integer>();
	public HashMap<Integer, String> indexNames = new HashMap<Integer, String>();
	public HashMap<String, Integer> counters = new HashMap<String, Integer>();
	public int				 loopCount = 0;
	public HashMap<Integer, String> idNames = new HashMap<Integer, String>();
	public HashMap<String, Integer>		nameIds = new HashMap<String, Integer>();
	
	public ConcurrentHashMap<String, HashMap<Integer,ResourceInfo>> roomResources = new ConcurrentHashMap<String, HashMap<Integer,ResourceInfo>>();
	public ConcurrentHashMap<Integer, HashMap<Integer,ResourceInfo>> 	 indexedResources = new ConcurrentHashMap<Integer, HashMap<Integer,ResourceInfo>>();
	
	public String				sessionInfo = null;	
	public ConcurrentHashMap<String, RequestStats>	 cachedRetryData = new ConcurrentHashMap<String, RequestStats>();
	public ConcurrentHashMap<String, ArrayList<TaskStatistics2>>	 cachedSendList = new ConcurrentHashMap<String, ArrayList<TaskStatistics2>>();
	public ConcurrentHashMap<String, Boolean>	 flags = new ConcurrentHashMap<String, Boolean>();
	public ConcurrentHashMap<String, HashMap<String, TaskStatistics>>	 cachedMediaTasks = new ConcurrentHashMap<String, HashMap<String, TaskStatistics>>();
	public ConcurrentHashMap<String, HashMap<String, SimpleTaskStatistics>>	 cachedMediaInfos = new ConcurrentHashMap<String, HashMap<String, SimpleTaskStatistics>>();
	public int					timeout = 5000;
	public int					interval = 2000;
	
 	public ConcurrentHashMap<String, Integer>		retryCountMap = new ConcurrentHashMap<String, Integer>();
 	public boolean					stopped = false;
 	public boolean					paused = false;
 	public UserSlot[]				slots;
    public ConcurrentHashMap<String, ArrayList<Long>>					avgTimeMap = new ConcurrentHashMap<String, ArrayList<Long>>();	
    public ArrayList<Long>	 									timeList = new ArrayList<Long>();	
    public int					maxEntries = 100;
    public ArrayList<RequestStats>									retryList = null;	
    public ArrayList<TaskStatistics>								sendList = null;
    public ArrayList<SimpleTaskStatistics>							mediaInfos = null;
    public int sentCount = 0;
    public int receivedCount = 0;
    public int 					errorCount = 0;
    public HashMap<Integer, Integer> accountVersions = new HashMap<Integer, Integer>();
    public int 					 	idPosTypeCount = 0;
    public ConcurrentHashMap<String, int[]> idPosType = new ConcurrentHashMap<String, int[]>(); 
    public boolean isInited;
    public boolean loaded = false;
	
	public void initialize(){

	}

	/**
	 * Reads logs/<loadPath>/user_print. A missing file leaves every field unchanged. Any parse
	 * error is swallowed and keeps the fields assigned so far. Example: "1`u`2`lbl`3;10;4`k1`7"
	 * gives userIndex 1, userName u, userType 2, userLabel lbl, idPosTypeCount 3, accountVersions
	 * {10=4} and idPosType k1 -> [7, 0].
	 */
	public void loadUserPrint(String loadPath)
	{
		try
		{
			String path = "logs/" + loadPath + "/user_print";
			byte[] buf = NetUtil.readFileBytes(path);
			if (buf != null)
			{
				// fields are separated by '`'
				StringTokenizer st = new StringTokenizer(new String(buf), "`");
				this.userIndex = Integer.valueOf(st.nextToken());
				this.userName = st.nextToken();
				this.userType = Integer.valueOf(st.nextToken());
				this.userLabel = st.nextToken();
				// The fifth field is always read as the count group, so key/value pairs can only
				// start at the sixth field.
				if (st.hasMoreTokens())
				{
					// a count, optionally followed by ';' separated key/value pairs
					String account_version = st.nextToken();
					StringTokenizer stchar = new StringTokenizer(account_version, ";");
					if(stchar.countTokens() == 1){
						this.idPosTypeCount = Integer.valueOf(stchar.nextToken());
					}else{
						this.idPosTypeCount = Integer.valueOf(stchar.nextToken());
						while (stchar.hasMoreTokens()){
							// Versions are read in pairs. An odd number of values after the count
							// throws, and the pairs already stored are kept.
							this.accountVersions.put(Integer.valueOf(stchar.nextToken()), Integer.valueOf(stchar.nextToken()));
						}
					}	
				}				
				
				while (st.hasMoreTokens())
				{
					String buf_key = st.nextToken();
					// Only the first slot is read from the file; the second stays 0.
					int[] tmp = new int[2];
					tmp[0] = Integer.valueOf(st.nextToken());
					this.idPosType.put(buf_key, tmp);  
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
}
