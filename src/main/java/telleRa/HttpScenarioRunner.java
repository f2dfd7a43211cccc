package telleRa;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Replays a recorded HTTP scenario (protocol 1). A request goes, with the user's variables
 * filled in, to the address and port that its step holds, over the kept connection while that
 * is open and goes there. Its response step reads the reply to its end, keeps the cookies it
 * sets, applies the step's extraction rules (tagList) to the decoded reply, and fails on an error
 * status (400 or more) that the recording did not have, or on a failed check (styleRef).
 */
public class HttpScenarioRunner extends ScenarioRunner {

	/** the request step that the reply answers */
	ScanSettings request;

	@Override
	public void connect() {
		// each request connects, in executeStep, to the target that its step names; a scenario's
		// startTime limits the run's replies to that many bytes a second, as XmppChatHandler's
		if (this.scenario.startTime > 0) {
			this.connection.timings = new long[2];
			this.connection.timings[1] = System.nanoTime();
		}
	}

	@Override
	public boolean executeStep(ScanSettings step, byte[] payload) {
		try {
			byte[] address = step.dataBytes != null ? step.dataBytes : encodeRequest(this.scenario.hostName);
			int port = step.dataBytes != null ? step.lastIndex : this.scenario.port;
			if (address == null)
				return false;
			if (!Arrays.equals(address, this.connection.remoteAddress) || port != this.connection.remotePort)
				this.connection.write(address, port);
			else if (!this.connection.closed)
				this.connection._afterRegister();
			if (this.connection.closed && !this.connection.openRequest(step.expandedFlag)) {
				PetLogger.sendFrameSimple(0, getLogTagBytes(), DebugLog.messageBytes33);
				endLoop(step);
				return false;
			}
			if (step.boldFlag && this.cookieStore != null && this.variables.get(step.ownerName + "Cookie") == null)
				this.variables.put(step.ownerName + "Cookie", this.cookieStore.buildCookieHeader(step.ownerName, step.styleName));
			this.request = step;
			byte[] request = NetUtil.substituteRequestBytes(this.variables, payload, step.lastIndexValue, null, this.scenario,
					(ChannelMessage) null, this.scenario.encoding, this.connection, null, step.firstIndex);
			if (!processRequestBytes(request, step))
				return false;
			PerfStats.incrementRequests();
			++this.successCount;
			return true;
		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(), "executeStep: " + e.getMessage(), e);
			return false;
		}
	}

	@Override
	public byte[] readResponse(ScanSettings step, float timeoutSeconds) {
		return this.connection.receiveBytes(Timeouts.readTimeout, this.currentEvent);
	}

	@Override
	public int processStep(ScanSettings step, byte[] response, String responseText, boolean alreadyCounted) {
		if (response == null)
			return 1;
		try {
			if (!alreadyCounted)
				PerfStats.incrementResponses();
			if (PetLogger.protocolVersion == 3)
				PetLogger.sendFrameSimple(3, getLogTagBytes(), response);
			int bodyStart = HttpMessageUtil.findHeaderEndOffset(response, 0);
			String head = new String(response, 0, bodyStart, "ISO-8859-1");
			HashMap<String, String> headers = new HashMap<String, String>();
			for (String line : head.split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					String name = line.substring(0, colon).trim().toLowerCase();
					String value = line.substring(colon + 1).trim();
					headers.put(name, headers.containsKey(name) ? headers.get(name) + "\n" + value : value);
				}
			}
			// an HTTP/1.0 reply without keep-alive, or one saying close, ends the connection
			String persist = headers.get("connection");
			if (persist != null ? persist.equalsIgnoreCase("close") : head.startsWith("HTTP/1.0"))
				this.connection._disconnect();
			String status = head.length() >= 12 ? head.substring(9, 12) : "";
			PerfStats.recordPath(status, false);
			if (this.cookieStore != null)
				HttpMessageUtil.parseSetCookies(headers, this.cookieStore, this, this.variables, this.request.ownerName, this.request.styleName,
						this.connection, step);

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String coding = headers.get(HttpPatterns.TRANSFER_ENCODING_HEADER);
			if (coding != null && coding.toLowerCase().contains("chunked"))
				HttpMessageUtil.writeChunkedBody(response, bodyStart, body, 0, null);
			else
				body.write(response, bodyStart, response.length - bodyStart);
			String encoding = headers.get("content-encoding");
			byte[] decoded = encoding == null ? null
					: HttpMessageUtil.decompressBody(body, encoding.contains("gzip") ? 1 : encoding.contains("deflate") ? 3 : 0, true);
			String text = head + new String(decoded != null ? decoded : body.toByteArray(),
					HttpMessageUtil.getCharsetFromMap(headers, this.scenario.encoding, null));

			if ((status.startsWith("4") || status.startsWith("5")) && !status.equals(step.label)) {
				if (this.currentEvent != null && this.currentEvent.status == 0)
					this.currentEvent.status = 1;
				return 2;
			}
			if (step.styleRef != null && !verifyResponse(step, text.getBytes(this.scenario.encoding), 0))
				return 3;
			if (step.tagList != null && !step.tagList.isEmpty()) {
				logNotice();
				MessageParser.extractFields(this.variables, text, step.tagList, this.connection, step, this);
			}
			return receiveAndCheck(step, response) > 0 ? 3 : 0;
		} catch (Exception e) {
			PetLogger.logErrorWithException(getLogTag(), "processStep: " + e.getMessage(), e);
			return 2;
		}
	}

	@Override
	public String getLogTag() {
		return "HttpScenarioRunner";
	}
}
