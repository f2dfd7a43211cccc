/*
 * Turns the recorded steps of a TestConfig into request templates and timing data. processRecords
 * walks the steps to set times and flags and calls appendRequest for each request, which renders
 * the request text, encodes it and appends the brace-variable offsets it finds to varLocations.
 * buildTemplate then parses varLocations into weightGroups and sets the buffer sizes. For protocol
 * type 1 it also sorts the steps by time, merges and splits TimeGroups into parallel step lists,
 * and computes expected delays into ConnectionRegistry.baseTimes. State is shared through the
 * instance fields and many static fields of other classes, so the order of calls inside
 * buildTemplate matters.
 */
package telleRa;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 负责构造HTTP请求模板
 */
public class HttpRequestTemplater {

	/**
	 * TimeGroup对象列表
	 */
	ArrayList<TimeGroup> groups = null;

	/**
	 * 记录变量所在的偏移量
	 */
	StringBuilder varLocations = new StringBuilder();
	/**
	 * Largest number of offsets recorded for one template, two per accepted variable;
	 * buildTemplate sizes each weightGroups row and the sizes array as maxVarCount + 2.
	 */
	int maxVarCount = 0;

	/**
	 * 用户记录调用记录中发生的最大时间
	 */
	long lastTime = 0;
	/**
	 * Latest request start time seen so far by processRecords. Requests with a zero start time and
	 * records that are neither requests nor responses take this value, while responses take
	 * lastTime, the start of the last request.
	 */
	long maxTime = 0;

	/**
	 * Steps that linkDependencies registered under a tag with id "0", kept until a later step
	 * names the same tag with id "1"; the entry is removed when it is matched.
	 */
	public HashMap<String, ScanSettings> pendingByName = new HashMap<String, ScanSettings>();
	/**
	 * Start time of the first request with a positive start time, as seen by adjustDelay; -1 means
	 * not yet set. Once set it is subtracted from every later request start time while offset is
	 * 2.
	 */
	long firstTime = -1;

	/**
	 * 配置请求的buffer大小
	 * 
	 * @param testConfig
	 */
	public void configureBuffer(TestConfig testConfig) {

		// bufferOffset starts from bufferSize. Protocol types 201, 202, 101, 98 and anything above
		// 220 force it to 1, and every other type is capped at 2048.
		testConfig.bufferOffset = testConfig.bufferSize;
		if (testConfig.protocolType == 201 || testConfig.protocolType == 202
				|| testConfig.protocolType == 101
				|| testConfig.protocolType == 98 || testConfig.protocolType > 220) {

			testConfig.bufferOffset = 1;

		} else if (testConfig.bufferOffset > 2048) {
			testConfig.bufferOffset = 2048;
		}

		// startIndex is a whole number of segments of maxLen (1460, or 1440 with smallMss).
		// Example: socketBufferSize 8192 gives count 5, roundToEven bumps it to 6, so startIndex
		// is 8760. The count is capped at 32 segments, and rounding to even only applies below
		// that cap; a buffer smaller than one segment is used as is.
		int maxLen = 1460;
		if (testConfig.socketBufferSize >= maxLen) {
			if (ConnectionRegistry.smallMss)
				maxLen = maxLen - 20;

			int count = testConfig.socketBufferSize / maxLen;

			if (count > 32) {
				count = 32;
			} else if (ConnectionRegistry.roundToEven && count % 2 == 1) {
				count++;
			}
			testConfig.startIndex = count * maxLen;
		} else {
			testConfig.startIndex = testConfig.socketBufferSize;
		}

		// Whatever the branch above chose, startIndex never goes below 4096.
		if (testConfig.startIndex < 4096)
			testConfig.startIndex = 4096;

		// Replaces the static strategy on every call: TimedStrategy only for protocol 1 or 11 with
		// a positive endTime, StatsCounter otherwise.
		if ((testConfig.protocolType == 1 || testConfig.protocolType == 11)
				&& testConfig.endTime > 0) {
			ConnectionRegistry.strategy = new TimedStrategy();
		} else {
			ConnectionRegistry.strategy = new StatsCounter();// default strategy
		}
	}

	/**
	 * based on HttpMessage to build request template
	 * 
	 * @param testConfig
	 * @param workerIndex
	 */
	public void buildTemplate(TestConfig testConfig, int workerIndex) {

		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getSourceTag(), "public void meth494()");
		}
		boolean hasThinkTime = false;
		try {

			// groups is only created for protocol 1 with a positive offset and no failFast;
			// addTimeRange does nothing while groups is null, so other setups collect no time
			// groups.
			if (testConfig.offset > 0 && testConfig.protocolType == 1 && !testConfig.failFast) {
				groups = new ArrayList<TimeGroup>();
			}

			// Must run before varLocations is parsed, because appendRequest adds one
			// '#'-terminated entry per template there, in template order.
			hasThinkTime = processRecords(testConfig);

			configureBuffer(testConfig);

			if (PetLogger.logger.isInfoEnabled()) {

				PetLogger.logInfo("template number is ",
						TemplateCounter.requestCount + " var in template max number is " + (maxVarCount + 2));
			}
			if (PetLogger.logger.isInfoEnabled()) {
				PetLogger.logInfo("varLocation", varLocations.toString());
			}

			// One row per template counted so far in TemplateCounter.requestCount, each row wide
			// enough for the longest offset list plus two.
			testConfig.weightGroups = new int[(int) TemplateCounter.requestCount][maxVarCount + 2];

			// varLocations holds '#'-separated entries, each either "null" or comma-separated
			// offsets. Example: "5,8,12,15,#null#" fills row 0 with 5, 8, 12, 15 and leaves row 1
			// at zeros. A "null" entry still advances mainIndex, so row numbers stay aligned with
			// template indexes.
			StringTokenizer stk = new StringTokenizer(varLocations.toString(), "#");
			int mainIndex = 0;
			while (stk.hasMoreElements()) {

				String data = stk.nextToken();
				if (!data.equals("null")) {

					StringTokenizer st = new StringTokenizer(data, ",");
					int offset = 0;
					while (st.hasMoreElements()) {
						testConfig.weightGroups[mainIndex][offset] = Integer.valueOf(st.nextToken());
						offset++;
					}
				}
				mainIndex++;
			}
			// Cleared so the header scan below starts an empty buffer.
			varLocations.delete(0, varLocations.length());

			// For protocol 1 the header text in reportName is encoded as ISO-8859-1 and scanned
			// for variables. It may already hold the default GET headers with a recorded
			// User-Agent, spliced in by appendRequest. Its offsets are then flattened into sizes
			// by splitting on both ',' and '#' and skipping "null".
			if (testConfig.protocolType == 1) {

				if (testConfig.reportName == null) {// cached data got from first
													// GET if exists
					testConfig.reportName = HeaderTemplates.buildHeaders("GET");
				}
				testConfig.reportBytes = testConfig.reportName.getBytes("iso-8859-1");
				findStringVariables(testConfig.reportName, new int[3]);

				testConfig.sizes = new int[maxVarCount + 2];
				StringTokenizer st = new StringTokenizer(varLocations.toString(), ",#");
				int index = 0;
				while (st.hasMoreElements()) {
					String token = st.nextToken();
					if (!token.equals("null"))
						testConfig.sizes[index++] = Integer.valueOf(token);
				}
				varLocations.delete(0, varLocations.length());
			}

		} catch (Exception e) {
			PetLogger.logErrorWithException(getSourceTag(), "public void meth495():" + e.getMessage(), e);
		}
		// Runs even if template building threw, because the exception above is only logged. The
		// steps are sorted by start time first, so groups and timings see the steps in time order.
		if (testConfig.protocolType == 1 && !testConfig.failFast) {
			sortByTime(testConfig);
			if (testConfig.offset > 0) {
				// Splitting into parallel lists needs at least two groups, at most one active
				// target and allowSplit. Otherwise offset drops to 0, which moves computeTimings
				// to the sequential accumulateDelay path.
				if (groups.size() >= 2 && ConnectionRegistry.activeTargets.length <= 1
						&& ConnectionRegistry.allowSplit) {
					ConnectionRegistry.splitCount = groups.size();
					mergeGroups();
					// mergeGroups can fold every group into one; with fewer than two left,
					// parallel lists would add nothing, so offset is reset.
					if (groups.size() < 2) {
						testConfig.offset = 0;
					} else {
						testConfig.stepGroups = splitIntoBrowserLists(testConfig.steps, testConfig);
					}
				} else {
					testConfig.offset = 0;
				}
				// groups is released here, so any later addTimeRange call returns at once.
				groups.clear();
				groups = null;
			}
			// Think-time shifting only applies in offset mode 2, and only when processRecords saw
			// a sizeCode 20 record.
			if (testConfig.offset == 2 && hasThinkTime) {
				shiftTimes(testConfig);
			}
			computeTimings(testConfig);
		}
		// A NullTelleRa client is dropped, clearing both client and clientClass.
		if (testConfig.client instanceof NullTelleRa) {
			testConfig.clientClass = null;
			testConfig.client = null;
		}

		if (ConnectionRegistry.statMode == 0 || LogWriter.mode == 1 || LogWriter.mode == 2) {
			LogWriter.buildReport(workerIndex, testConfig.hostName, testConfig.steps, testConfig.labels.length,
					testConfig.protocolType);
		}

		// With loopOverride, loopTimes is capped at 200, and a negative value is treated as over
		// the cap. Protocol 3 also limits maxConcurrent to 10. Any change to loopTimes is reported
		// through sendFrame.
		if (ConnectionRegistry.loopOverride) {
			if (testConfig.protocolType == 3 && ConnectionRegistry.maxConcurrent > 10) {
				ConnectionRegistry.maxConcurrent = 10;
			}
			if (ConnectionRegistry.loopTimes < 0 || ConnectionRegistry.loopTimes > 200) {
				ConnectionRegistry.loopTimes = 200;
				PetLogger.sendFrame(0, null, new byte[] {},
						(", loopTimes = " + ConnectionRegistry.loopTimes).getBytes(), null);
			}

		} else if (MessageEncoder.totalTime > 0) {
			// Without loopOverride but with a positive MessageEncoder.totalTime, the cap is
			// MessageEncoder.minValue instead.
			if (ConnectionRegistry.loopTimes < 0 || ConnectionRegistry.loopTimes > MessageEncoder.minValue) {
				ConnectionRegistry.loopTimes = MessageEncoder.minValue;
				PetLogger.sendFrame(0, null, new byte[] {},
						(", loopTimes = " + ConnectionRegistry.loopTimes).getBytes(), null);
			}
		}

		if (LogWriter.enabled) {
			// LogWriter.fields maps lower-case method names to codes. For protocol 2, OPTIONS is
			// 21 up to RECORD at 29. For protocol 3 the code is the position plus one, for example
			// INVITE 1, CANCEL 4, REFER 14. For protocols 11 and 101, login is 41 up to action at
			// 44.
			if (testConfig.protocolType == 2) {
				LogWriter.fields = new HashMap<String, String>();
				String str[] = { "OPTIONS", "DESCRIBE", "SETUP", "PLAY", "PAUSE", "TEARDOWN", "GET_PARAMETER",
						"SET_PARAMETER", "RECORD" };

				for (int i = 0; i < str.length; i++)
					LogWriter.fields.put(str[i].toLowerCase(), String.valueOf((i + 1) + 20));

			} else if (testConfig.protocolType == 3) {

				LogWriter.fields = new HashMap<String, String>();
				String str[] = { "INVITE", "", "", "CANCEL", "REGISTER", "PRACK", "UPDATE", "OPTIONS", "INFO",
						"MESSAGE", "SUBSCRIBE", "NOTIFY", "PUBLISH", "REFER", };

				for (int i = 0; i < str.length; i++)
					LogWriter.fields.put(str[i].toLowerCase(), String.valueOf(i + 1));

			} else if (testConfig.protocolType == 11 || testConfig.protocolType == 101) {

				LogWriter.fields = new HashMap<String, String>();
				String str[] = { "Login", "Download", "Not_URL", "Action", };

				for (int i = 0; i < str.length; i++)
					LogWriter.fields.put(str[i].toLowerCase(), String.valueOf(i + 41));

			}
		} else if (testConfig.protocolType == 1 && ConnectionRegistry.debugTiming) {

			// Per-request timings are only collected when LogWriter is disabled and debugTiming is
			// on.
			collectIntervals(testConfig);
		}
	}

	/**
	 * 记录每个请求的响应用时
	 * 
	 * @param testConfig
	 */
	public void collectIntervals(TestConfig testConfig) {

		// The outer map is created once and keyed by retryCount. Each call replaces the entry for
		// the current retryCount with a fresh map keyed by each request step's firstIndex.
		if (ConnectionRegistry.timingsByRetry == null) {

			ConnectionRegistry.timingsByRetry = new HashMap<Integer, HashMap<Integer, SegmentStats>>();
		}
		HashMap<Integer, SegmentStats> subGroups = new HashMap<Integer, SegmentStats>(testConfig.steps.length);
		ConnectionRegistry.timingsByRetry.put(testConfig.retryCount, subGroups);

		for (int i = 0; i < testConfig.steps.length; i++) {

			if (testConfig.steps[i].sizeCode == 10) {

				SegmentStats timer = new SegmentStats();

				subGroups.put(testConfig.steps[i].firstIndex, timer);
				// The recorded duration is the endTime of the record after the request minus the
				// request's own endTime, so each request is expected to be followed by its
				// response. maxTime is taken from that response's note only when the note parses
				// as an integer; otherwise the exception is swallowed and maxTime keeps its
				// default.
				timer.totalTime = (int) (testConfig.steps[i + 1].endTime - testConfig.steps[i].endTime);

				try {
					if (testConfig.steps[i + 1].note != null && testConfig.steps[i + 1].note.length() > 0) {
						timer.maxTime = Integer.valueOf(testConfig.steps[i + 1].note);
					}
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * 根据时间排序
	 * 
	 * @param testConfig
	 */
	public void sortByTime(TestConfig testConfig) {

		// Insertion sort by startTime. Only strictly later elements are shifted, so records with
		// equal start times keep their order. A response, which processRecords gives the start
		// time of its request, therefore stays right after that request.
		for (int i = 1; i < testConfig.steps.length; i++) {
			ScanSettings temp = testConfig.steps[i];
			if (temp.startTime < testConfig.steps[i - 1].startTime) {
				int j = i - 1;
				for (; j >= 0; j--) {
					if (testConfig.steps[j].startTime > temp.startTime) {
						testConfig.steps[j + 1] = testConfig.steps[j];
					} else {
						break;
					}
				}
				testConfig.steps[j + 1] = temp;
			}
		}
	}

	/**
	 * 增加预算定时间
	 * 
	 * @param testConfig
	 */
	public void shiftTimes(TestConfig testConfig) {

		// timeDelay adds up the scaleX of every sizeCode 20 record seen so far. Each later
		// request, its own endTime and the endTime of the following record are moved earlier by
		// that total. Example: think times of 2 and 3 before a request shift it by 5.
		long timeDelay = 0;
		for (int i = 0; i < testConfig.steps.length; i++) {
			if (testConfig.steps[i].sizeCode == 20)
				timeDelay += testConfig.steps[i].scaleX;
			else if (testConfig.steps[i].sizeCode == 10) {
				testConfig.steps[i].startTime -= timeDelay;
				testConfig.steps[i].endTime -= timeDelay;
				testConfig.steps[i + 1].endTime -= timeDelay;
			}
		}
	}

	/**
	 * 预处理请求记录并生成请求模板
	 * 
	 * @param testConfig
	 * @return 是否包含思考时间记录
	 */
	public boolean processRecords(TestConfig testConfig) {

		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(getSourceTag(), "public void meth496()");
		}
		boolean hasThinkTime = false;
		try {

			boolean isMain = true;// 主页

			int recordCount = testConfig.steps.length;

			for (int i = 0; i < recordCount; i++) {

				// Start times are only normalized for protocol 1; the switch has a single case, so
				// no break is needed. Example: requests recorded at 100, 0 and 250 become 100, 100
				// and 250, and each response takes its request's time.
				switch (testConfig.protocolType) {
				case 1:
					if (testConfig.steps[i].sizeCode == 10) { // request
						if (testConfig.steps[i].startTime == 0)
							if (maxTime > 0)
								testConfig.steps[i].startTime = maxTime;
						lastTime = testConfig.steps[i].startTime;
						if (maxTime < lastTime)
							maxTime = lastTime;
					} else if (testConfig.steps[i].sizeCode == 11) { // response
						testConfig.steps[i].startTime = lastTime;
					} else
						testConfig.steps[i].startTime = maxTime;
				}

				if (testConfig.steps[i].sizeCode == 10) { // request

					switch (testConfig.protocolType) {
					case 2:
					case 3:
						// For protocols 2 and 3, with roundToEven and without strictMode, a
						// positive lastIndex is added once to portFilter. Both sides are wrapped
						// in commas so that 80 is not matched by 8 or 180, which relies on
						// portFilter always ending with a comma, as the append keeps it.
						if (ConnectionRegistry.roundToEven && !ConnectionRegistry.strictMode
								&& testConfig.steps[i].lastIndex > 0
								&& ("," + PortFilterHolder.portFilter).indexOf("," + testConfig.steps[i].lastIndex + ",") < 0)
							PortFilterHolder.portFilter += testConfig.steps[i].lastIndex + ",";
						break;
					default:
						break;
					}

					// Protocols 201 and 202 get a fixed data blob instead of a text template and
					// skip appendRequest entirely: 16 bytes with smallMss, otherwise an empty
					// array.
					if (testConfig.protocolType == 201
							|| testConfig.protocolType == 202) {
						if (ConnectionRegistry.smallMss)
							testConfig.steps[i].dataBlob = new byte[16];
						else
							testConfig.steps[i].dataBlob = new byte[] {};
					} else {

						if (testConfig.protocolType == 1) {
							// 添加邻近请求
							addTimeRange(testConfig.steps[i].groupIndex, testConfig.steps[i].startTime,
									testConfig.steps[i + 1].startTime);

							// Requests for static-asset extensions are hidden only when they have
							// a styleRef; every other request is hidden. The following response
							// may then be unhidden. Hidden .css requests, and unhidden requests
							// with a known type extension, mark both the request and its response
							// read-only.
							if (HttpMessageUtil.hasResourceExtensionInMap(testConfig.steps[i].description,
									HttpPatterns.STATIC_ASSET_TYPES)) {

								if (testConfig.steps[i].styleRef == null) {
									testConfig.steps[i].hiddenFlag = false;
								} else {
									testConfig.steps[i].hiddenFlag = true;
								}
								if (testConfig.steps[i + 1] != null && testConfig.steps[i + 1].sizeCode == 11
										&& testConfig.steps[i + 1].hiddenFlag && !HttpMessageUtil.hasResourceExtension(testConfig.steps[i].description))
									testConfig.steps[i + 1].hiddenFlag = false;
							} else {
								testConfig.steps[i].hiddenFlag = true;
							}
							if (testConfig.steps[i].hiddenFlag) {
								if (testConfig.steps[i].description.endsWith(".css")
										|| testConfig.steps[i].description.indexOf(".css?") > 0) {
									testConfig.steps[i].readonlyFlag = true;
									testConfig.steps[i + 1].readonlyFlag = true;
								}
							} else if (HttpMessageUtil.hasKnownExtensionInMap(testConfig.steps[i].description,
									HttpPatterns.TYPE_FLAGS)) {
								testConfig.steps[i].readonlyFlag = true;
								testConfig.steps[i + 1].readonlyFlag = true;
							}
						}
						if (testConfig.protocolType != 1 || testConfig.failFast) {
						} else {
							// depthLimit comes from the extension of styleName and is copied to
							// the response, only for protocol 1 without failFast.
							testConfig.steps[i].depthLimit = HttpMessageUtil
									.getContentTypeCodeByExtension(testConfig.steps[i].styleName);
							testConfig.steps[i + 1].depthLimit = testConfig.steps[i].depthLimit;
						}

						if (testConfig.protocolType == 1) {

							// In failFast mode a request whose text starts with '<' unhides its
							// response. In both modes cookies are pulled out of the headers before
							// the template is built.
							if (testConfig.failFast) {

								if (testConfig.steps[i].label.startsWith("") && testConfig.steps[i].text != null
										&& testConfig.steps[i].text.startsWith("<")) {

									testConfig.steps[i + 1].hiddenFlag = false;
								}
								extractCookies(testConfig, testConfig.steps[i]);
							} else {
								extractCookies(testConfig, testConfig.steps[i]);
								// When the response is hidden and timingSource is not -1, the
								// response copies the request's timing and the shared Random is
								// reseeded. Depending on the checks below, sequenceIndex of the
								// response is set to 1, 2 or 3.
								if (testConfig.steps[i + 1].hiddenFlag && testConfig.steps[i].timingSource != -1) {

									testConfig.steps[i + 1].copyTimingFrom(testConfig.steps[i]);
									testConfig.random = new Random(System.currentTimeMillis());
									int type = testConfig.steps[i].description.indexOf("");
									if (type > 0) {
										testConfig.steps[i + 1].sequenceIndex = 1;

										if (testConfig.steps[i].description.indexOf("/Manifest", type) < 0) {

											// "/Manifest" goes before the query string, or at the
											// end when there is none, in both description and
											// styleName, and never twice. Example: "/a/b?x=1"
											// becomes "/a/b/Manifest?x=1".
											int offset = testConfig.steps[i].description.indexOf("?", type);
											if (offset < 0) {
												testConfig.steps[i].description += "/Manifest";
												testConfig.steps[i].styleName += "/Manifest";

											} else {
												testConfig.steps[i].description = testConfig.steps[i].description
														.substring(0, offset) + "/Manifest"
														+ testConfig.steps[i].description.substring(offset);
												offset = testConfig.steps[i].styleName.indexOf("?", type);
												testConfig.steps[i].styleName = testConfig.steps[i].styleName.substring(0, offset)
														+ "/Manifest"
														+ testConfig.steps[i].styleName.substring(offset);
											}
										}
									} else if (testConfig.steps[i].description.indexOf("") > 0) {
										testConfig.steps[i + 1].sequenceIndex = 2;
									} else if (testConfig.steps[i].description.indexOf("") > 0) {

										testConfig.steps[i + 1].sequenceIndex = 3;
									}
								}
							}
						} else if (testConfig.protocolType == 3) {

							// For protocol 3 an INVITE request gets alignCode 1. The other label
							// check sets alignCode 2 and stores the step index in
							// testConfig.lastIndex, so the last matching step wins.
							if (testConfig.steps[i].label.equalsIgnoreCase("INVITE")) {
								testConfig.steps[i].alignCode = 1;
							} else if (testConfig.steps[i].label.equalsIgnoreCase("")) {

								testConfig.steps[i].alignCode = 2;
								testConfig.lastIndex = i;
							}
						}
						if (testConfig.protocolType <= 3) {

							// For protocols up to 3 a recorded multipart boundary is templated
							// before the text is used.
							normalizeBoundary(testConfig, testConfig.steps[i]);

							if (testConfig.steps[i].text != null && testConfig.steps[i].text.length() > 0) {
								// Counts the "Content-Length" occurrences in the body. A match at
								// index 0 is not counted, and the next search starts 18 characters
								// on, past the 14-character name.
								int location = testConfig.steps[i].text.indexOf("Content-Length");
								while (location > 0) {
									testConfig.steps[i].contentLengthCount++;
									location = testConfig.steps[i].text.indexOf("Content-Length", location + 18);
								}
							}
						}

						// Builds the template and registers it in testConfig.labels or
						// payloadChunks. For protocols above 220 the request is then re-coded to
						// 99, so later checks for sizeCode 10 no longer see it.
						appendRequest(testConfig, testConfig.steps[i], testConfig.protocolType, testConfig.sentCount);

						if (testConfig.protocolType > 220)
							testConfig.steps[i].sizeCode = 99;
					}
					isMain = false;

				} else if (testConfig.steps[i].sizeCode == 11) { // response

					// isMain is cleared by the first request or response, so this only fires when
					// a response comes before every request. Unless RangeRequest.failFast is set,
					// it turns on verbose and gives that response kind 65537.
					if (isMain && !RangeRequest.failFast) {
						testConfig.verbose = true;
						testConfig.steps[i].kind = 65537;
					}
					isMain = false;
					if (testConfig.protocolType > 220) {
						testConfig.steps[i].sizeCode = 100;
					} else {
						// For protocol 11 the response's depthLimit selects appendMode (0) or
						// compressed (2). For protocol 1 each response inherits sessionData from
						// the record before it.
						if (testConfig.protocolType == 11) {

							if (testConfig.steps[i].depthLimit == 0)
								testConfig.appendMode = true;
							else if (testConfig.steps[i].depthLimit == 2)
								testConfig.compressed = true;
						} else if (testConfig.protocolType == 1 && i > 0)
							testConfig.steps[i].sessionData = testConfig.steps[i - 1].sessionData;
					}

					if (testConfig.protocolType == 1 && testConfig.offset > 0) {

						// A 301 or 302 response to a main request puts the next request into the
						// same groupIndex, so the redirect target stays in the main page's time
						// group. This reads steps[i - 1], so it expects a record before the
						// response.
						if ((testConfig.steps[i].label.equals("302") || testConfig.steps[i].label.equals("301"))
								&& testConfig.steps[i - 1].isMain) {

							for (int j = i + 1; j < testConfig.steps.length; j++) {
								if (testConfig.steps[j].sizeCode == 10) {
									testConfig.steps[j].groupIndex = testConfig.steps[i - 1].groupIndex;
									break;
								}
							}
						}
					} else if (testConfig.protocolType == 3) {

						// For protocol 3 an INVITE response is underlined only when every earlier
						// request is a REGISTER, including when there is no earlier request.
						if (testConfig.steps[i].label.equalsIgnoreCase("INVITE")) {
							boolean allFillFlag = true;
							for (int j = 0; j < i; j++) {
								if (testConfig.steps[j].sizeCode == 10
										&& !testConfig.steps[j].label.equalsIgnoreCase("REGISTER")) {
									allFillFlag = false;
									break;
								}
							}
							if (allFillFlag) {
								testConfig.steps[i].underlineFlag = true;
							}
						}
					}
				} else if (testConfig.steps[i].sizeCode == 18 && testConfig.sentCount == 1) {

					// useProxy is only set by a sizeCode 18 record when sentCount is 1. sizeCode 2
					// records are re-coded to 101 above protocol 220, sizeCode 20 marks think
					// time, and every sizeCode 19 record increments totalBytes.
					testConfig.useProxy = true;

				} else if (testConfig.steps[i].sizeCode == 2) {

					if (testConfig.protocolType > 220)
						testConfig.steps[i].sizeCode = 101;
				} else if (testConfig.steps[i].sizeCode == 20) {

					hasThinkTime = true;
				} else if (testConfig.steps[i].sizeCode == 19)
					testConfig.totalBytes++;
			}

		} catch (Exception e) {
			// Any exception stops the loop at the current step; the think-time flag seen up to
			// that point is still returned.
			PetLogger.logErrorWithException(getSourceTag(), "public void meth497():" + e.getMessage(), e);
		}
		return hasThinkTime;
	}

	/**
	 * 处理边界值
	 * 
	 * @param testConfig
	 * @param scanSettings
	 */
	public void normalizeBoundary(TestConfig testConfig, ScanSettings scanSettings) {

		// Bodies starting with "file:" are skipped, because convertToMultipart writes its own
		// boundary placeholder. The Content-Type value is read after the 14-character
		// "\nContent-Type:" up to CRLF, so the header may not sit at index 0.
		if (scanSettings.text != null && !scanSettings.text.startsWith("file:")) {
			int location = scanSettings.sourceName.indexOf("\nContent-Type:");
			if (location > 0) {
				int position = scanSettings.sourceName.indexOf("\r\n", location + 14);
				String temp = scanSettings.sourceName.substring(location + 14, position);
				location = temp.indexOf("boundary=");
				// When a boundary is declared and not yet templated, every occurrence of it in the
				// headers and the body becomes "{boundary}". Example: "multipart/form-data;
				// boundary=abc123" turns both the header and the body delimiters into {boundary}.
				if (location >= 0 && temp.indexOf("{boundary}") < 0) {

					String boundary = temp.substring(location + 9);

					scanSettings.sourceName = scanSettings.sourceName.replace(boundary, "{boundary}");
					scanSettings.text = scanSettings.text.replace(boundary, "{boundary}");

				}
			}

		}

	}

	/**
	 * 解析Cookie
	 * 
	 * @param testConfig
	 * @param scanSettings
	 */
	public void extractCookies(TestConfig testConfig, ScanSettings scanSettings) {

		// The Cookie value starts two characters after its colon, skipping ": ", and runs to CRLF.
		// A value that is not already a {cookie...} placeholder is registered in the CookieJar
		// under styleName and ownerName.
		int type = scanSettings.sourceName.indexOf("\nCookie:");
		if (type > 0) {
			if (testConfig.connection == null)
				testConfig.connection = new CookieJar();
			int offset = scanSettings.sourceName.indexOf(":", type + 6);
			int targetSmash = scanSettings.sourceName.indexOf("\r\n", offset + 2);
			String key = scanSettings.sourceName.substring(offset + 2, targetSmash);
			if (!key.toLowerCase().startsWith("{cookie")) {

				if (key.indexOf("{") >= 0) {

					String keyName = key.replaceAll("", "");
					testConfig.connection.addCookieHeader(scanSettings.styleName, scanSettings.ownerName, keyName);

				} else {
					testConfig.connection.addCookieHeader(scanSettings.styleName, scanSettings.ownerName, key);

				}
			}
			// Every occurrence of the value in the headers becomes an owner-specific placeholder,
			// for example "{u1Cookie}" for ownerName "u1", and boldFlag marks the step.
			scanSettings.sourceName = scanSettings.sourceName.replace(key,
					"{" + scanSettings.ownerName + "Cookie}");
			scanSettings.boldFlag = true;
		}
		// A generic "{Cookie}" in the URI is rewritten to the owner-specific placeholder, and a
		// CookieJar is created so later code finds testConfig.connection set.
		if (scanSettings.description.indexOf("{Cookie}") > 0) {
			if (testConfig.connection == null) {
				testConfig.connection = new CookieJar();
			}
			scanSettings.description = scanSettings.description.replace("{Cookie}",
					"{" + scanSettings.ownerName + "Cookie}");
			scanSettings.boldFlag = true;
		}

	}

	/**
	 * 构造单个请求模板
	 * 
	 * @param testConfig
	 * @param scanSettings
	 * @param protocolType
	 * @param sentCount
	 */
	public void appendRequest(TestConfig testConfig, ScanSettings scanSettings, int protocolType, int sentCount) {

		try {
			// The counter is incremented before anything else, so this template's slot in labels
			// is requestCount - 1. The builder's capacity is estimated from the header and body
			// lengths.
			TemplateCounter.requestCount++;
			StringBuilder str = new StringBuilder(64 + (scanSettings.sourceName == null ? 0
					: scanSettings.sourceName.length()) + (scanSettings.text == null ? 0 : scanSettings.text.length())
					+ 10);
			// Protocols 10, 99 and 199 prefix the template with (maxPending - pendingCount) +
			// (peakCount - currentIndex) zeros. Example: 5 - 3 + 4 - 4 gives two zeros. If the sum
			// is not positive, nothing is added.
			if ((testConfig.protocolType == 10 || testConfig.protocolType == 99
					|| testConfig.protocolType == 199)
					&& (testConfig.maxPending > testConfig.pendingCount
							|| testConfig.peakCount > testConfig.currentIndex)) {

				int t = testConfig.maxPending - testConfig.pendingCount + testConfig.peakCount - testConfig.currentIndex;
				for (int i = 0; i < t; i++)
					str.append("0");
			}
			// Above protocol 220 the body text is the whole template and is then dropped from the
			// step. Protocols 200 to 220 get no text here.
			if (protocolType > 220) {

				str.append(scanSettings.text == null ? "" : scanSettings.text);
				scanSettings.text = null;

			} else if (protocolType < 200) {

				// sentCount 1 with roundToEven prefixes eight zeros.
				if (sentCount == 1 && ConnectionRegistry.roundToEven) {
					str.append("00000000");
				}

				if (protocolType > 0 && protocolType < 4) {

					if (testConfig.payloadBytes != null && protocolType == 1) {
						scanSettings.dataBytes = testConfig.payloadBytes;
						scanSettings.lastIndex = testConfig.port;
						scanSettings.description = "http://" + scanSettings.authorName
								+ scanSettings.description;
					}

					scanSettings.encodingLabel = RequestLineBuilder.appendLine(protocolType, scanSettings.label,
							scanSettings.description, str, testConfig.delayMillis, testConfig.autoStart);
					str.append("\r\n");

					if (scanSettings.sourceName != null) {

						// {Host} is replaced by authorName only for protocol 1 without autoStart;
						// otherwise the headers are copied verbatim.
						if (testConfig.autoStart || testConfig.protocolType != 1)
							str.append(scanSettings.sourceName);
						else
							str.append(scanSettings.sourceName.replaceAll("[{]Host[}]",
									scanSettings.authorName));

						int offset = 0;

						// For protocol 1 a Referer header sets reportFlag. For protocol 3 an
						// Authorization header sets boldFlag, and a further check after it can
						// also set reportFlag.
						if (testConfig.protocolType == 1
								&& ((scanSettings.sourceName.indexOf("Referer:") >= 0))) {

							scanSettings.reportFlag = true;

						} else if (testConfig.protocolType == 3
								&& (offset = scanSettings.sourceName.indexOf("Authorization:")) >= 0) {

							scanSettings.boldFlag = true;
							if (scanSettings.sourceName.indexOf("", offset) > 0) {

								scanSettings.reportFlag = true;

							}
						}

						// 取Content-Type中声明的字符集
						int opIndex, point, over;
						// The charset is the text after the first '=' on the Content-Type line,
						// starting 16 characters in, just past the 15-character
						// "\r\nContent-Type:". Example: "text/html; charset=GBK" gives "GBK". It
						// is stored in keyText only if getBytes accepts the name, and then encodes
						// this template instead of testConfig.encoding.
						if ((opIndex = scanSettings.sourceName.indexOf("\r\nContent-Type:")) >= 0) {
							point = scanSettings.sourceName.indexOf("\r\n", opIndex + 16);
							if (point < 0)
								point = scanSettings.sourceName.length();
							over = scanSettings.sourceName.indexOf("=", opIndex + 16);
							if (over > 0 && over < point) {
								String code = scanSettings.sourceName.substring(over + 1, point).trim();
								try {
									"test".getBytes(code);
									scanSettings.keyText = code;
								} catch (Exception e) {
								}
							}
						}
						// Add UA
						if (testConfig.protocolType == 1 && testConfig.reportName == null
								&& scanSettings.label.equals("GET")) {
							int label = scanSettings.sourceName.indexOf("User-Agent");
							if (label > 0) {
								int statusSize = scanSettings.sourceName.indexOf("\r\n", label);
								String update = HeaderTemplates.buildHeaders("GET");

								int ua = update.indexOf("User-Agent");
								int value = update.indexOf("\r\n", ua);
								testConfig.reportName = update.substring(0, ua)
										+ scanSettings.sourceName.substring(label, statusSize)
										+ update.substring(value);
							}
						}
					}
					// Ends the header block.
					str.append("\r\n");

					if (scanSettings.text != null) {
						// A "file:" body becomes a multipart upload: the step is flagged,
						// FileCache is loaded if it is empty, and convertToMultipart rewrites the
						// headers and collects the parts. The raw text is not appended.
						if (scanSettings.text.startsWith("file:")) {

							scanSettings.isFile = true;

							testConfig.delayFlag = true;

							if (FileCache.entries.size() == 0)
								FileCache.loadEntries();
							convertToMultipart(scanSettings.text, str, scanSettings);
						} else if (scanSettings.codeValue != 10) {

							// For protocol 1 an XML body forces "Content-Type: text/xml" when the
							// existing Content-Type lacks "xml". No header is added when there is
							// none.
							if (protocolType == 1 && scanSettings.text.startsWith("<?xml")
									&& scanSettings.text.endsWith(">")) {
								int pos = str.indexOf("Content-Type");
								if (pos > 0) {
									int end = str.indexOf("\r\n", pos);
									if (str.substring(pos, end).indexOf("xml") < 0) {
										str.delete(pos, end);
										str.insert(pos, "Content-Type: text/xml");
									}
								}
							}
							str.append(scanSettings.text);
						}
					}
				} else {
					// Other protocols below 200, and types 0 and below, use the body text as the
					// whole template.
					str.append(scanSettings.text == null ? "" : scanSettings.text);
				}
				// The text is kept for protocol 11 and for codeValue 10, where it was not appended
				// either; otherwise it is cleared.
				if (testConfig.protocolType == 11 || scanSettings.codeValue == 10) {

				} else {
					scanSettings.text = null;
				}

			}
			String reqSinddle = str.toString();
			// Only protocols 4 to 100 and 200 to 220 qualify, with 98 only when rawPayload is set,
			// and only when displayFlag is off and the default charset is not ISO-8859-1. The
			// string is encoded with testConfig.encoding and decoded as ISO-8859-1, so each char
			// holds exactly one byte.
			if (!scanSettings.displayFlag
					&& (testConfig.protocolType <= 101 || testConfig.protocolType >= 200)
					&& (testConfig.protocolType != 98 && testConfig.protocolType <= 220 || testConfig.rawPayload)
					&& testConfig.protocolType != 101 && testConfig.protocolType <= 220
					&& testConfig.protocolType > 3
					&& !ConnectionRegistry.defaultCharset.equalsIgnoreCase("iso-8859-1")) {
				reqSinddle = new String(reqSinddle.getBytes(testConfig.encoding), "iso-8859-1");
			}

			// lastIndexValue must be set before linkDependencies runs, since a matched step copies
			// it into tagIndex.
			testConfig.labels[(int) TemplateCounter.requestCount - 1] = reqSinddle;
			if (testConfig.protocolType != 101) // an XMPP step's lastIndexValue is its presence
				scanSettings.lastIndexValue = (int) TemplateCounter.requestCount - 1;

			if (testConfig.protocolType == 1 && scanSettings.title != null) {
				linkDependencies(scanSettings);
			}
			if (testConfig.protocolType != 101
					&& testConfig.protocolType != 223
					&& testConfig.protocolType != 221) {

				// Except for protocols 101, 221 and 223, the template is encoded into
				// payloadChunks, using keyText or the config encoding, and its string slot is
				// freed. The variables are then found as byte offsets. The chunk array is
				// allocated lazily to the length of labels.
				if (testConfig.payloadChunks == null && testConfig.labels != null) {
					testConfig.payloadChunks = new byte[testConfig.labels.length][];
				}
				if (testConfig.labels[scanSettings.lastIndexValue] != null) {
					testConfig.payloadChunks[scanSettings.lastIndexValue] = testConfig.labels[scanSettings.lastIndexValue]
							.getBytes(scanSettings.keyText == null ? testConfig.encoding : scanSettings.keyText);

					testConfig.labels[scanSettings.lastIndexValue] = null;
				}
				int[] info = new int[3];
				String targetName = findByteVariables(
						testConfig.payloadChunks[scanSettings.lastIndexValue], info); // normal
																			// data

				if (testConfig.protocolType == 1) {
					// dirtyFlag marks a protocol 1 request whose URI has a '{' after index 0, or a
					// POST or PUT whose last found variable is something other than
					// Content-Length.
					if (scanSettings.description.indexOf("{") > 0) // URI with variable
						scanSettings.dirtyFlag = true;
					else if ((scanSettings.label.equals("POST")
							|| scanSettings.label.equals("PUT")) && targetName != null
							&& !targetName.equals("Content-Length"))
						scanSettings.dirtyFlag = true;
				}
				// If the last variable is Content-Length, the end offset of the entry just added
				// is replaced by 0. Example: "12,20,88,104,#" becomes "12,20,88,0#". The real
				// length is then filled in as the bytes after the header end. Example: 300 bytes
				// with the body starting at 200 gives "100". Equal first and last ends mean
				// Content-Length was the only variable, so targetName is cleared.
				if (testConfig.protocolType == 1 && !scanSettings.isFile && targetName != null
						&& targetName.equals("Content-Length")) {

					int index = varLocations.lastIndexOf(",");
					int idx = varLocations.lastIndexOf(",", index - 1);
					varLocations.replace(idx, varLocations.length(), ",0#");
					// 请求体起始位置
					int bodyBegin = NetUtil.indexOfBytes(testConfig.payloadChunks[scanSettings.lastIndexValue],
							0, testConfig.payloadChunks[scanSettings.lastIndexValue].length,
							HttpPatterns.HEADER_END_BYTES, 0, HttpPatterns.HEADER_END_BYTES.length, 10) + 4;

					String newData = reqSinddle.replace("{Content-Length}", String.valueOf(
							testConfig.payloadChunks[scanSettings.lastIndexValue].length - bodyBegin));
					testConfig.payloadChunks[scanSettings.lastIndexValue] = newData.getBytes(
							scanSettings.keyText == null ? testConfig.encoding : scanSettings.keyText);

					if (info[0] == info[1])
						targetName = null;
				}
			} else {
				int type[] = new int[3];
				// Protocols 101, 221 and 223 keep a string template and are scanned by character
				// offset. The Content-Length rewrite works as above, with the header end searched
				// from the end of the last variable.
				String targetName = findStringVariables(reqSinddle, type);

				if (testConfig.protocolType < 4 && !scanSettings.isFile && targetName != null
						&& targetName.equals("Content-Length")) {

					int index = varLocations.lastIndexOf(",");
					int idx = varLocations.lastIndexOf(",", index - 1);
					varLocations.replace(idx, varLocations.length(), ",0#");

					int bodyBegin = reqSinddle.indexOf("\r\n\r\n", type[1]) + 4;
					int contentLength = reqSinddle.length() - bodyBegin;
					testConfig.labels[scanSettings.lastIndexValue] = reqSinddle.replace(
							"{Content-Length}", String.valueOf(contentLength));

					if (type[0] == type[1])
						targetName = null;
				}

				// A template with no variable left is stored as ISO-8859-1 bytes, except for
				// protocol 101; the protocol tests decide which of the others qualify.
				if (targetName == null && testConfig.protocolType != 101
						&& (testConfig.protocolType < 220
								|| testConfig.protocolType == 223 && scanSettings.displayFlag
								|| testConfig.protocolType > 220 && !testConfig.rawPayload)) {
					if (testConfig.payloadChunks == null && testConfig.labels != null) {
						testConfig.payloadChunks = new byte[testConfig.labels.length][];
					}
					if (testConfig.labels[scanSettings.lastIndexValue] != null) {
						testConfig.payloadChunks[scanSettings.lastIndexValue] = testConfig.labels[scanSettings.lastIndexValue]
								.getBytes("ISO-8859-1");
						testConfig.labels[scanSettings.lastIndexValue] = null;
					}
				}
			}

		} catch (Exception e) {
			// Any failure while building this template is logged and the step keeps whatever state
			// it had reached.
			PetLogger.logErrorWithException(getSourceTag(), "public void meth498():" + e.getMessage(), e);
		}
	}

	/**
	 * 
	 * @param scanSettings
	 */
	public void linkDependencies(ScanSettings scanSettings) {

		// title holds ';'-separated "tag:id" pairs, for example "sid:0;tok:1". Id "0" registers
		// this step as the producer for the tag, and a later registration under the same tag
		// replaces it. Id "1" links the pending producer's parent to this step and copies its
		// template index, or sets maxRepeat to 0 when nothing is pending. Any other id sets
		// subtitle. A pair without ':' throws and is caught by appendRequest.
		StringTokenizer token = new StringTokenizer(scanSettings.title, ";");
		scanSettings.title = null;

		while (token.hasMoreElements()) {
			StringTokenizer st = new StringTokenizer(token.nextToken(), ":");
			String tag = st.nextToken();
			String id = st.nextToken();
			if (id.equals("0")) {
				pendingByName.put(tag, scanSettings);

			} else if (id.equals("1")) {

				ScanSettings temp = pendingByName.get(tag);
				if (temp != null) {
					temp.parent = scanSettings;
					scanSettings.tagIndex = temp.lastIndexValue;
					pendingByName.remove(tag);
				} else
					scanSettings.maxRepeat = 0;
				scanSettings.title = tag;

			} else {

				scanSettings.subtitle = tag;
			}
		}

	}

	/**
	 * 查找字符替代
	 * 
	 * @param reqSinddle
	 * @param offset
	 * @return
	 */
	public String findStringVariables(String reqSinddle, int[] offset) {

		// Each '}' is paired with the last '{' before it, so the innermost name is taken. Names
		// must be non-empty, at most 32 characters unless they end in "Cookie", and not matched by
		// p. Example: "GET /{id}?t={ts}" appends "5,8,12,15,#", sets offset to {8, 15, 2} and
		// returns "ts".
		int count = 0;
		int index1 = reqSinddle.indexOf("{");
		int index2 = reqSinddle.indexOf("}", index1);
		if (index1 < 0 || index2 < 0 || index2 < index1) {

			// Without any brace pair the entry is "null#", which keeps the entries aligned one per
			// template.
			varLocations.append("null#");
			return null;
		}
		String found = null;
		String name = null;
		Pattern p = Pattern.compile("", Pattern.CASE_INSENSITIVE);
		while (index1 >= 0 && index2 > index1) {

			int idx = reqSinddle.lastIndexOf("{", index2);
			if (idx != index1)
				index1 = idx;

			name = reqSinddle.substring(index1 + 1, index2);
			Matcher m = p.matcher(name);
			if (name.length() > 0 && (name.length() <= 32 || name.endsWith("Cookie")) && !m.find()) {

				count += 2;
				varLocations.append(index1).append(",").append(index2).append(",");

				// offset[0] uses 0 as "unset", so callers pass a fresh zeroed array. offset[1]
				// ends as the end of the last accepted variable, and offset[2] counts them.
				if (offset[0] == 0)
					offset[0] = index2;
				offset[1] = index2;
				offset[2]++;
				found = name;
			}
			// The search resumes after the '{' actually used, so nested or rejected braces are
			// stepped over one by one.
			index1 = reqSinddle.indexOf("{", index1 + 1);
			index2 = reqSinddle.indexOf("}", index1);
		}

		// If nothing was accepted for this template, the buffer is still empty or ends with the
		// previous '#', so "null" is written instead of offsets.
		if (varLocations.length() == 0 || varLocations.charAt(varLocations.length() - 1) == '#')
			varLocations.append("null");

		varLocations.append("#");

		if (count > maxVarCount)
			maxVarCount = count;

		return found;
	}

	public String findByteVariables(byte[] reqPacket, int[] offset) throws Exception {

		byte[] leftPiece = "{".getBytes(), rightPiece = "}".getBytes();
		int count = 0;
		// Same scan as findStringVariables, but over bytes, so the recorded offsets are byte
		// positions in the encoded template.
		int index1 = NetUtil.indexOfBytes(reqPacket, 0, reqPacket.length, leftPiece, 0, leftPiece.length, 0);
		int index2 = NetUtil.indexOfBytes(reqPacket, 0, reqPacket.length, rightPiece, 0, rightPiece.length, index1);
		if (index1 < 0 || index2 < 0 || index2 < index1) {

			varLocations.append("null#");
			return null;
		}
		String xx = null;
		String name = null;
		Pattern p = Pattern.compile("", Pattern.CASE_INSENSITIVE);
		while (index1 >= 0 && index2 > index1) {

			int idx = NetUtil.lastIndexOfBytes(reqPacket, 0, reqPacket.length, leftPiece, 0, leftPiece.length, index2);
			if (idx != index1)
				index1 = idx;

			// Decoding as ISO-8859-1 maps each byte to one char, so the name length equals its
			// byte length.
			name = new String(reqPacket, index1 + 1, index2 - index1 - 1, "iso-8859-1");
			Matcher m = p.matcher(name);
			if (name.length() > 0 && (name.length() <= 32 || name.endsWith("Cookie")) && !m.find()) {
				// 变量名只允许可打印ASCII字符
				boolean legal = true;
				// Names are also rejected when any character lies outside printable ASCII, 32 to
				// 126.
				for (int i = 0; i < name.length(); i++) {
					if (name.charAt(i) > '~' || name.charAt(i) < 32) {

						legal = false;
						break;
					}
				}
				if (legal) {
					count += 2;
					varLocations.append(index1).append(",").append(index2).append(",");

					if (offset[0] == 0) {
						offset[0] = index2;
					}
					offset[1] = index2;
					offset[2]++;
					xx = name;
				}
			}
			index1 = NetUtil.indexOfBytes(reqPacket, 0, reqPacket.length, leftPiece, 0, leftPiece.length, index1 + 1);
			index2 = NetUtil.indexOfBytes(reqPacket, 0, reqPacket.length, rightPiece, 0, rightPiece.length, index1);
		}

		if (varLocations.length() == 0 || varLocations.charAt(varLocations.length() - 1) == '#')
			varLocations.append("null");

		varLocations.append("#");

		if (count > maxVarCount) {
			maxVarCount = count;
		}
		return xx;
	}

	/**
	 * 转换为multipart文件上传格式
	 * 
	 * @param str
	 * @param s
	 * @param scanSettings
	 */
	public void convertToMultipart(String str, StringBuilder s, ScanSettings scanSettings) {

		try {
			// Any Content-Type becomes multipart with a "{boundary}" placeholder. Without one, the
			// header goes before the last Content-Length, just ahead of its preceding CRLF.
			// Without either, it is placed before the final four characters, together with a
			// Content-Length.
			int type = s.indexOf("Content-Type");
			if (type > 0) {
				s.delete(type, s.indexOf("\r\n", type));

				s.insert(type,
						"Content-Type: multipart/form-data; boundary=---------------------------{boundary}");

			} else {
				type = s.lastIndexOf("Content-Length");
				if (type > 0) {
					s.insert(type - 2,
							"\r\nContent-Type: multipart/form-data; boundary=---------------------------{boundary}");

				} else {
					s.insert(s.length() - 4,
							"\r\nContent-Type: multipart/form-data; boundary=---------------------------{boundary}\r\nContent-Length: 0");
				}
			}
			// Content-Length becomes the "{Content-Length}" placeholder, which the variable scan
			// later records. The step is flagged isFile, so appendRequest leaves this value
			// unfilled.
			type = s.lastIndexOf("Content-Length:");
			if (type > 0) {

				s.replace(type, s.indexOf("\r\n", type), "Content-Length: {Content-Length}");

			} else {

				s.insert(s.length() - 4, "\r\nContent-Length: {Content-Length}");
			}
			// Each "file:" line of the body, in any case, becomes one UploadPart, with
			// ';'-separated options after the file name. Lines without that prefix are ignored.
			scanSettings.userAgent = new ArrayList<UploadPart>();
			String token;
			StringTokenizer stk = new StringTokenizer(str, "\r\n");
			while (stk.hasMoreElements()) {

				token = stk.nextToken();
				if (!token.toLowerCase().startsWith("file:"))
					continue;

				UploadPart fileData = new UploadPart();
				token = token.substring(5).trim();
				// A leading ';' means no file name, so an empty quoted name is put first; the
				// quotes are then stripped to an empty fileName.
				if (token.startsWith(";"))
					token = "\"\"" + token;
				StringTokenizer st = new StringTokenizer(token, ";");
				fileData.fileName = st.nextToken();
				if (fileData.fileName.startsWith("\"")) {
					fileData.fileName = fileData.fileName.substring(1, fileData.fileName.length() - 1);
				}
				// A {kind} inside the file name is taken out as kind and its braces are removed.
				// Example: "data{id}.bin" gives kind "id" and fileName "dataid.bin".
				type = fileData.fileName.indexOf("{");
				if (type >= 0) {
					int index2 = fileData.fileName.indexOf("}", type);
					if (index2 > 0) {
						fileData.kind = fileData.fileName.substring(type + 1, index2);
						fileData.fileName = fileData.fileName.substring(0, type) + fileData.kind
								+ fileData.fileName.substring(index2 + 1);
					}
				}
				while (st.hasMoreElements()) {
					token = st.nextToken();
					if (token.toLowerCase().startsWith("name=")) {
						fileData.formName = token.substring(5).trim();
						// An empty name= falls back to "file". value= is kept untrimmed and makes
						// the part a plain form field.
						if (fileData.formName.length() == 0)
							fileData.formName = "file";
					} else if (token.toLowerCase().startsWith("contenttype=")) {
						fileData.contentType = token.substring(12).trim();
					} else if (token.toLowerCase().startsWith("value=")) {
						fileData.source = token.substring(6);
					} else if (token.toLowerCase().startsWith("cache=1")) {
						// cache=1 loads the file now, unless a kind was found. A missing file is
						// reported and replaced by an empty name and empty data.
						if (fileData.kind == null) {
							File file = new File(fileData.fileName);
							if (fileData.fileName.length() > 0 && !file.exists()) {
								PetLogger.sendFrame(0, null,
										"can' find file [".getBytes(), fileData.fileName.getBytes(),
										"]".getBytes());
								fileData.fileName = "";
								fileData.data = new byte[0];
							} else
								fileData.data = NetUtil.getDataFromFile(fileData.fileName, 0);
						}
					} else if (token.toLowerCase().startsWith("diff=1")) {
						if (fileData.kind == null) {
							// diff=1 sets size to the position of the first '.' in the name, or
							// the full name length when there is none.
							fileData.size = fileData.fileName.indexOf(".");
							if (fileData.size < 0)
								fileData.size = fileData.fileName.length();
						}
					}
				}
				fileData.guessContentType();

				// Each part starts with the dashes that are followed by the boundary. A form
				// field's body is complete. A file part is split around the spot in the
				// Content-Disposition header where the file name belongs: bodyBytes ends at
				// filename=" and prefixBytes resumes with the closing quote.
				fileData.headerBytes = "-----------------------------".getBytes();
				if (fileData.source != null) {

					fileData.bodyBytes = ("\r\nContent-Disposition: form-data; name=\"" + fileData.formName
							+ "\"\r\n\r\n" + fileData.source).getBytes();

				} else {

					fileData.bodyBytes = ("\r\nContent-Disposition: form-data; name=\"" + fileData.formName
							+ "\"; filename=\"").getBytes();
					fileData.prefixBytes = ("\"\r\nContent-Type: " + fileData.contentType + "\r\n\r\n").getBytes();
				}
				scanSettings.userAgent.add(fileData);
			}

		} catch (Exception e) {
			PetLogger.logErrorWithException(getSourceTag(), "public void meth499():" + e.getMessage(), e);
		}
	}

	/**
	 * 添加邻近请求
	 * 
	 * @param groupIndex
	 * @param start
	 * @param end
	 */
	public void addTimeRange(int groupIndex, long start, long end) {

		// Does nothing unless buildTemplate created groups.
		if (groups == null)
			return;

		TimeGroup timeGroup = findGroup(groupIndex);

		if (timeGroup == null) {
			timeGroup = new TimeGroup();
			timeGroup.key = String.valueOf(groupIndex);
			groups.add(timeGroup);
		}

		// minTime uses 0 as "unset", so zero start times never count. An end before its start is
		// clamped to the start. Example: (100,180) then (150,140) gives minTime 100 and maxTime
		// 180.
		if (start > 0) {
			if (timeGroup.minTime == 0)
				timeGroup.minTime = start;
			else if (timeGroup.minTime > start)
				timeGroup.minTime = start;
		}
		if (end < start)
			end = start;
		if (timeGroup.maxTime < end)
			timeGroup.maxTime = end;
	}

	/**
	 * 查找邻近请求
	 * 
	 * @param groupIndex
	 * @return
	 */
	public TimeGroup findGroup(int groupIndex) {

		TimeGroup timeGroup = null;
		// Keys are plain group numbers until mergeGroups turns them into comma lists; addTimeRange
		// only calls this before merging. Group 0 short-cuts to the first entry.
		if (groupIndex == 0 && groups.size() > 0 && groups.get(0).key.equals("0")) {
			timeGroup = groups.get(0);
		} else {

			int size = groups.size();
			for (int i = 0; i < size; i++) {
				TimeGroup ins = groups.get(i);
				if (ins.key.equals(String.valueOf(groupIndex))) {
					timeGroup = ins;
					break;
				}
			}
		}
		return timeGroup;
	}

	/**
	 * 合并时间上不重叠的组
	 */
	public void mergeGroups() {

		// Greedy chaining: a later group that starts no earlier than the current group ends is
		// folded in, extending maxTime and the key. Example: 1 [0,100], 2 [50,200], 3 [120,300]
		// gives ",1,3," and ",2,". Overlapping groups stay apart to run in parallel.
		for (int i = 0; i < groups.size(); i++) {
			TimeGroup temp = groups.get(i);

			for (int j = i + 1; j < groups.size(); j++) {

				TimeGroup ins = groups.get(j);
				if (ins.minTime >= temp.maxTime) {

					temp.maxTime = ins.maxTime;
					temp.key = (temp.key.startsWith(",") ? "" : ",") + temp.key + (temp.key.endsWith(",") ? "" : ",")
							+ ins.key + ",";
					groups.remove(j);
					j--;
				}
			}
		}
		// Every key is wrapped in commas so lookups can match ",n," without hitting partial
		// numbers.
		for (int i = 0; i < groups.size(); i++) {
			TimeGroup g = groups.get(i);
			if (!g.key.startsWith(","))
				g.key = "," + g.key;
			if (!g.key.endsWith(","))
				g.key = g.key + ",";
		}

	}

	/**
	 * 按时间组拆分请求记录，模拟浏览器并发
	 * 
	 * @param scanSettings
	 * @param testConfig
	 * @return
	 */
	public ScanSettings[][] splitIntoBrowserLists(ScanSettings[] scanSettings, TestConfig testConfig) {

		// One list per merged group. A request goes to the list whose key holds its groupIndex,
		// and the following records join that list through targetsList. List 0 also takes the
		// sizeCode 12, 13 and 19 records, and 14 and 15 records go to every list.
		int groupSize = groups.size();
		int startIndex = 0;
		ConnectionRegistry.groupCount = groupSize;
		ArrayList<ScanSettings>[] recordGroups = new ArrayList[groupSize];
		for (int i = 0; i < groupSize; i++) {
			recordGroups[i] = new ArrayList<ScanSettings>();
		}
		ArrayList<ScanSettings> targetsList = recordGroups[0];
		int mergeType = 0;
		boolean included = false;
		String curKey = null;

		for (int i = 0; i < scanSettings.length; i++) {

			ScanSettings currentSettings = scanSettings[i];

			// adjustDelay rewrites the start time of every step before it is placed.
			adjustDelay(currentSettings, testConfig);

			if (currentSettings.sizeCode == 10) {
				startIndex = currentSettings.firstIndex;
				for (int j = 0; j < groupSize; j++) {

					TimeGroup timeGroup = groups.get(j);
					if (timeGroup.key.indexOf("," + currentSettings.groupIndex + ",") >= 0) {

						insertMarker(testConfig, recordGroups[j], currentSettings.groupIndex);

						if (currentSettings.isMain) {
							// A main request after a non-main one, once any request has been
							// placed, adds a shared boundary to all lists, unless list 0 already
							// ends with a sizeCode 15 record.
							if (mergeType == 0 && included && (recordGroups[0].size() == 0
									|| recordGroups[0].get(recordGroups[0].size() - 1).sizeCode != 15)) {
								addBoundaryMarker(groupSize, recordGroups, false, startIndex);
							}
							mergeType = 1;
							curKey = timeGroup.key;
						} else {
							mergeType = 0;
						}

						targetsList = recordGroups[j];
						targetsList.add(currentSettings);
						break;
					}
				}
				included = true;
			} else {
				if (currentSettings.sizeCode == 14 || currentSettings.sizeCode == 15
						|| currentSettings.sizeCode == 12) {

					startIndex = currentSettings.firstIndex;
					// A sizeCode 15 record gets a boundary before it and a sizeCode 14 record a
					// boundary appended after it, so each segment they delimit starts and ends in
					// step across all lists.
					if (currentSettings.sizeCode == 15)
						addBoundaryMarker(groupSize, recordGroups, false, startIndex);

					if (currentSettings.sizeCode != 12)
						addToAllLists(groupSize, recordGroups, currentSettings);
					else
						recordGroups[0].add(currentSettings);

					if (currentSettings.sizeCode == 14) {
						addBoundaryMarker(groupSize, recordGroups, true, startIndex);

					}
				} else if (currentSettings.sizeCode == 13 && !testConfig.collectStats && testConfig.offset == 1) {
					if (recordGroups[0].get(recordGroups[0].size() - 1).sizeCode == 11) {
						addBoundaryMarker(groupSize, recordGroups, false, startIndex);
					}
					recordGroups[0].add(currentSettings);

					if (i + 1 < scanSettings.length) {

						if (!scanSettings[i + 1].isMain && scanSettings[i + 1].sizeCode == 10)
							addBoundaryMarker(groupSize, recordGroups, false, startIndex);
					}

				} else if (currentSettings.sizeCode == 19) {

					recordGroups[0].add(currentSettings);
					addBoundaryMarker(groupSize, recordGroups, true, startIndex);

				} else {

					targetsList.add(currentSettings);
				}

				// While inside a main sequence, a boundary is added when the next record is a
				// request that is non-main or outside the main group's key.
				int i1 = i + 1;
				if (mergeType != 0 && i1 < scanSettings.length) {
					ScanSettings temp = scanSettings[i1];
					if (temp.sizeCode == 10) {

						if (!temp.isMain || curKey.indexOf("," + temp.groupIndex + ",") < 0) {

							addBoundaryMarker(groupSize, recordGroups, false, startIndex);
						}
					}
				}
			}
		}

		// The lists are copied into arrays, and each entry is logged when info logging is on.
		ScanSettings[][] scanSettingsGroup = new ScanSettings[groupSize][];

		for (int i = 0; i < groupSize; i++) {

			int tempSize = recordGroups[i].size();
			scanSettingsGroup[i] = new ScanSettings[tempSize];
			if (PetLogger.logger.isInfoEnabled())
				PetLogger.logger.info("simmulate brower ----------- size=" + i);
			for (int j = 0; j < tempSize; j++) {

				scanSettingsGroup[i][j] = recordGroups[i].get(j);
				if (PetLogger.logger.isInfoEnabled())
					PetLogger.logger.info("    isMain=" + scanSettingsGroup[i][j].isMain + " type="
							+ scanSettingsGroup[i][j].sizeCode + " "
							+ (scanSettingsGroup[i][j].sizeCode == 10 ? scanSettingsGroup[i][j].description : ""));
			}
		}
		return scanSettingsGroup;
	}

	/**
	 * progress time
	 * 
	 * @param currentSettings
	 * @param testConfig
	 */
	public void adjustDelay(ScanSettings currentSettings, TestConfig testConfig) {

		// In offset mode 2 request start times are rebased on the first positive start time, minus
		// 36 more. Example: firstTime 5000 and start 7000 give 1964. Results over ten minutes are
		// announced. sizeCode 13 records lose their scaleX in this mode.
		if (testConfig.offset == 2 && currentSettings.sizeCode == 10) {

			if (firstTime < 0 && currentSettings.startTime > 0) {
				firstTime = currentSettings.startTime;
			}
			if (firstTime > 0) {
				currentSettings.startTime = currentSettings.startTime - firstTime - 10 - 16 - 10;
				if (currentSettings.startTime > 10 * 60 * 1000)
					PetLogger.sendFrameSimple(0, null,
							(currentSettings.description + " will be send after " + currentSettings.startTime + "")
									.getBytes());
			}

		} else if (testConfig.offset == 2 && currentSettings.sizeCode == 13) {

			currentSettings.scaleX = 0.0f;
		}

	}

	/**
	 * 在每个邻近组添加一个标识
	 * 
	 * @param testConfig
	 * @param targetsList
	 * @param bigIconIndex
	 */
	public void insertMarker(TestConfig testConfig, ArrayList<ScanSettings> targetsList, int bigIconIndex) {

		// The incoming request has not been added yet; the scan skips the list's final entry and
		// checks only the most recent request before it. If that request's group differs, a
		// sizeCode 89 record goes after the last response, or at the front when there is none.
		// noMarkers turns this off.
		if (testConfig.noMarkers)
			return;

		int last = targetsList.size() - 2;
		for (int j = last; j >= 0; j--) {

			ScanSettings pp = targetsList.get(j);
			if (pp.sizeCode != 10)
				continue;
			if (pp.groupIndex != bigIconIndex) {
				ScanSettings addOn = new ScanSettings();
				addOn.sizeCode = 89;
				// 插入到最后一个响应记录之后
				int offset = last + 1;
				pp = targetsList.get(offset);
				while (pp.sizeCode != 11 && --offset >= 0)
					pp = targetsList.get(offset);
				targetsList.add(offset + 1, addOn);
			}
			break;
		}
	}

	/**
	 * 添加不同的边界模块
	 * 
	 * @param size
	 * @param targetsList
	 * @param b
	 * @param startIndex
	 */
	public void addBoundaryMarker(int size, ArrayList<ScanSettings>[] targetsList, boolean b, int startIndex) {
		// One ScanSettings instance is shared by every list, so a change to it shows in all of
		// them. With b false it goes before any trailing run of sizeCode 14 records, for example
		// before both 14s of [..., 11, 14, 14]. Otherwise, or in an empty list, it is appended.
		ScanSettings temp = new ScanSettings();
		temp.sizeCode = 88;
		temp.firstIndex = startIndex;
		for (int j = 0; j < size; j++) {

			if (targetsList[j].size() > 0 && !b) {
				// 插入到末尾连续的14类型记录之前
				int offset = targetsList[j].size() - 1;
				ScanSettings pp = targetsList[j].get(offset);
				while (pp.sizeCode == 14 && --offset >= 0)
					pp = targetsList[j].get(offset);
				targetsList[j].add(offset + 1, temp);

			} else {
				targetsList[j].add(temp);
			}
		}
	}

	/**
	 * 添加到所有组
	 * 
	 * @param size2
	 * @param targetsList
	 * @param scanSettings
	 */
	public void addToAllLists(int size2, ArrayList<ScanSettings>[] targetsList, ScanSettings scanSettings) {
		// The same object is added to every list, not a copy.
		for (int j = 0; j < size2; j++) {

			targetsList[j].add(scanSettings);
		}
	}

	/**
	 * 计算不同的Icon理论上的用时
	 * 
	 * @param testConfig
	 */
	public void computeTimings(TestConfig testConfig) {

		if (testConfig.protocolType != 1 || testConfig.failFast)
			return;

		// The main path "00" is timed by accumulateDelay when offset is 0, by recordPathDelay when
		// it is 1 and by recordSpanDelay when it is 2. Only the first of these can leave collected
		// false.
		boolean collected = false;
		if (testConfig.offset == 0)
			collected = accumulateDelay(testConfig, collected, "00");
		else if (testConfig.offset == 1) {
			collected = true;
			recordPathDelay(testConfig, "00");
		} else if (testConfig.offset == 2) {
			collected = true;
			recordSpanDelay(testConfig, "00");
		}
		if (testConfig.debug) {

			// In debug mode every pending path is timed too, with recordLoopDelay when offset is
			// not 0 or 1. Each path with a base time gets eight buckets whose third column holds
			// the thresholds base, +500, +1000, +1500, +2000, +3000 and +5000; the last row stays
			// 0.
			for (Map.Entry entry : ConnectionRegistry.pendingPaths.entrySet()) {

				if (testConfig.offset == 0)
					collected = accumulateDelay(testConfig, collected, (String) entry.getKey());
				else if (testConfig.offset == 1) {
					collected = true;
					recordPathDelay(testConfig, (String) entry.getKey());
				} else {
					collected = true;
					recordLoopDelay(testConfig, (String) entry.getKey());
				}
				Integer base = ConnectionRegistry.baseTimes.get(entry.getKey());
				if (base == null)
					continue;
				long[][] rr = new long[8][3];
				((HashMap) PerfStats.bucketsByKey).put(entry.getKey(), rr);
				rr[0][2] = base;
				rr[1][2] = base + 500;
				rr[2][2] = base + 1000;
				rr[3][2] = base + 1500;
				rr[4][2] = base + 2000;
				rr[5][2] = base + 3000;
				rr[6][2] = base + 5000;
			}
		}
		// If no grouped request was found, all timing tables are cleared and timing is switched
		// off.
		if (!collected) {

			ConnectionRegistry.baseTimes.clear();
			PerfStats.bucketsByKey.clear();
			ConnectionRegistry.timingsActive = false;
		}

	}

	/**
	 * 累加执行时长
	 * 
	 * @param testConfig
	 * @param collected
	 * @param pathKey
	 * @return
	 */
	public boolean accumulateDelay(TestConfig testConfig, boolean collected, String pathKey) {

		// Starts from 100. A named path only counts steps from its sizeCode 14 record to the
		// sizeCode 15 record with the same iconName. A group 0 request adds 200, a grouped request
		// adds its response endTime minus its own endTime, and a sizeCode 13 record adds scaleX
		// times 1000. Example: 100 + 200 + 300 + 1500 = 2100.
		int delayMs = 100;
		boolean signal = false;
		if (pathKey.equals("00"))
			signal = true;// main path
		for (int j = 0; j < testConfig.steps.length; j++) {

			ScanSettings ds = testConfig.steps[j];
			// collected is checked before the path filter, so any grouped step scanned before the
			// break counts.
			if (!collected && ds.groupIndex > 0) {
				collected = true;
			}
			if (!signal && !pathKey.equals("00")) {
				if (ds.sizeCode != 14 || !ds.iconName.equals(pathKey)) {
					continue;
				} else {
					signal = true;
				}
			}
			if (ds.sizeCode == 15 && ds.iconName.equals(pathKey))
				break;
			if (ds.sizeCode == 10) {

				if (ds.groupIndex == 0) {
					delayMs += 200;
				} else {
					delayMs += testConfig.steps[j + 1].endTime - ds.endTime;
				}
			} else if (ds.sizeCode == 13 && !testConfig.collectStats) {
				delayMs += ds.scaleX * 1000;
			}
		}
		recordDelay(testConfig, pathKey, delayMs);
		return collected;
	}

	/**
	 * 记录延时
	 * 
	 * @param testConfig
	 * @param pathKey
	 * @param delayMs
	 */
	public void recordDelay(TestConfig testConfig, String pathKey, int delayMs) {

		// The main path stores the raw delay under the retry count and adds the previous "00"
		// total to it. Example: 2100 and then 1800 at retry 1 leave "1" = 1800 and "00" = 3900.
		// Other paths simply overwrite their entry.
		if (pathKey.equals("00")) {
			ConnectionRegistry.baseTimes.put("" + testConfig.retryCount, delayMs);
			Integer base = ConnectionRegistry.baseTimes.get("00");
			if (base != null)
				delayMs += base;// only for main path
			ConnectionRegistry.baseTimes.put(pathKey, delayMs);
		} else {
			ConnectionRegistry.baseTimes.put(pathKey, delayMs);
		}
	}

	/**
	 * 
	 * @param testConfig
	 * @param pathKey
	 */
	public void recordSpanDelay(TestConfig testConfig, String pathKey) {

		// The span runs from the first grouped request's endTime to the endTime of the record
		// after the last grouped request. The backward search starts one before the end, so
		// steps[j + 1] exists. Example: 100 + (4000 - 1000) + 2 × 200 = 3500.
		ScanSettings ds;
		long startTime = 0, endTime = 0;
		for (int j = 0; j < testConfig.steps.length; j++) {

			ds = testConfig.steps[j];
			if (ds.sizeCode == 10 && ds.groupIndex > 0) {
				startTime = ds.endTime;
				break;
			}
		}
		for (int j = testConfig.steps.length - 2; j >= 0; j--) {

			ds = testConfig.steps[j];
			if (ds.sizeCode == 10 && ds.groupIndex > 0) {
				endTime = testConfig.steps[j + 1].endTime;
				break;
			}
		}

		int delayMs = 100 + (int) (endTime - startTime);
		for (int j = 0; j < testConfig.steps.length; j++) {

			ds = testConfig.steps[j];
			if (ds.groupIndex == 0 && ds.sizeCode == 10) {
				delayMs += 200;
			}
		}

		recordDelay(testConfig, pathKey, delayMs);
	}

	/**
	 * 记录处理
	 * 
	 * @param testConfig
	 * @param pathKey
	 */
	public void recordLoopDelay(TestConfig testConfig, String pathKey) {

		// Between the path's 14 and 15 records, group 0 requests add 200 each, and grouped
		// requests define a span from the first one's endTime to the latest response endTime.
		// There is no base of 100 here. Another 14 record for the same path restarts the scan
		// position but keeps the totals.
		int jumpTo = -1;
		long startTime = 0, endTime = 0;
		long addOn = 0;
		for (int j = 0; j < testConfig.steps.length; j++) {

			if (testConfig.steps[j].sizeCode == 14 && testConfig.steps[j].iconName.equals(pathKey)) { // start
				jumpTo = j + 1;
			} else {
				if (testConfig.steps[j].sizeCode == 15 && testConfig.steps[j].iconName.equals(pathKey))
					break;
				if (jumpTo > 0 && testConfig.steps[j].sizeCode == 10) {

					if (testConfig.steps[j].groupIndex == 0) {
						addOn += 200;
					} else {
						if (startTime == 0)
							startTime = testConfig.steps[j].endTime;
						if (endTime < testConfig.steps[j + 1].endTime)
							endTime = testConfig.steps[j + 1].endTime;
					}
				}
			}
		}

		recordDelay(testConfig, pathKey, (int) (endTime - startTime + addOn));
	}

	/**
	 * 记录Icon
	 * 
	 * @param testConfig
	 * @param pathKey
	 */
	public void recordPathDelay(TestConfig testConfig, String pathKey) {

		// One cursor per parallel list. For a named path, list 0 starts after the path's sizeCode
		// 14 record, and each other list starts after as many 88 boundaries as preceded that
		// record in list 0. A path missing from list 0 records nothing.
		int delayMs = 100;
		boolean group = false;
		int[] index = new int[testConfig.stepGroups.length];
		if (!pathKey.equals("00")) {
			int mainGroups = 0;
			for (int j = 0; j < testConfig.stepGroups[0].length; j++) {
				ScanSettings scanSettings = testConfig.stepGroups[0][j];
				if (scanSettings.sizeCode == 14 && scanSettings.iconName.equals(pathKey)) { // start

					index[0] = j + 1;
					break;

				} else if (scanSettings.sizeCode == 88) {
					mainGroups++;
				}
			}

			if (index[0] == 0)
				return;

			if (mainGroups > 0) {
				for (int j = 1; j < index.length; j++) {

					int count = 0;
					for (int k = 0; k < testConfig.stepGroups[j].length; k++) {
						if (testConfig.stepGroups[j][k].sizeCode == 88) {
							if (++count == mainGroups) {

								index[j] = k + 1;
								break;
							}
						}
					}
				}
			}
		}

		// Each round moves every list up to its next 88 boundary, summing request durations and
		// think time, and adds the largest sum, since parallel lists finish with the slowest one.
		// Example: 500 and 800 add 800. The rounds end at the path's sizeCode 15 in list 0, or
		// when nothing is left.
		while (!group) {
			long max = 0;
			for (int j = 0; j < index.length; j++) {
				long sum = 0;
				while (index[j] < testConfig.stepGroups[j].length) {
					int indexInAll = index[j];
					if (testConfig.stepGroups[j][indexInAll].sizeCode == 88) {
						index[j] = indexInAll + 1;
						break;
					}
					if (testConfig.stepGroups[j][indexInAll].sizeCode == 10) {
						if (testConfig.stepGroups[j][indexInAll].groupIndex == 0) {
							sum += 200;
						} else {
							sum += testConfig.stepGroups[j][indexInAll + 1].endTime
									- testConfig.stepGroups[j][indexInAll].endTime;
						}
					} else if (testConfig.stepGroups[j][indexInAll].sizeCode == 13 && !testConfig.collectStats) {

						sum += testConfig.stepGroups[j][indexInAll].scaleX * 1000;
					} else {
						if (j == 0 && testConfig.stepGroups[j][indexInAll].sizeCode == 15
								&& pathKey.equals(testConfig.stepGroups[j][indexInAll].iconName)) {

							group = true;
							break;
						}
					}
					index[j]++;
				}
				if (sum > max)
					max = sum;
			}
			if (max == 0 && index[0] >= testConfig.stepGroups[0].length)
				break;

			delayMs += max;
		}
		recordDelay(testConfig, pathKey, delayMs);
	}

	/**
	 * get tag
	 * 
	 * @return
	 */
	public String getSourceTag() {
		// Supplies the source tag passed to PetLogger by the methods here.
		return "";
	}
}
