package telleRa;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replays one scenario for one virtual user. run walks the recorded steps from currentStep: a
 * request (sizeCode 10, 99 above protocol 220) goes to executeStep, a response (11, 100) to
 * handleSendStep, a think time (20) sleeps, a transaction start or end (14, 15) drives the
 * transaction timers. A step moves on to the step its lookupTable names, or the next one; a
 * failed step sets currentStep to -2, which ends the scenario with state 2. The protocol
 * runners implement the hooks.
 */
public abstract class ScenarioRunner {

	public AbstractSocketSession connection;
	public HashMap<String, String> variables;
	public TestConfig scenario;
	/** 0 go on with the next scenario, 1 the pass ended well, 2 it failed */
	public int state;
	/** the requests sent */
	public int successCount;
	/** the run stopped the scenario */
	public boolean stopped;
	public boolean finished;
	public boolean firstRun;
	public int currentStep;
	/** the record of the step being replayed */
	public EncodedRecord currentEvent;
	public Vector<EncodedRecord> records;
	public ArrayList<ProbeState> stackList;
	public CookieJar cookieStore;
	public boolean expectBody;
	public byte[] lastResponse;
	public byte[] lastSentBytes;
	public boolean debugEnabled;
	public volatile boolean rendezvousPending;
	/** the per-step log of this run, or null */
	public FileOutputStream logSink;

	public void run(boolean isFirst, CookieJar cookies, ConcurrentHashMap mediaParams, ConcurrentHashMap imsData,
			Object unused, ArrayList<ProbeState> timers, int startStep, Vector<EncodedRecord> stepTimings,
			FileOutputStream logStream) {
		this.firstRun = isFirst;
		this.cookieStore = cookies;
		this.stackList = timers;
		this.records = stepTimings;
		this.logSink = logStream;
		this.state = 0;
		this.successCount = 0;
		this.stopped = false;
		this.finished = false;
		this.currentStep = startStep;
		this.currentEvent = null;
		ScanSettings[] steps = this.scenario.steps;
		try {
			runSteps(steps);
			connect();
			while (this.currentStep >= 0 && this.currentStep < steps.length) {
				if (AppState.stopping) {
					this.stopped = true;
					break;
				}
				ScanSettings step = steps[this.currentStep];
				switch (step.sizeCode) {
				case 10:
				case 99:
				case 17:
					openEvent(step);
					int index = this.currentStep;
					byte[] payload = this.scenario.payloadChunks == null ? null : this.scenario.payloadChunks[step.lastIndexValue];
					if (step.sizeCode == 17 ? sendMedia(step) : executeStep(step, payload)) {
						if (this.currentEvent.endTime == 0)
							this.currentEvent.endTime = System.nanoTime();
						this.currentStep = nextStep(step, index);
					} else if (this.currentStep == index || this.currentStep == -2) {
						endLoop(step);
					}
					break;
				case 11:
				case 100:
					handleSendStep(step);
					if (this.currentEvent != null && this.currentEvent.lastNanos == 0)
						this.currentEvent.lastNanos = System.nanoTime();
					break;
				case 20:
					long nanos = (long) (step.scaleX * 1000000000L);
					String delay = this.variables.get("dTiMe");
					this.variables.put("dTiMe", String.valueOf((delay == null ? 0 : Long.valueOf(delay)) + nanos));
					Thread.sleep(nanos / 1000000L);
					this.currentStep = nextStep(step, this.currentStep);
					break;
				case 14:
				case 15:
					if (this.stackList != null) {
						// the transaction's start (kind 2) and end (kind 3, its times from the timer) records
						EncodedRecord mark = new EncodedRecord();
						mark.id = step.firstIndex;
						mark.kind = step.sizeCode == 14 ? 2 : 3;
						if (step.sizeCode == 14)
							ProgressTracker.startTimer(this.stackList, step.iconName, this.connection.localPort, this.connection.pathIndex, this.connection.retryCount);
						else
							ProgressTracker.stopTimer(this.stackList, step.iconName, mark);
						if (this.records != null)
							this.records.add(mark);
					}
					this.currentStep = nextStep(step, this.currentStep);
					break;
				default:
					this.currentStep = nextStep(step, this.currentStep);
				}
			}
			closeEvent();
			if (this.currentStep >= steps.length)
				this.finished = true;
		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(), "run: " + e.getMessage(), e);
			this.currentStep = -2;
		}
		finishScenario();
		reset();
	}

	/**
	 * The step's own record, started now; the record before it is closed.
	 */
	void openEvent(ScanSettings step) {
		closeEvent();
		this.currentEvent = new EncodedRecord();
		this.currentEvent.id = step.firstIndex;
		this.currentEvent.startNanos = System.nanoTime();
		if (this.records != null)
			this.records.add(this.currentEvent);
	}

	/**
	 * A request that no reply step answered ends when it was sent, or now when its send failed.
	 */
	void closeEvent() {
		if (this.currentEvent != null && this.currentEvent.lastNanos == 0)
			this.currentEvent.lastNanos = this.currentEvent.endTime > 0 ? this.currentEvent.endTime : System.nanoTime();
	}

	int nextStep(ScanSettings step, int index) {
		return step.lookupTable != null && step.lookupTable.stepSize > 0 ? step.lookupTable.stepSize : index + 1;
	}

	/**
	 * Sets up the user's variables before the scenario runs.
	 */
	public void initVariables(HashMap<String, String> variables, int addressSeed, int pathIndex, int retryCount) {
	}

	/**
	 * Sees the scenario's steps before the run connects.
	 */
	public void runSteps(ScanSettings[] steps) {
	}

	public abstract void connect();

	/**
	 * Sends a request step; false when it failed.
	 */
	public abstract boolean executeStep(ScanSettings step, byte[] payload);

	/**
	 * Checks a reply: 0 accepted, 1 nothing came, 2 an error, 3 a check failed. By default the
	 * reply must hold the step's check (styleRef), the step's rules (tagList) extract its values
	 * from its text (useStringMode) or bytes, and a step that repeats its read takes one more.
	 * Returns 1 for no response, 3 for failed verification or an engine receive, and 0 otherwise,
	 * including after an exception.
	 */
	public int processStep(ScanSettings step, byte[] response, String responseText, boolean alreadyCounted) {
		if (PetLogger.logger.isInfoEnabled()) {
			PetLogger.logInfo(this.getLogTag(), "public void meth221()");
		}

		try {
			if (response == null) {
				return 1;
			}

			if (!alreadyCounted) {
				PerfStats.incrementResponses();
			}

			if (step.styleRef != null && !this.verifyResponse(step, response, 0)) {
				return 3;
			}

			if (step.tagList != null) {
				this.logNotice();
				if (this.scenario.useStringMode) {
					MessageParser.extractFields(this.variables, new String(response, this.scenario.encoding), step.tagList, this.connection, step, this);
				} else {
					MessageParser.extractBinaryFields(this.variables, response, step.tagList, this.connection, step, this);
				}
			}

			if (step.repeatFlag && step.loopFlag && this.receiveViaEngine(step, response) > 0) {
				return 3;
			}
		} catch (Exception ex) {
			PetLogger.logErrorWithException(this.getLogTag(), "public void meth222():" + ex.getMessage(), ex);
		}

		return 0;
	}

	public abstract String getLogTag();

	/**
	 * A response step: reads the reply within the step's kind seconds and checks it.
	 */
	public void handleSendStep(ScanSettings step) {
		byte[] response = readResponse(step, step.kind);
		if (response != null && this.currentEvent != null && this.currentEvent.deadline == 0)
			this.currentEvent.deadline = System.nanoTime();
		int flag = processStep(step, response, null, false);
		if (flag > 0)
			scheduleNext(step, flag, response);
		else
			this.currentStep = nextStep(step, this.currentStep);
	}

	public byte[] readResponse(ScanSettings step, float timeoutSeconds) {
		return this.connection.receiveBytes((int) (timeoutSeconds * 1000), this.currentEvent);
	}

	/**
	 * A reply failed with flag (1 nothing came in time): the scenario ends.
	 */
	public void scheduleNext(ScanSettings step, int flag, byte[] response) {
		this.lastResponse = response;
		if (this.currentEvent != null && this.currentEvent.status == 0)
			this.currentEvent.status = flag == 1 ? 2 : 1;
		this.currentStep = -2;
	}

	/**
	 * A step failed: the scenario ends at it.
	 */
	public void endLoop(ScanSettings step) {
		if (this.currentEvent != null && this.currentEvent.status == 0)
			this.currentEvent.status = 3;
		this.currentStep = -2;
	}

	/**
	 * A scenario that ended at a failed step has state 2.
	 */
	public void finishScenario() {
		if (!this.finished && this.currentStep == -2)
			this.state = 2;
	}

	public void reset() {
		disconnect();
	}

	public void disconnect() {
		if (this.connection != null)
			this.connection._disconnect();
	}

	public byte[] getLogTagBytes() {
		return this.connection == null ? null : this.connection.getLogKey();
	}

	/**
	 * The address of host: a literal as it is, a name through DnsTransport (the DNS server of
	 * Settings.key, else the system's resolver); null when it can't be resolved.
	 */
	public byte[] encodeRequest(String host) {
		if (NetUtil.isValidIpv4(host))
			return NetUtil.ipv4ToBytes(host);
		if (NetUtil.isValidIpv6(host))
			return NetUtil.ipv6ToBytes(NetUtil.expandIpv6(host));
		DnsTransport dns = new DnsTransport(host, this.connection == null ? null : this.connection.localAddress, 0);
		byte[] address = null;
		try {
			dns.run(Config.ipv6Enabled ? 28 : 1);
			address = dns.message.answerData;
		} finally {
			dns.release();
		}
		if (address == null && this.currentEvent != null)
			this.currentEvent.status = 4;
		return address;
	}

	/**
	 * Sends a request through the session; a failed send ends the scenario.
	 */
	public boolean processRequestBytes(byte[] request, ScanSettings step) {
		this.lastSentBytes = request;
		if (PetLogger.protocolVersion == 3)
			PetLogger.sendFrameSimple(3, getLogTagBytes(), request);
		if (this.connection.sendBytes(request, false))
			return true;
		endLoop(step);
		return false;
	}

	/**
	 * The step's check (styleRef) must appear in the reply from offset on.
	 */
	public boolean verifyResponse(ScanSettings step, byte[] response, int offset) {
		try {
			byte[] check = step.styleRef.getBytes(this.scenario.encoding);
			if (NetUtil.indexOfBytes(response, 0, response.length, check, 0, check.length, offset) >= 0)
				return true;
		} catch (Exception e) {
		}
		if (this.currentEvent != null && this.currentEvent.status == 0) {
			this.currentEvent.status = 1;
			// the url index names code 2000 "Error" in every protocol but HTTP (LogWriter.buildReport)
			if (this.currentEvent.code == 0 && this.scenario.protocolType > 1)
				this.currentEvent.code = 2000;
		}
		return false;
	}

	/**
	 * The reply must come within the step's limit (note, in ms); 1 when it took longer.
	 */
	public int receiveAndCheck(ScanSettings step, byte[] response) {
		if (this.currentEvent == null || step.note == null || step.note.length() == 0)
			return 0;
		try {
			long limit = Long.parseLong(step.note.trim());
			if ((System.nanoTime() - this.currentEvent.startNanos) / 1000000L > limit) {
				this.currentEvent.status = 2;
				return 1;
			}
		} catch (NumberFormatException e) {
		}
		return 0;
	}

	/**
	 * A step that repeats its read takes one more reply through the session; 1 when none came.
	 */
	public int receiveViaEngine(ScanSettings step, byte[] response) {
		byte[] more = this.connection.receiveBytes((int) (step.kind * 1000), this.currentEvent);
		return more == null ? 1 : 0;
	}

	/**
	 * A media step (sizeCode 17, timed as a request) sends its kind (lookupTable.offsetValue), the user's ids, the step's id and its
	 * label, description and text with their variables filled in to the media agent, and waits
	 * within the read timeout for the agent's answer under the user's id (rendezvousPending);
	 * false when none came.
	 */
	public boolean sendMedia(ScanSettings step) {
		if (ConnectionRegistry.agent == null)
			return false;
		int id = this.connection.retryCount;
		this.rendezvousPending = false;
		String[] text = { step.label, step.description, step.text };
		for (int i = 0; i < text.length; i++)
			text[i] = text[i] == null ? "" : NetUtil.replaceAllBraces(text[i], this.variables);
		ConnectionRegistry.agent.sendRequest(step.lookupTable.offsetValue, id, this.connection.pathIndex, step.firstIndex, text[0], text[1], text[2], "", null, this);
		for (long end = System.currentTimeMillis() + Timeouts.readTimeout; !this.rendezvousPending && !AppState.stopping && System.currentTimeMillis() < end;)
			ConnectionRegistry.sleepFor(10);
		ConnectionRegistry.connections.remove(id);
		return this.rendezvousPending;
	}

	public void logNotice() {
		if (PetLogger.protocolVersion == 3)
			PetLogger.sendFrameSimple(3, getLogTagBytes(), ("extract variables, step " + this.currentStep).getBytes());
	}

	/**
	 * Gives the current record the code that LogWriter.fields holds for the event type.
	 */
	public void setEventType(String type) {
		if (this.currentEvent == null || LogWriter.fields == null)
			return;
		String code = LogWriter.fields.get(type.toLowerCase());
		if (code != null)
			this.currentEvent.code = Integer.parseInt(code);
	}

	public void writeRecord(byte[] data, boolean withLineEnd, String charset, ScanSettings step) {
		writeRecord(data, 0, data.length, withLineEnd, step, 2, charset);
	}

	/**
	 * Writes a line of the per-step log: the kind (2 a value, 100 a failure), the step's name and
	 * the data.
	 */
	public void writeRecord(byte[] data, int offset, int length, boolean withLineEnd, ScanSettings step, int kind, String charset) {
		if (this.logSink == null)
			return;
		try {
			String name = step == null ? "" : step.lookupTable != null && step.lookupTable.ratioValue != null ? step.lookupTable.ratioValue : String.valueOf(step.firstIndex);
			synchronized (this.logSink) {
				this.logSink.write((kind + " " + name + ": ").getBytes(charset));
				this.logSink.write(data, offset, length);
				if (withLineEnd)
					this.logSink.write(HttpPatterns.CRLF_BYTES);
			}
		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(), "writeRecord: " + e.getMessage(), e);
		}
	}
}
