package telleRa;

/**
 * Replays a SIP scenario (protocol 3) as BasicScenarioRunner replays RTSP: MessageParser reads
 * the SIP header values (CSeq, Via, From, To, Call-ID, tags, Contact, Route, SDP, the challenge's
 * realm and nonce) of each reply into the variables that the later requests carry. A request
 * that the templater marked as carrying an Authorization header (boldFlag; reportFlag for the
 * qop=auth form) gets the digest of the user's "username" and "password" for the last challenge
 * as the variable "response".
 */
public class SipScenarioRunner extends BasicScenarioRunner {

	@Override
	public boolean executeStep(ScanSettings step, byte[] payload) {
		String nonce = this.variables.get("nonce");
		if (step.boldFlag && nonce != null) {
			String realm = this.variables.get("realm"), user = this.variables.get("username"), password = this.variables.get("password");
			this.variables.put("response", step.reportFlag
					? MessageParser.computeDigestAuth(step.label, step.description, realm, nonce, password, user, "00000001", this.variables.get("cnonce"))
					: MessageParser.computeDigest(step.label, step.description, realm, nonce, password, user));
		}
		return super.executeStep(step, payload);
	}

	@Override
	public String getLogTag() {
		return "SipScenarioRunner";
	}
}
