package telleRa;

import java.util.HashMap;

/**
 * The failures of one category: the fail type that opened it, and the count per step id.
 */
public class TaskStatistics extends SimpleTaskStatistics {
	public int failedType = 0;
	public HashMap<Integer, Integer> urlNumber = new HashMap<Integer, Integer>();
}
