package telleRa;

/**
 * Replays a UDP scenario (protocols 201 and 202) as TcpScenarioRunner does, one datagram a
 * request. The templater makes no templates for UDP: a request step sends its recorded text with
 * the user's variables filled in, or, without text, the dataBlob the templater gave it.
 */
public class UdpScenarioRunner extends TcpScenarioRunner {

    @Override
    byte[] fillRequest(ScanSettings step, byte[] payload) throws Exception {
        return step.text == null ? step.dataBlob : NetUtil.replaceAllBraces(step.text, this.variables).getBytes(this.scenario.encoding);
    }

    @Override
    public String getLogTag() {
        return "UdpScenarioRunner";
    }
}
