package telleRa;

/**
 * Replays a SIP scenario (protocol 3) as BasicScenarioRunner replays RTSP: MessageParser reads
 * the SIP header values (CSeq, Via, From, To, Call-ID, tags, Contact, Route, SDP) of each reply
 * into the variables that the later requests carry.
 */
public class SipScenarioRunner extends BasicScenarioRunner {

	@Override
	public String getLogTag() {
		return "SipScenarioRunner";
	}
}
