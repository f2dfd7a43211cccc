package telleRa;

/**
 * Replays a raw TCP scenario (protocol 98): connects to the scenario's host and port, sends each
 * request template with its variables filled in, and checks each reply and extracts its values
 * as ScenarioRunner.processStep does.
 */
public class TcpScenarioRunner extends ScenarioRunner {
    boolean connected = false;

    @Override
    public void connect() {
        // A host that does not resolve leaves the runner unconnected; its first step then fails.
        byte[] addr = this.encodeRequest(this.scenario.hostName);
        if (addr == null) {
            return;
        }
        this.connection.write(addr, this.scenario.port);
        this.connected = this.connection.openRequest(this.scenario.steps[this.currentStep].expandedFlag);
        if (!this.connected) {
            PetLogger.sendFrameSimple(0, this.getLogTagBytes(), DebugLog.messageBytes33);
        }
    }

    @Override
    public boolean executeStep(ScanSettings step, byte[] payload) {
        ++this.successCount;
        if (!this.connected) {
            this.endLoop(step);
            return false;
        }
        try {
            if (!this.processRequestBytes(this.fillRequest(step, payload), step)) {
                return false;
            }
            PerfStats.incrementRequests();
            return true;
        } catch (Exception ex) {
            PetLogger.logErrorWithException(this.getLogTag(), "executeStep: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * The request of step: its template with the user's variables filled in.
     */
    byte[] fillRequest(ScanSettings step, byte[] payload) throws Exception {
        return NetUtil.substituteRequestBytes(this.variables, payload, step.lastIndexValue, null, this.scenario, (ChannelMessage)null, this.scenario.encoding, this.connection, null, step.firstIndex);
    }

    @Override
    public String getLogTag() {
        return "TcpScenarioRunner";
    }
}
