package telleRa;

/**
 * Replays a web agent scenario (protocol 10): raw request templates over a stream session, as
 * TcpScenarioRunner does.
 */
public class WebAgentScenarioRunner extends TcpScenarioRunner {

    @Override
    public String getLogTag() {
        return "WebAgentScenarioRunner";
    }
}
