package telleRa;

import java.util.ArrayList;

/**
 * A count of events, in total and per source as [source index, count] pairs.
 */
public class SimpleTaskStatistics {
	public int totalNumber = 0;
	public ArrayList<int[]> agentTotalNumberList = null;
}
