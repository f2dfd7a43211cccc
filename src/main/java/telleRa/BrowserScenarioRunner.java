package telleRa;

/**
 * Replays a browser scenario (protocol 11): its request templates are built as those of a web
 * agent scenario (protocol 10) and go over the same stream session.
 */
public class BrowserScenarioRunner extends WebAgentScenarioRunner {

    @Override
    public String getLogTag() {
        return "BrowserScenarioRunner";
    }
}
