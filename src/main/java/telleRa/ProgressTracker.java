/*
 * Tracks timed operations in a caller-owned list of ProbeState items, keyed by the index
 * ConnectionRegistry maps a name to. startTimer opens or refreshes an item, and stopTimer measures
 * and closes the latest matching one. The other methods change every item: clearActive makes later
 * stops count as pending, addElapsed adds time that stopTimer leaves out, touch restarts
 * timestamps, and finishAll counts all items as pending and empties the list.
 */
package telleRa;

import java.util.ArrayList;

public class ProgressTracker {

    /**
     * An unknown name returns 0 and leaves the list alone. With port above 1, every matching item
     * is re-stamped and marked active, and the backward scan leaves item at the earliest match.
     * When port is 1 or less, or nothing matches, a new item is appended; if its lastSlot is still
     * -1 and port is 3, it takes 3, channel and threadID, and 3 is returned.
     */
    public static int startTimer(ArrayList<ProbeState> list, String name, int port,  int channel, int threadID){
    	
  		Integer index = ConnectionRegistry.indexByName.get(name);
        if(index == null)
            return 0;

        int idx = list.size()-1;
        ProbeState item = null;

        if(port > 1){
            while(idx >= 0){
                ProbeState candidate = list.get(idx);

                if(candidate.index == index.intValue()){
                    // Update the LastOperation time
                    candidate.timestampNanos = System.nanoTime();

                    candidate.active = true;

                    item = candidate;
                }

                idx--;
            }
        }

        if(item == null){
            item = new ProbeState();
            item.index = index.intValue();

            // Update the LastOperation time
            item.timestampNanos = System.nanoTime();

            if(item.lastSlot == -1 && port > 1){
                item.lastSlot = port;
                item.lastPort = channel;
                item.lastCode = threadID;
            }

            list.add(item);
        }

        return item.lastSlot;
    }

    /**
     * An unknown name returns null. Only the latest matching item is stopped, found by scanning
     * from the end. An inactive item counts as pending and sets sr status to 2. An active one
     * reports milliseconds minus its lastTime: 50 ms since the stamp with 20 ms of lastTime gives
     * 30.
     */
    public static int[] stopTimer(ArrayList<ProbeState> list, String name, EncodedRecord sr){
    	
      Integer index = ConnectionRegistry.indexByName.get(name);
      if(index == null)
    	  return null;

		int idx = list.size()-1;
		ProbeState item = null;
		int[] port = null;
		while(idx >= 0){
			ProbeState candidate = list.get(idx);

            if(candidate.index != index.intValue()){
                idx--;
                continue;
            }

			item = candidate;

			if(!item.active){
				PerfStats.channels[item.index].incrementPending();

				if(ConnectionRegistry.mode != 1){
                    ReportWriter.checkStopCondition(0, 0, 0);
				}

				if(sr != null)
					sr.status = 2;
			}else {

                if(sr != null){
                    sr.endTime = item.timestampNanos + item.lastTime;
                    sr.startNanos = sr.endTime;
                    sr.deadline = sr.endTime;
                    sr.lastNanos = System.nanoTime();
                    sr.status = 0;
                }

				int msDiff = (int) ((System.nanoTime() - item.timestampNanos - item.lastTime)/1000000);

				// Update the performance counters
				PerfStats.channels[item.index].addBytesReceived(msDiff);

				if(ConnectionRegistry.traceEnabled){
					PerfStats.recordPathBucket(msDiff, name);
				}
			}

			// Each stop uses one slot. From lastSlot 3, the first two stops return {lastPort,
			// lastCode} and the third returns null and removes the item; idx still points at the
			// match because of the break.
			item.lastSlot--;

            if(item.lastPort != -1 && item.lastSlot > 0){
                port = new int[2];
                port[0] = item.lastPort;
                port[1] = item.lastCode;
            }

			break;
		}

		if(item != null && item.lastSlot < 1)
            list.remove(idx);

		return port;
	}

    /**
     * An inactive item is counted as pending by a later stopTimer instead of being timed.
     */
    public static void clearActive(ArrayList<ProbeState> list){
        int count = list.size();
        if(count > 0){
            ProbeState item;
        	for(int i= 0; i< count ; i++){
                item = list.get(i);
                item.active = false;
            }
        }
    }

    /**
     * stopTimer subtracts lastTime, so time added here is left out of the measured duration.
     */
    public static void addElapsed(ArrayList<ProbeState> list, long elapsed){
        int count = list.size();
        if(count > 0){
            ProbeState item;
        	for(int i= 0; i< count ; i++){
                item = list.get(i);
                item.lastTime += elapsed;
            }
        }
    }

    /**
     * An empty list returns without checkStopCondition; otherwise the check runs once, after every
     * item is counted and the list is cleared.
     */
    public static void finishAll(ArrayList<ProbeState> list){
        int count = list.size();
        if(count > 0) {

        	for(int i= 0; i< count ; i++){
        		ProbeState item = list.get(i);
                PerfStats.channels[item.index].incrementPending();
            }

        	list.clear();

			if(ConnectionRegistry.mode != 1){
                  ReportWriter.checkStopCondition(0, 0, 0);
			}
        }
    }

    /**
     * A later stopTimer measures from this moment.
     */
    public static void touch(ArrayList<ProbeState> list){
        int count = list.size();
        if(count > 0){
            ProbeState item;
        	for(int i= 0; i< count ; i++){
                item = list.get(i);
                item.timestampNanos = System.nanoTime();
            }
        }
    }
}
