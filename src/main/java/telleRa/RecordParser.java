/*
 * Parses one binary log of length-prefixed records into request statistics that other code reads
 * through maps on the shared UserSettings context. The constructor derives a record filter from
 * the file name's "_N" suffix and the settings' code range, then locates the log. run loads
 * resource tables if needed, builds the stats nodes in initStats and reads records in order. For
 * each record, a working list holds the nodes it touches, and the add and bump helpers update each
 * list member whose type matches. Every run ends in finish, which waits on the shared barrier.
 */
package telleRa;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;

public class RecordParser implements Runnable {
	
	public UserSettings context;
	public String key = null;
	public String baseName = null;
	String fileName = null;
	public boolean withSources = false;
	RequestStats rootStats;
	/**
	 * Stats nodes by label: the source index as digits, "t" plus a transaction index, or the
	 * source index plus "-t" plus a transaction index; built in initStats and null until the first
	 * node is added.
	 */
	public HashMap<String, RequestStats> statsByLabel = null;
	/**
	 * Maps a transaction resource's url to its transaction index, so a transaction-end entry can
	 * find its node.
	 */
	public HashMap<String, Integer> nameToIndex;
	File logFile = null;
	/**
	 * Loop flag for run; finish clears it, and clearing it from another thread stops reading after
	 * the current record.
	 */
	public boolean running = true;
	CyclicBarrier barrier;
	/**
	 * Slow-sample counts keyed by the log key or a transaction url, filled by recordSample.
	 */
	public HashMap<String, SimpleTaskStatistics> sessionStats;
	public ArrayList<TaskStatistics2> detailList = new ArrayList<TaskStatistics2>();
	/**
	 * Per-resource details keyed by the entry's two-byte id; each new detail is also appended to
	 * detailList, which is published to context.
	 */
	public HashMap<Integer, TaskStatistics2> detailById = new HashMap<Integer, TaskStatistics2>();
	public int defaultCode = 0;
	/**
	 * Starting session code per transaction url, taken from offset 0 of each array in initStats.
	 */
	public ConcurrentHashMap<String, int[]> codeMap;
	
	String logName;
	
	/**
	 * Records whose code lies outside minCode..maxCode are dropped, and inOrder is the stream
	 * number that a record's second byte must equal.
	 */
	int minCode = 0;
	int maxCode = Integer.MAX_VALUE;
	int inOrder = 0;
	
	/**
	 * For a file name like "web_3", baseName becomes "web" and inOrder 3; a name with no
	 * underscore after its first character keeps the whole name and stream 0. An exception before
	 * the log is located, such as a non-numeric suffix, is logged and leaves logFile null, so run
	 * only calls finish.
	 */
	public RecordParser(String currentKey, String currentFileName, String pName, CyclicBarrier orderBarrier, int firstCode, ConcurrentHashMap<String, int[]> cMap, UserSettings argContext) {
		try {
			barrier = orderBarrier;
			key = currentKey;
			logName = pName;
			fileName = currentFileName;
			defaultCode = firstCode;
			codeMap = cMap;
			int j = currentFileName.lastIndexOf("_");
			if (j > 0) {
				baseName = currentFileName.substring(0, j);
			} else {
				baseName = currentFileName;
			}
			context = argContext;
			
			j = currentFileName.lastIndexOf("_");
			if (j > 0) {
				inOrder = Integer.valueOf(currentFileName.substring(j + 1));
			}
			withSources = context.isInited;
			minCode = context.receivedCount;
			if (context.errorCount > 0) {
				// An errorCount of 0 or less leaves no upper bound.
				maxCode = context.errorCount;
			}
			// The log is expected at logs/<pName>/<pName> relative to the working directory.
			logFile = new File("logs/" + pName + "/" + pName);
			if (!logFile.exists()) {
				PetLogger.logError(getTaskName(), "can not find [" + logFile.getAbsolutePath() + "]");
				logFile = null;
				return;
			}
			
		} catch (Exception e) {
			PetLogger.logErrorWithException(getTaskName(), "", e);
			return;
		}
	}
	
	/**
	 * Gives 0 when the constructor found no log file.
	 */
	public long getFileLength() {
		if (logFile != null) {
			return logFile.length();
		}
		return 0;
	}
	
	@Override
	public void run() {
		// Without a log, finish still runs, so this parser still takes its turn at the barrier.
		if (logFile == null) {
			finish();
			return;
		}
		boolean hasScript = false;
		// hasScript can only become true when the resource table for this key is loaded here; when
		// it was already cached, entry statuses are named through sipMethodName instead of kept as
		// digits.
		HashMap<Integer, ResourceInfo> scriptMap = context.roomResources.get(key);
		if (scriptMap == null) {
			new UrlIndexLoader(key, fileName, logName, codeMap, context).loadUrlIndex();
			hasScript = new SessionChecker(key, fileName, logName, context).check();
			if (hasScript) {
				for (Map.Entry<Integer, String> item : context.indexNames.entrySet()) {
					if (item.getValue().equals(baseName)) {
						int sourceIndex = item.getKey();
						new EntrySummarizer(sourceIndex, logName, context).summarize();
					}
				}
			}
			// Read again because the loaders above fill context.roomResources.
			scriptMap = context.roomResources.get(key);
		}
		initStats();
		// The result containers are put into context before parsing starts, so they are filled in
		// place as records are read.
		HashMap<String, TaskStatistics> status = new HashMap<String, TaskStatistics>();
		context.cachedMediaTasks.put(key, status);
		sessionStats = new HashMap<String, SimpleTaskStatistics>();
		context.cachedMediaInfos.put(key, sessionStats);
		context.cachedSendList.put(key, detailList);
		byte[] header = new byte[4];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(logFile);
			// Byte offsets of record boundaries, starting with 0, published in avgTimeMap under
			// this key.
			ArrayList<Long> checkpoints = new ArrayList<Long>();
			checkpoints.add(0l);
			context.avgTimeMap.put(key, checkpoints);
			long index = 0;
			long offset = 0;
			byte[] c = null;
			// Working list of nodes touched by the current record: root first, then the source
			// node, then nodes of transactions opened by type-2 entries and not yet closed.
			ArrayList<RequestStats> list = new ArrayList<RequestStats>();
			while (running && fis.read(header) >= 4) {
				list.clear();
				list.add(rootStats);
				// the first header byte is not part of the record length
				header[0] = 0;
				// The remaining three bytes give the body length, so a body holds at most
				// 16,777,215 bytes; a short read of the body ends the loop.
				int len = NetUtil.readBigEndianInt(header, 0, 4);
				c = new byte[len];
				if (fis.readNBytes(c, 0, len) < len) {
					break;
				}
				// offset advances for every complete record, including those skipped below, so
				// checkpoints always fall on record boundaries.
				offset += 4 + len;
				if ((c[1] & 0xff) != inOrder) {
					continue;
				}
				int code = NetUtil.readBigEndianInt(c, 2, 4);
				// A code above maxCode ends the whole read, while one below minCode only skips
				// that record.
				if (code < minCode || code > maxCode) {
					if (code > maxCode) {
						break;
					} else {
						continue;
					}
				}
				index += 1;
				// maxEntries must be non-zero, since zero throws ArithmeticException, which the
				// catch below logs before finishing. With 1000, offsets are saved after kept
				// records 1000, 2000 and so on.
				if (index % context.maxEntries == 0) {
					checkpoints.add(offset);
				}
				int sourceIndex = context.userType;
				if (withSources) {
					list.add(statsByLabel.get(String.valueOf(sourceIndex)));
				}
				// Byte 22 of the body is zero for a successful record; this record-level hit
				// reaches only nodes with type below 2, which excludes the transaction nodes set
				// to 2 and 3 in initStats.
				boolean success = c[22] == 0;
				addHits(list, false, -1, success);
				// entries of 24 bytes follow the 27 byte record header
				int pos = 27;
				// minTime comes from the first timed entry only, maxTime is the largest end seen,
				// and idleTime sums the type-4 gaps; the record duration is maxTime - minTime -
				// idleTime.
				int sessionCount = 0;
				long minTime = -1;
				long maxTime = 0;
				long idleTime = 0;
				int failType = -1;
				SessionSettings task;
				// Each pass consumes exactly 24 bytes, the 2+1+3+3+3+3+3+4+2 that parseRecord
				// reads.
				while (pos < c.length) {
					task = parseRecord(pos, c, hasScript);
					// Failure events are counted only for entry types 0, 1 and 10, and the latest
					// such fail type becomes the record's failType for the counts after the loop.
					if (task.threadCount > 0 && (task.readTimeout == 0 || task.readTimeout == 1 || task.readTimeout == 10)) {
						failType = task.threadCount;
						countEvent(status, failType, mapCategory(failType, task.url), task.attemptCount, withSources ? sourceIndex : -1);
					}
					// A connect field of 2 or 3 is counted as a "tcpSyn" event under the fixed
					// type 10000, whether or not the entry failed.
					if (task.connectTimeout >= 2) {
						countEvent(status, 10000, "tcpSyn", task.attemptCount, withSources ? sourceIndex : -1);
					}
					pos += 24;
					// Type 0 takes maxTime from startTime when positive and larger, otherwise
					// possibly from chunkSize: startTime 0, chunkSize 800 and maxTime 500 give
					// 800.
					if (task.readTimeout == 0) {
						if (minTime == -1) {
							minTime = task.startOffset;
						}
						if (task.startTime > 0 && maxTime < task.startTime) {
							maxTime = task.startTime;
						} else if (maxTime < task.chunkSize) {
							maxTime = task.chunkSize;
						}
						bumpCounts(list);
						sessionCount += 1;
						recordDetail(task, sourceIndex);
					} else if (task.readTimeout == 2) {
						int sessionId = task.attemptCount;
						list.add(statsByLabel.get("t" + String.valueOf(sessionId)));
						if (withSources) {
							list.add(statsByLabel.get(String.valueOf(sourceIndex) + "-t" + sessionId));
						}
					} else if (task.readTimeout == 3) {
						String name1 = scriptMap.get(task.attemptCount).url;
						int childIndex = nameToIndex.get(name1);
						addHits(list, true, childIndex, task.threadCount == 0);
						if (task.threadCount == 0) {
							addValues(list, true, childIndex, (int)(task.startTime - task.endTime), withSources ? sourceIndex : -1);
						} else {
							addCounts(list, true, childIndex, failType);
						}
						removeNode(list, statsByLabel.get("t" + String.valueOf(childIndex)));
						if (withSources) {
							removeNode(list, statsByLabel.get(String.valueOf(sourceIndex) + "-t" + childIndex));
						}
					} else if (task.readTimeout == 4) {
						// Type 4 adds startTime - chunkSize to the idle time subtracted from the
						// record duration.
						idleTime += (task.startTime - task.chunkSize);
					} else if (task.readTimeout == 10) {
						bumpCounts(list);
						sessionCount += 1;
						if (minTime == -1) {
							minTime = task.startOffset;
						}
						if (maxTime < task.chunkSize) {
							maxTime = task.chunkSize;
						}
						recordDetail(task, sourceIndex);
					} else {
						bumpCounts(list);
						sessionCount += 1;
						if (minTime == -1) {
							minTime = task.endTime;
						}
						if (maxTime < task.startTime) {
							maxTime = task.startTime;
						}
						recordDetail(task, sourceIndex);
					}
				}
				// Example: minTime 100, maxTime 2600 and idleTime 400 give 2100.
				long avg_time = maxTime - minTime - idleTime;
				addValues(list, false, -1, (int)avg_time, withSources ? sourceIndex : -1);
				if (!success) {
					addCounts(list, false, -1, failType);
				}
				// testSecond becomes code plus the duration in whole seconds; duration / 1000 is
				// integer division, so 2100 adds 2.
				setOffset(list, code, (int)avg_time);
				// Transactions still open when the record ends each get one hit without success,
				// and one failure when failType is positive.
				addHits(list, true, -1, false);
				addCounts(list, true, -1, failType);
				// Per-record entry-count extremes are kept on the root.
				if (sessionCount > rootStats.maxRequests) {
					rootStats.maxRequests = sessionCount;
				}
				if (sessionCount < rootStats.minRequests) {
					rootStats.minRequests = sessionCount;
				}
			}
			// Adds the final end offset unless the last kept record already made it a checkpoint.
			if (offset > checkpoints.get(checkpoints.size() - 1)) {
				checkpoints.add(offset);
			}
		} catch (Exception e) {
			PetLogger.logErrorWithException(getTaskName(), "", e);
		}
		// Errors on close are ignored, and finish follows even after a logged failure.
		if (fis != null) {
			try {
				fis.close();
			} catch (Exception e) {
				
			}
		}
		finish();
	}
	
	/**
	 * Folds one timed entry into the detail for its resource id, creating the detail on first
	 * sight from roomResources for this key, else from indexedResources for source cId; when
	 * neither knows the id, the entry is dropped. start_time is the entry's duration, used for
	 * totals, extremes, the "over" count and the fine histogram.
	 */
	public void recordDetail(SessionSettings item, int cId) {
		TaskStatistics2 detail = detailById.get(item.attemptCount);
		if (detail == null) {
			ResourceInfo taskInfo = context.roomResources.get(key).get(item.attemptCount);
			if (taskInfo == null) {
				HashMap<Integer, ResourceInfo> cs = context.indexedResources.get(cId);
				if (cs != null) {
					taskInfo = cs.get(item.attemptCount);
				}
			}
			if (taskInfo == null) {
				return;
			}
			detail = new TaskStatistics2();
			detailById.put(item.attemptCount, detail);
			detailList.add(detail);
			detail.type = item.readTimeout;
			detail.index = taskInfo.size;
			detail.url = taskInfo.url;
			detail.host = taskInfo.host;
			detail.rCode = taskInfo.charset;
			detail.rTime = taskInfo.offset;
			detail.recordBytes = taskInfo.maxAge;
			detail.rTTemp = detail.rTime;
			detail.https = taskInfo.secure;
			detail.method = taskInfo.userAgent;
			detail.httpType = taskInfo.contentType;
			detail.belongT = taskInfo.body;
		}
		detail.totalNumber += 1;
		detail.totalBytes += item.port;
		if (item.threadCount == 0) {
			detail.successNumber += 1;
		} else {
			String code = mapCategory(item.threadCount, item.url);
			Integer failNumber0 = detail.failedNumber.get(code);
			if (failNumber0 == null) {
				detail.failedNumber.put(code, 1);
			} else {
				detail.failedNumber.put(code, failNumber0 + 1);
			}
			if (withSources) {
				HashMap<String, Integer> us0 = detail.agentFailedNumber.get(cId);
				if (us0 == null) {
					us0 = new HashMap<String, Integer>();
					detail.agentFailedNumber.put(cId, us0);
				}
				Integer numVal0 = us0.get(code);
				if (numVal0 == null) {
					us0.put(code, 1);
				} else {
					us0.put(code, numVal0 + 1);
				}
			}
		}
		int start_time = 0;
		// Example for type 0: startOffset 100, chunkSize 250, endTime 400 and startTime 900 give
		// duration 800, tcp/tls 150, first buffer 150 and remaining receive 500.
		if (item.readTimeout == 0) {
			start_time = (int)(item.startTime - item.startOffset);
			detail.totalTcpTlsTime += (int)(item.chunkSize - item.startOffset);
			long t = item.endTime - item.chunkSize;
			if (t < 0) {
				t = 0;
			}
			detail.totalFirstBufferTime += (int)t;
			detail.totalLeftReceiveTime += (int)(item.startTime - item.endTime);
		} else if (item.readTimeout == 10) {
			// Type 10 measures only up to chunkSize; a negative duration becomes 1, as in the last
			// branch.
			start_time = (int)(item.chunkSize - item.startOffset);
			if (start_time < 0) {
				start_time = 1;
			}
			detail.totalTcpTlsTime += start_time;
		} else {
			start_time = (int)(item.startTime - item.startOffset);
			if (start_time < 0) {
				start_time = 1;
			}
			detail.totalFirstBufferTime += (int)(item.endTime - item.startOffset);
			detail.totalLeftReceiveTime += (int)(item.startTime - item.endTime);
		}
		detail.totalDnsTime += item.protocolVersion;
		detail.totalTime += start_time;
		if (detail.maxTime < start_time) {
			detail.maxTime = start_time;
		}
		if (detail.minTime > start_time) {
			detail.minTime = start_time;
		}
		// "over" counts durations beyond the resource's reference time plus context.interval:
		// reference 300, interval 200 and duration 600 count once.
		if (detail.rTTemp > 0 && start_time > context.interval + detail.rTTemp) {
			Integer failNumber1 = detail.failedNumber.get("over");
			if (failNumber1 == null) {
				detail.failedNumber.put("over", 1);
			} else {
				detail.failedNumber.put("over", failNumber1 + 1);
			}
		}
		if (item.connectTimeout >= 2) {
			Integer failNumber1 = detail.failedNumber.get("tcpSyn");
			if (failNumber1 == null) {
				detail.failedNumber.put("tcpSyn", 1);
			} else {
				detail.failedNumber.put("tcpSyn", failNumber1 + 1);
			}
		}
		// A resource with no reference time takes its first duration as the histogram base.
		if (detail.rTime == 0) {
			detail.rTime = start_time;
		}
		addToFineBucket(detail.ttTime, detail.rTime, start_time);
	}
	
	/**
	 * Adds one failure at failed[failIndex - 1], so fail type 1 lands in slot 0. Non-child calls
	 * reach nodes with type below 2; child calls reach every transaction node when childIndex is
	 * -1, else only the one whose testIndex matches.
	 */
	public void addCounts(ArrayList<RequestStats> list, boolean isChild, int childIndex, int failIndex) {
		int len = list.size();
		for (int i = 0; i < len; i++) {
			RequestStats item = list.get(i);
			if (isChild) {
				// like the root, a transaction ignores fail types below 1 (a run that was stopped)
				if (item.type > 1 && failIndex > 0) {
					if (childIndex == -1) {
						item.failed[failIndex - 1] += 1;
					} else if (item.testIndex == childIndex) {
						item.failed[failIndex - 1] += 1;
					}
				}
			} else {
				if (item.type < 2 && failIndex > 0) {
					item.failed[failIndex - 1] += 1;
				}
			}
		}
	}
	
	/**
	 * Counts one entry on every node in the list.
	 */
	public void bumpCounts(ArrayList<RequestStats> list) {
		int len = list.size();
		for (int i = 0; i < len; i++) {
			RequestStats item = list.get(i);
			item.totalRequests += 1;
		}
	}
	
	/**
	 * In child mode, childIndex -1 adds totals but never successes; only a matching testIndex can
	 * count a success.
	 */
	public void addHits(ArrayList<RequestStats> list, boolean isChild, int childIndex, boolean success) {
		int len = list.size();
		for (int i = 0; i < len; i++) {
			RequestStats item = list.get(i);
			if (isChild) {
				if (item.type > 1) {
					if (childIndex == -1) {
						item.total += 1;
					} else if (item.testIndex == childIndex) {
						item.total += 1;
						if (success) {
							item.success += 1;
						}
					}
				}
			} else {
				if (item.type < 2) {
					item.total += 1;
					if (success) {
						item.success += 1;
					}
				}
			}
		}
	}
	
	/**
	 * In child mode, childIndex -1 only adds to total and records no value; a matching testIndex
	 * or a non-child call goes through accumulateValue.
	 */
	public void addValues(ArrayList<RequestStats> list, boolean isChild, int childIndex, int val, int sourceIndex) {
		int len = list.size();
		for (int i = 0; i < len; i++) {
			RequestStats item = list.get(i);
			if (isChild) {
				if (item.type > 1) {
					if (childIndex == -1) {
						item.total += 1;
					} else if (item.testIndex == childIndex) {
						accumulateValue(item, val, childIndex, sourceIndex);
					}
				}
			} else {
				if (item.type < 2) {
					accumulateValue(item, val, childIndex, sourceIndex);
				}
			}
		}
	}
	
	/**
	 * A node with no session code yet takes its first value as that code, and later values are
	 * bucketed relative to it.
	 */
	public void accumulateValue(RequestStats stats, int val, int index, int sourceIndex) {
		stats.totalTime += (long)val;
		if (stats.maxTime < val) {
			stats.maxTime = val;
		}
		if (stats.minTime > val) {
			stats.minTime = val;
		}
		if (stats.sessionCode == 0) {
			stats.sessionCode = val;
		}
		addToCoarseBucket(stats.timeBuckets, stats.sessionCode, val);
		recordSample(stats, val, index, sourceIndex);
	}
	
	/**
	 * A value counts as a slow sample when it exceeds the node's session code by at least
	 * context.timeout, and only while recordTemp is positive, which initStats copies from the
	 * starting session code. Per-source counts are [sourceIndex, count] pairs found by linear
	 * search.
	 */
	public void recordSample(RequestStats stats, int val, int index, int sourceIndex) {
		if (stats.recordTemp > 0 && (val - stats.sessionCode) >= context.timeout) {
			String code = null;
			if (index < 0) {
				code = key;
			} else {
				code = stats.trans;
			}
			SimpleTaskStatistics ss1 = sessionStats.get(code);
			if (ss1 == null) {
				ss1 = new SimpleTaskStatistics();
				sessionStats.put(code, ss1);
			}
			ss1.totalNumber += 1;
			if (sourceIndex >= 0) {
				if (ss1.agentTotalNumberList == null) {
					ss1.agentTotalNumberList = new ArrayList<int[]>();
				}
				int[] us1 = null;
				int listLen = ss1.agentTotalNumberList.size();
				for (int i = 0; i < listLen; i++) {
					int[] numList = ss1.agentTotalNumberList.get(i);
					if (numList[0] == sourceIndex) {
						us1 = numList;
						break;
					}
				}
				if (us1 == null) {
					us1 = new int[2];
					us1[0] = sourceIndex;
					us1[1] += 1;
					ss1.agentTotalNumberList.add(us1);
				} else {
					us1[1] += 1;
				}
			}
		}
	}
	
	/**
	 * Only nodes with type below 2 get the record's second.
	 */
	public void setOffset(ArrayList<RequestStats> list, int offset, int duration) {
		int len = list.size();
		for (int i = 0; i < len; i++) {
			RequestStats item = list.get(i);
			if (item.type < 2) {
				item.testSecond = offset + Math.round(duration / 1000);
			}
		}
	}
	
	/**
	 * Searches from the end and removes at most one entry, matched by reference, so the most
	 * recently pushed copy goes first.
	 */
	public void removeNode(ArrayList<RequestStats> list, RequestStats node) {
		for (int i = list.size() - 1; i >= 0; i -= 1) {
			RequestStats item = list.get(i);
			if (item == node) {
				list.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Each parser sharing the barrier blocks here until all have arrived; interruption or a broken
	 * barrier is ignored, and running is cleared either way.
	 */
	public void finish() {
		if (barrier != null) {
			try {
				barrier.await();
			} catch (Exception exp) {
			}
		}
		running = false;
	}
	
	/**
	 * Builds the root node, a type-1 node for each source index whose name equals baseName, a
	 * type-2 node for each resource of content type 120, and a type-3 node for each source and
	 * transaction pair. Each node is also put in context.cachedRetryData under the log key joined
	 * with source name and url by "-", and retryCountMap must hold each of those keys.
	 */
	public void initStats() {
		rootStats = new RequestStats();
		rootStats.sessionCode = resolveSessionCode();
		rootStats.recordTemp = rootStats.sessionCode;
		// retryCountMap must hold an entry for every key used here, or intValue throws.
		rootStats.scripter = context.retryCountMap.get(key).intValue();
		context.cachedRetryData.put(key, rootStats);
		HashSet<Integer> usedIndexes = new HashSet<Integer>();
		if (withSources) {
			for (Map.Entry<Integer, String> item : context.indexNames.entrySet()) {
				if (item.getValue().equals(baseName)) {
					int sourceIndex = item.getKey();
					String cName = context.idNames.get(sourceIndex);
					RequestStats cc = new RequestStats();
					cc.type = 1;
					cc.scripter = context.retryCountMap.get(key).intValue();
					cc.sessionCode = resolveSessionCode();
					cc.recordTemp = cc.sessionCode;
					context.cachedRetryData.put(key + "-" + cName, cc);
					if (statsByLabel == null) {
						statsByLabel = new HashMap<String, RequestStats>();
					}
					statsByLabel.put(String.valueOf(sourceIndex), cc);
					usedIndexes.add(sourceIndex);
				}
			}
		}
		nameToIndex = new HashMap<String, Integer>();
		for (Map.Entry<Integer, ResourceInfo> item : context.roomResources.get(key).entrySet()) {
			String url0 = item.getValue().url;
			int cType = item.getValue().contentType;
			if (cType == 120) {
				RequestStats s1 = new RequestStats();
				int[] ue1 = codeMap.get(url0);
				if (ue1 != null) {
					s1.sessionCode = ue1[0];
					s1.recordTemp = s1.sessionCode;
				}
				s1.type = 2;
				s1.trans = url0;
				s1.scripter = context.retryCountMap.get(key + "-" + url0).intValue();
				// A transaction's index is the resource's size field, shared by its "t" label,
				// nameToIndex and testIndex.
				s1.testIndex = item.getValue().size;
				context.cachedRetryData.put(key + "-" + url0, s1);
				if (statsByLabel == null) {
					statsByLabel = new HashMap<String, RequestStats>();
				}
				statsByLabel.put("t" + String.valueOf(item.getValue().size), s1);
				nameToIndex.put(url0, item.getValue().size);
			}
		}
		if (usedIndexes.size() > 0 && nameToIndex.size() > 0) {
			for (int sourceIndex : usedIndexes) {
				for (Map.Entry<String, Integer> item : nameToIndex.entrySet()) {
					int v1 = item.getValue().intValue();
					RequestStats s3 = new RequestStats();
					int[] ue3 = codeMap.get(context.roomResources.get(key).get(v1).url);
					if (ue3 != null) {
						s3.sessionCode = ue3[0];
						s3.recordTemp = s3.sessionCode;
					}
					s3.type = 3;
					s3.trans = context.roomResources.get(key).get(v1).url;
					s3.scripter = context.retryCountMap.get(key + "-" + context.roomResources.get(key).get(v1).url).intValue();
					s3.testIndex = v1;
					context.cachedRetryData.put(key + "-" + context.idNames.get(sourceIndex) + "-" + context.roomResources.get(key).get(v1).url, s3);
					if (statsByLabel == null) {
						statsByLabel = new HashMap<String, RequestStats>();
					}
					statsByLabel.put(String.valueOf(sourceIndex) + "-t" + v1, s3);
				}
			}
		}
	}
	
	/**
	 * Reads one 24-byte entry at pos: a two-byte id, a byte split into a 2-bit connect field and a
	 * 6-bit fail type (0x83 gives 2 and 3), a 3-byte DNS time, four 3-byte times, a 4-byte byte
	 * count and a two-byte type and status.
	 */
	public static SessionSettings parseRecord(int pos, byte[] c, boolean hasScript) {
		SessionSettings item = new SessionSettings();
		item.attemptCount = NetUtil.readBigEndianInt(c, pos, 2);
		pos += 2;

		item.connectTimeout = (c[pos] & 0xC0) / 64;
		item.threadCount = c[pos] & 0x3F;
		pos += 1;

		item.protocolVersion = NetUtil.readBigEndianInt(c, pos, 3);
		pos += 3;

		item.startOffset = NetUtil.readBigEndianInt(c, pos, 3);
		pos += 3;

		item.chunkSize = NetUtil.readBigEndianInt(c, pos, 3);
		pos += 3;

		item.endTime = NetUtil.readBigEndianInt(c, pos, 3);
		pos += 3;

		item.startTime = NetUtil.readBigEndianInt(c, pos, 3);
		pos += 3;

		// Raising both times to chunkSize here means endTime - chunkSize is never negative
		// afterwards.
		if (item.endTime < item.chunkSize) {
			item.endTime = item.chunkSize;
			item.startTime = item.chunkSize;
		}

		item.port = NetUtil.readBigEndianInt(c, pos, 4);
		pos += 4;

		// upper 5 bits hold the entry type, lower 3 bits start the status value
		item.readTimeout = (c[pos] & 0xF8) / 8;
		// The masked byte is written back into c, so the caller's buffer changes, and the two-byte
		// read gives an 11-bit status from 0 to 2047: bytes 0x52 and 0x10 give type 10 and status
		// 528.
		c[pos] = (byte)(c[pos] & 0x07);
		int status = NetUtil.readBigEndianInt(c, pos, 2);
		// With a script, the status stays as digits, and status 0 turns fail type 1 into success.
		if (hasScript) {
			item.url = String.valueOf(status);
			if (status == 0 && item.threadCount == 1) {
				item.threadCount = 0;
			}
		} else {
			if (status <= 0) {
				item.url = "";
			} else if (status < 100) {
				item.url = sipMethodName(status);
			} else if (status == 1011) {
				item.url = "Error";
			} else {
				item.url = String.valueOf(status);
			}
		}
		pos += 2;
		return item;
	}
	
	/**
	 * Buckets are 20 units wide and index 40 holds values equal to base, so arr needs 500 rows of
	 * two; base 500 and val 730 give round(11.5) = 12, then index 52. Each bucket keeps a count
	 * and a sum.
	 */
	public void addToFineBucket(long[][] arr, int base, int val) {
		int idx = val - base;
		idx = (int)Math.round(idx / 20.0f);
		idx += 40;
		if (idx < 0) {
			idx = 0;
		} else if (idx > 499) {
			idx = 499;
		}
		arr[idx][0] += 1L;
		arr[idx][1] += (long)val;
	}
	
	/**
	 * Buckets are 100 units wide with index 10 at base and indexes clamped to 0..119; base 2000
	 * and val 2340 give round(3.4) = 3, then index 13.
	 */
	public void addToCoarseBucket(long[][] arr, int base, int val) {
		int idx = val - base;
		idx = (int)Math.round(idx / 100.0f);
		idx += 10;
		if (idx < 0) {
			idx = 0;
		} else if (idx > 119) {
			idx = 119;
		}
		arr[idx][0] += 1L;
		arr[idx][1] += (long)val;
	}

	/**
	 * Counts one event per category; the first event fixes failedType for its category, urlNumber
	 * counts per resource id, and per-source counts are [sourceIndex, count] pairs as in
	 * recordSample.
	 */
	public void countEvent(HashMap<String, TaskStatistics> stats, int failType, String code, int index, int sourceIndex) {
		TaskStatistics item = stats.get(code);
		if (item == null) {
			item = new TaskStatistics();
			item.failedType = failType;
			stats.put(code, item);
		}
		item.totalNumber += 1;
		Integer urlVal = item.urlNumber.get(index);
		if (urlVal == null) {
			item.urlNumber.put(index, 1);
		} else {
			item.urlNumber.put(index, urlVal + 1);
		}
		if (sourceIndex >= 0) {
			if (item.agentTotalNumberList == null) {
				item.agentTotalNumberList = new ArrayList<int[]>();
			}
			int[] us = null;
			int listLen = item.agentTotalNumberList.size();
			for (int i = 0; i < listLen; i++) {
				int[] numList = item.agentTotalNumberList.get(i);
				if (numList[0] == sourceIndex) {
					us = numList;
					break;
				}
			}
			if (us == null) {
				us = new int[2];
				us[0] = sourceIndex;
				us[1] += 1;
				item.agentTotalNumberList.add(us);
			} else {
				us[1] += 1;
			}
		}
	}
	
	/**
	 * Fail type 1 keeps the status text as its category, so each status is counted apart; 2 to 9
	 * have fixed names and any other value gives "other".
	 */
	public String mapCategory(int value, String url) {
		if (value == 1) {
			// Fail type 1 also flags the URL in flags as a side effect.
			context.flags.put(url, true);
			return url;
		} else if (value == 2) {
			return "time";
		} else if (value == 3) {
			return "tcp";
		} else if (value == 4) {
			return "asset";
		} else if (value == 5) {
			return "file";
		} else if (value == 6) {
			return "serverTcp";
		} else if (value == 7) {
			return "dns";
		} else if (value == 8) {
			return "tls";
		} else if (value == 9) {
			return "callJava";
		} else {
			return "other";
		}
	}
	
	/**
	 * Only values 1-14, 21-29 and 41-44 have names; other values come back as their digits.
	 */
	public static String sipMethodName(int value) {
		// Each range subtracts its first value to index its array.
		if (value > 40 && value < 45) {
			String[] methods = { "Login", "Download", "Not_URL", "Action" };
			value -= 41;
			return methods[value];
		} else if (value > 20 && value < 30) {
			String[] methods = { "OPTIONS", "DESCRIBE", "SETUP", "PLAY", "PAUSE", "TEARDOWN", "GET_PARAMETER", "SET_PARAMETER", "RECORD" };
			value -= 21;
			return methods[value];
		} else if (value < 15) {
			String[] methods = { "INVITE", "ACK", "BYE", "CANCEL", "REGISTER", "PRACK", "UPDATE", "OPTIONS", "INFO", "MESSAGE", "SUBSCRIBE", "NOTIFY", "PUBLISH", "REFER" };
			value -= 1;
			return methods[value];
		} else {
			return String.valueOf(value);
		}
	}
	
	/**
	 * Looks up the starting session code by the file name's numeric suffix in accountVersions; an
	 * empty map, a missing or non-numeric suffix, or an absent entry all give defaultCode.
	 */
	public int resolveSessionCode() {
		if (context.accountVersions.size() == 0) {
			return defaultCode;
		}
		int j = fileName.lastIndexOf("_");
		if (j > 0) {
			try {
				int index = Integer.valueOf(fileName.substring(j + 1));
				Integer code = context.accountVersions.get(index);
				if (code != null) {
					return code.intValue();
				}
			} catch (Exception e) {
			}
		}
		return defaultCode;
	}
	
	/**
	 * Fixed tag passed to PetLogger with every error.
	 */
	public String getTaskName() {
		return "CreateWEBDetailSummary";
	}
}
