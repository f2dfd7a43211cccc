package telleRa;

import java.nio.charset.StandardCharsets;

/**
 * Replays a SIP scenario (protocol 3) as BasicScenarioRunner replays RTSP: MessageParser reads
 * the SIP header values (CSeq, Via, From, To, Call-ID, tags, Contact, Route, SDP, the challenge's
 * realm and nonce) of each reply into the variables that the later requests carry. A request
 * that the templater marked as carrying an Authorization header (boldFlag) gets the digest of the
 * user's "username" and "password" for the last challenge as the variable "response", in the
 * qop=auth form when that header carries a qop. A reply whose SDP gives an MSRP path starts the call's MsrpSession,
 * and the call's BYE waits for it.
 */
public class SipScenarioRunner extends BasicScenarioRunner {

	/** the call's MSRP session until the call waited for it */
	MsrpSession msrp;

	@Override
	public boolean executeStep(ScanSettings step, byte[] payload) {
		if ("BYE".equalsIgnoreCase(step.label) && this.msrp != null) {
			awaitMsrp();
			this.currentEvent.startNanos = System.nanoTime();
		}
		String nonce = this.variables.get("nonce");
		if (step.boldFlag && nonce != null) {
			String realm = this.variables.get("realm"), user = this.variables.get("username"), password = this.variables.get("password");
			String auth = step.sourceName.substring(step.sourceName.indexOf("Authorization:")).split("\r\n")[0];
			this.variables.put("response", auth.contains("qop=")
					? MessageParser.computeDigestAuth(step.label, step.description, realm, nonce, password, user, "00000001", this.variables.get("cnonce"))
					: MessageParser.computeDigest(step.label, step.description, realm, nonce, password, user));
		}
		return super.executeStep(step, payload);
	}

	@Override
	public int processStep(ScanSettings step, byte[] response, String responseText, boolean alreadyCounted) {
		int flag = super.processStep(step, response, responseText, alreadyCounted);
		if (flag == 0 && this.msrp == null && this.lastSentBytes != null)
			startMsrp(step, new String(response, StandardCharsets.ISO_8859_1), new String(this.lastSentBytes, StandardCharsets.ISO_8859_1));
		return flag;
	}

	/**
	 * The reply's a=path (msrp://) and the sent request's make the session's To-Path and
	 * From-Path; the reply's a=file-selector gives the file's name, type and size, its m=message
	 * line the mapped port. The session reads the file under a record of its own.
	 */
	void startMsrp(ScanSettings step, String reply, String sent) {
		String peerPath = sdpValue(reply, "a=path:"), ownPath = sdpValue(sent, "a=path:");
		if (peerPath == null || ownPath == null || !peerPath.startsWith("msrp://"))
			return;
		String selector = sdpValue(reply, "a=file-selector:"), media = sdpValue(reply, "m=message ");
		String[] params = { ownPath, peerPath, selector == null ? "" : selector, selectorValue(selector, "name:"), selectorValue(selector, "type:"),
				selectorValue(selector, "size:"), media == null ? null : media.split(" ")[0] };
		EncodedRecord transfer = new EncodedRecord();
		transfer.id = step.firstIndex;
		transfer.startNanos = System.nanoTime();
		if (this.records != null)
			this.records.add(transfer);
		this.rendezvousPending = false;
		this.msrp = new MsrpSession(this.connection.retryCount, params, transfer, this, null);
		new Thread(this.msrp).start();
	}

	/** The value of the last SDP line that starts with prefix, or null. */
	static String sdpValue(String text, String prefix) {
		int at = text.lastIndexOf("\n" + prefix);
		if (at < 0)
			return null;
		int end = text.indexOf('\n', at + 1);
		return text.substring(at + 1 + prefix.length(), end < 0 ? text.length() : end).trim();
	}

	/** A file-selector attribute's value, its quotes dropped; "" when absent. */
	static String selectorValue(String selector, String name) {
		int at = selector == null ? -1 : selector.indexOf(name);
		if (at < 0)
			return "";
		String value = selector.substring(at + name.length());
		return value.startsWith("\"") ? value.substring(1, value.indexOf('"', 1)) : value.split(" ")[0];
	}

	/** Waits until the call's MSRP session is done (it sets rendezvousPending). */
	void awaitMsrp() {
		while (this.msrp != null && !this.rendezvousPending && !AppState.stopping)
			ConnectionRegistry.sleepFor(10);
		this.msrp = null;
	}

	@Override
	public void reset() {
		awaitMsrp();
		super.reset();
	}

	@Override
	public String getLogTag() {
		return "SipScenarioRunner";
	}
}
