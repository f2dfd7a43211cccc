package telleRa;

/**
 * Replays an RTSP scenario (protocol 2): connects and sends each request template (request line,
 * headers, body) with its variables filled in as TcpScenarioRunner does, gives each request the
 * event type of its method (LogWriter.fields), and reads each reply's header values (CSeq,
 * Session, and the other rules of the step's tagList) through MessageParser.extractHeaders.
 */
public class BasicScenarioRunner extends TcpScenarioRunner {

	@Override
	public boolean executeStep(ScanSettings step, byte[] payload) {
		if (step.label != null)
			setEventType(step.label);
		return super.executeStep(step, payload);
	}

	/**
	 * Returns 1 for no reply, 3 for a failed check, and 0 otherwise.
	 */
	@Override
	public int processStep(ScanSettings step, byte[] response, String responseText, boolean alreadyCounted) {
		if (response == null)
			return 1;
		if (!alreadyCounted)
			PerfStats.incrementResponses();
		if (PetLogger.protocolVersion == 3)
			PetLogger.sendFrameSimple(3, getLogTagBytes(), response);
		if (step.styleRef != null && !verifyResponse(step, response, 0))
			return 3;
		try {
			if (step.tagList != null) {
				logNotice();
				MessageParser.extractHeaders(this.variables, new String(response, this.scenario.encoding), step.tagList,
						this.scenario.protocolType, this.connection, step, this);
			}
		} catch (Exception ex) {
			PetLogger.logErrorWithException(getLogTag(), "processStep: " + ex.getMessage(), ex);
		}
		return 0;
	}

	@Override
	public String getLogTag() {
		return "BasicScenarioRunner";
	}
}
