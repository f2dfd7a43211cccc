package telleRa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Runs one task. prepare reads tasks/<name>/task.json: its "settings" (the run's settings, and
 * the DelayPattern values under "pacing") and its "scenarios", each a TestConfig whose "steps" are
 * the recorded ScanSettings, every value under its field's name (README describes the format).
 * run starts one RequestRunner per virtual user, stops them when their loops end or the task's
 * time is up, and hands the result log to RecordParser and RecordDecoder, whose statistics go to
 * the console and to logs/<name>/statistics.txt. A task with "probe" settings watches the streams
 * they name through CaptureThread2 and PacketProcessor while it runs, one with "mediaAgents"
 * ("ip,id;ip,id" on "mediaPort") links its media steps to those agents (MediaAgentConnection).
 */
public class TaskRunner {

	String taskName;
	/**
	 * A traced run writes every step's exchange to the per-step logs (PetLogger.protocolVersion 3).
	 */
	boolean trace;
	JSONObject settings = new JSONObject();
	int users = 1;
	int durationSeconds = 0;
	boolean pacing = false;
	/** the stream probe that the task's "probe" settings ask for, or null */
	CaptureThread2 capture;
	PacketProcessor processor;

	public TaskRunner(String taskName, boolean trace) {
		this.taskName = taskName;
		this.trace = trace;
	}

	public void prepare() {
		try {
			JSONObject task = JSONObject.fromObject(new String(NetUtil.readFileBytes("tasks/" + taskName + "/task.json"), "UTF-8"));
			if (task.has("settings"))
				settings = task.getJSONObject("settings");
			new File("logs/" + taskName).mkdirs();
			LogWriter.logFileName = taskName;
			LogWriter.enabled = true;
			LogWriter.mode = 1;
			LogWriter.level = 1;
			LogWriter.outputChannel = new MessageQueue(new FileOutputStream("logs/" + taskName + "/reports"));
			if (trace)
				PetLogger.protocolVersion = 3;
			PetLogger.logEnabled = settings.optBoolean("failureLog", false);

			users = settings.optInt("users", 1);
			durationSeconds = settings.optInt("durationSeconds", 0);
			Config.loopCount = settings.optInt("loops", 1);
			Config.runMode = settings.optInt("runMode", 0);
			Config.sharedMode = settings.optBoolean("sharedMode", false);
			Config.cycleIndex = 0;
			Config.cachedRunners = new AbstractSocketSession[1][users];
			Config.cachedSenders = new AbstractSocketSession[1][users];
			Config.pooledSlots = new AbstractSocketSession[1][users];
			AppState.stopping = false;
			AppState.basePorts = new int[users];
			for (int i = 0; i < users && settings.has("localPort"); i++)
				AppState.basePorts[i] = settings.getInt("localPort") + i;
			AppState.connectRetries = settings.optInt("connectRetries", 1);
			AppState.portRetryThreshold = AppState.connectRetries;
			Timeouts.readTimeout = settings.optInt("readTimeout", 10000);
			Settings.connectTimeout = settings.optInt("connectTimeout", 5000);
			ClientSslSettings.trust(settings.has("trustCert") ? settings.getString("trustCert") : null);
			if (settings.has("dnsServer")) {
				Settings.key = InetAddress.getByName(settings.getString("dnsServer")).getAddress();
				Settings.defaultPort = settings.optInt("dnsPort", 53);
				Settings.enabled = !settings.optBoolean("dnsTcp", false);
			}
			ConnectionRegistry.activeTargets = settings.has("host") ? new String[] { settings.getString("host") } : new String[0];
			ConnectionRegistry.allowSplit = settings.optBoolean("allowSplit", false);

			JSONArray list = task.getJSONArray("scenarios");
			Config.scenarios = new TestConfig[list.size()];
			Config.requests.clear();
			ConnectionRegistry.indexByName.clear();
			for (int i = 0; i < list.size(); i++) {
				JSONObject json = list.getJSONObject(i);
				TestConfig cfg = new TestConfig();
				fill(cfg, TestConfig.class, json, "steps");
				JSONArray steps = json.getJSONArray("steps");
				cfg.steps = new ScanSettings[steps.size()];
				int requests = 0;
				for (int j = 0; j < steps.size(); j++) {
					cfg.steps[j] = new ScanSettings();
					fill(cfg.steps[j], ScanSettings.class, steps.getJSONObject(j), null);
					if (cfg.steps[j].sizeCode == 10) {
						requests++;
						Config.requests.add(cfg.steps[j].description);
					}
					// a transaction's start: the scenario keeps transaction timers, each name its slot
					if (cfg.steps[j].sizeCode == 14) {
						cfg.debug = true;
						ConnectionRegistry.indexByName.putIfAbsent(cfg.steps[j].iconName, ConnectionRegistry.indexByName.size());
					}
				}
				cfg.labels = new String[requests];
				if (settings.has("host")) {
					cfg.hostName = cfg.hostName == null ? settings.getString("host") : cfg.hostName;
					cfg.port = settings.optInt("port", cfg.port);
				}
				Config.scenarios[i] = cfg;
				TemplateCounter.requestCount = 0;
				new HttpRequestTemplater().buildTemplate(cfg, i);
			}
			PerfStats.channels = new StatsCounter[ConnectionRegistry.indexByName.size()];
			PerfStats.runTimes = new SegmentStats();
			PerfStats.connectTimes.clear();
			Arrays.setAll(PerfStats.channels, slot -> new StatsCounter());

			TickThread tick = new TickThread();
			tick.setDaemon(true);
			tick.start();

			if (settings.has("probe")) {
				// the watched streams ("address-port"), the capture device and filter, and
				// TaskSettings' fields by name
				JSONObject probe = JSONObject.fromObject(settings.getJSONObject("probe"));
				for (Object stream : (JSONArray) probe.remove("streams"))
					TaskSettings.sessions.put(String.valueOf(stream), new ProbeState2());
				capture = new CaptureThread2((String) probe.remove("device"), (String) probe.remove("filter"));
				fill(null, TaskSettings.class, probe, null);
			}
			if (settings.has("pacing")) {
				fill(null, DelayPattern.class, settings.getJSONObject("pacing"), null);
				DelayPattern.configure();
				pacing = true;
			}
		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(), "prepare " + taskName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Sets each value of json on the field of the same name; a null target sets static fields.
	 */
	static void fill(Object target, Class<?> cls, JSONObject json, String skip) throws Exception {
		for (Iterator<?> it = json.keys(); it.hasNext();) {
			String name = (String) it.next();
			if (name.equals(skip))
				continue;
			Field f = cls.getField(name);
			if (target == null && !Modifier.isStatic(f.getModifiers()))
				continue;
			Object value = json.get(name);
			Class<?> type = f.getType();
			if (type == int.class)
				f.setInt(target, json.getInt(name));
			else if (type == long.class)
				f.setLong(target, json.getLong(name));
			else if (type == float.class)
				f.setFloat(target, (float) json.getDouble(name));
			else if (type == double.class)
				f.setDouble(target, json.getDouble(name));
			else if (type == boolean.class)
				f.setBoolean(target, json.getBoolean(name));
			else if (type == String.class)
				f.set(target, json.getString(name));
			else if (type == byte[].class)
				f.set(target, json.getString(name).getBytes("ISO-8859-1"));
			else if (type == ArrayList.class) {
				ArrayList<String> items = new ArrayList<String>();
				for (Object item : (JSONArray) value)
					items.add(String.valueOf(item));
				f.set(target, items);
			} else if (type == ScanSettings.Lookup.class) {
				ScanSettings.Lookup lookup = new ScanSettings.Lookup();
				fill(lookup, ScanSettings.Lookup.class, (JSONObject) value, null);
				f.set(target, lookup);
			} else {
				throw new IllegalArgumentException(name + ": " + type.getSimpleName() + " is not read from a task");
			}
		}
	}

	public void run() {
		long startTime = System.currentTimeMillis();
		long deadline = durationSeconds > 0 ? startTime + durationSeconds * 1000L : Long.MAX_VALUE;
		Thread[] threads = new Thread[users];
		RoomIdLog.loadRoomIds();
		try {
			if (capture != null) {
				processor = new PacketProcessor(capture, capture);
				capture.processor = processor;
				processor.start();
				capture.start();
			}
			if (settings.has("mediaAgents")) {
				ConnectionRegistry.port = settings.optInt("mediaPort", ConnectionRegistry.port);
				ConnectionRegistry.agent = new MediaAgentConnection(settings.getString("mediaAgents"));
				ConnectionRegistry.agent.start();
			}
			for (int sa = 0; sa < users; sa++) {
				if (pacing && sa > 0)
					DelayPattern.applyDelay(new ReportWriter());
				Config.cycleIndex++;
				threads[sa] = new Thread(new RequestRunner(0, sa, sa, startTime), "user-" + sa);
				threads[sa].start();
			}
			for (Thread thread : threads) {
				while (thread.isAlive()) {
					thread.join(500);
					if (System.currentTimeMillis() >= deadline)
						AppState.stopping = true;
					// a user listening for its peer waits in accept until the stop closes its socket
					if (AppState.stopping)
						for (ServerSocket server : AppState.serverSockets.keySet())
							try {
								server.close();
							} catch (IOException e) {
							}
				}
			}
		} catch (InterruptedException e) {
			AppState.stopping = true;
		}
		AppState.stopping = true;
		if (ConnectionRegistry.agent != null) {
			ConnectionRegistry.agent.shutdown();
			ConnectionRegistry.agent = null;
		}
		try {
			if (capture != null) {
				capture.join(5000);
				processor.join(5000);
			}
		} catch (InterruptedException e) {
		}
		LogWriter.closeStreams();
		try {
			LogWriter.outputChannel.out.close();
		} catch (Exception e) {
		}
		report();
	}

	/**
	 * Reads the result log back: one RecordParser per scenario, then each scenario's latency
	 * series through RecordDecoder.
	 */
	public void report() {
		try {
			UserSettings context = new UserSettings();
			context.loadUserPrint(taskName);
			int n = Config.scenarios.length;
			String[] keys = new String[n];
			CyclicBarrier barrier = new CyclicBarrier(n + 1);
			for (int i = 0; i < n; i++) {
				keys[i] = Config.scenarios[i].hostName + "_" + i;
				new Thread(new RecordParser(keys[i], keys[i], taskName, barrier, context.idPosTypeCount, context.idPosType, context)).start();
			}
			barrier.await();

			StringBuilder sb = new StringBuilder();
			for (String key : keys) {
				RequestStats stats = context.cachedRetryData.get(key);
				if (stats == null) {
					sb.append(key).append(": no results\r\n");
					continue;
				}
				appendStats(sb, key, stats);
				if (context.roomResources.get(key) != null) {
					for (ResourceInfo info : context.roomResources.get(key).values()) {
						RequestStats t = info.contentType == 120 ? context.cachedRetryData.get(key + "-" + info.url) : null;
						if (t != null)
							appendStats(sb, "  transaction " + info.url, t);
					}
				}
				HashMap<Integer, ResourceInfo> index = context.roomResources.getOrDefault(key, new HashMap<Integer, ResourceInfo>());
				// the runs that took user_print's time and more, of the scenario and of its transactions
				if (context.cachedMediaInfos.get(key) != null)
					for (Map.Entry<String, SimpleTaskStatistics> slow : context.cachedMediaInfos.get(key).entrySet())
						sb.append("  slow runs ").append(slow.getKey()).append(": ").append(slow.getValue().totalNumber).append("\r\n");
				// the failures by category, and by the step they happened at
				if (context.cachedMediaTasks.get(key) != null)
					for (Map.Entry<String, TaskStatistics> failed : context.cachedMediaTasks.get(key).entrySet()) {
						sb.append("  failed ").append(category(index, failed.getKey())).append(": ").append(failed.getValue().totalNumber);
						for (Map.Entry<Integer, Integer> at : failed.getValue().urlNumber.entrySet())
							sb.append(", ").append(index.get(at.getKey()) == null ? String.valueOf(at.getKey()) : index.get(at.getKey()).url).append(" ").append(at.getValue());
						sb.append("\r\n");
					}
				if (context.cachedSendList.get(key) != null) {
					for (TaskStatistics2 step : context.cachedSendList.get(key)) {
						sb.append("  ").append(step.url).append(": requests ").append(step.totalNumber)
								.append(", successes ").append(step.successNumber).append(", failures ")
								.append(step.totalNumber - step.successNumber);
						for (Map.Entry<String, Integer> failed : step.failedNumber.entrySet())
							sb.append(", ").append(category(index, failed.getKey())).append(" ").append(failed.getValue());
						sb.append(", response time avg ")
								.append(step.totalNumber == 0 ? 0 : step.totalTime / step.totalNumber).append(" max ")
								.append(step.maxTime).append(" ms\r\n");
					}
				}
				RecordDecoder decoder = new RecordDecoder(key, key, taskName, stats.total, true, null, false, context);
				decoder.run();
				byte[] series = decoder.getCompressedBytes();
				if (series != null) {
					FileOutputStream out = new FileOutputStream("logs/" + taskName + "/" + key.replaceAll("[^\\w.-]", "_") + "_latency.gz");
					out.write(series);
					out.close();
				}
			}
			appendSegment(sb, "user run time", PerfStats.runTimes);
			for (Map.Entry<Integer, SegmentStats> connect : PerfStats.connectTimes.entrySet())
				appendSegment(sb, "connect time " + connect.getKey(), connect.getValue());
			System.out.print(sb);
			FileOutputStream out = new FileOutputStream("logs/" + taskName + "/statistics.txt");
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(), "report " + taskName + ": " + e.getMessage(), e);
		}
	}

	static void appendStats(StringBuilder sb, String name, RequestStats stats) {
		// a transaction's time is that of its successful runs
		int timed = stats.type > 1 ? stats.success : stats.total;
		sb.append(name).append(": runs ").append(stats.total).append(", successes ").append(stats.success)
				.append(", failures ").append(stats.total - stats.success).append(", requests ").append(stats.totalRequests)
				.append(", response time avg ").append(timed == 0 ? 0 : stats.totalTime / timed)
				.append(" min ").append(stats.minTime == Integer.MAX_VALUE ? 0 : stats.minTime).append(" max ").append(stats.maxTime).append(" ms\r\n");
	}

	/**
	 * A failure category: a code that the url index names (Error, Overtime, Timeout) by its name.
	 */
	static String category(HashMap<Integer, ResourceInfo> index, String code) {
		ResourceInfo info = code.matches("\\d+") ? index.get(Integer.valueOf(code)) : null;
		if (info != null && info.contentType == 100)
			return info.url;
		// a code of the protocol's events (LogWriter.fields, e.g. XMPP's login)
		if (LogWriter.fields != null)
			for (Map.Entry<String, String> event : LogWriter.fields.entrySet())
				if (event.getValue().equals(code))
					return event.getKey();
		return code;
	}

	/**
	 * The summary that SegmentStats.writeSummary writes: samples, times, failures, and the mean of
	 * the fastest and of the slowest 90%, 80% ... 50% of the samples.
	 */
	static void appendSegment(StringBuilder sb, String name, SegmentStats stats) throws Exception {
		if (stats.sampleCount == 0 && stats.errorCount == 0)
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stats.writeSummary(out, new byte[4]);
		byte[] b = out.toByteArray();
		long samples = NetUtil.readBigEndianInt(b, 36, 8);
		sb.append(name).append(": samples ").append(samples).append(", failures ").append(NetUtil.readBigEndianInt(b, 60, 4))
				.append(", avg ").append(samples == 0 ? 0 : NetUtil.readBigEndianInt(b, 44, 8) / samples).append(" min ")
				.append(NetUtil.readBigEndianInt(b, 56, 4)).append(" max ").append(NetUtil.readBigEndianInt(b, 52, 4)).append(" ms");
		for (int i = 0; i < 5; i++)
			sb.append(", ").append(90 - 10 * i).append("% ").append(NetUtil.readBigEndianInt(b, 66 + 8 * i, 4)).append("/")
					.append(NetUtil.readBigEndianInt(b, 70 + 8 * i, 4));
		sb.append(" ms\r\n");
	}

	public String getLogTag() {
		return "TaskRunner";
	}
}
