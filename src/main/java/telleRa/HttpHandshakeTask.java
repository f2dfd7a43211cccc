/*
 * Performs an HTTP upgrade handshake on a scenario connection and sends step payloads only after
 * it succeeds. connect may first prepare a channel and write a target address and port, then opens
 * the request. It sends the brace-filled loopFlag text, waits for a reply and accepts only status
 * 101. executeStep ends the loop for every step until handshakeDone is set. After that it builds
 * each request from the step's payload chunk and hands it to processRequestBytes.
 */
package telleRa;

import java.util.HashMap;

public class HttpHandshakeTask extends ScenarioRunner {
    /**
     * Only a 101 reply in connect sets this; it is never cleared in this class.
     */
    boolean handshakeDone = false;

    @Override
    public void connect() {
        // In channel mode the task is registered, and disconnect removes it again only in this
        // mode.
        if (this.scenario.useChannel) {
            ChannelTools.prepareChannel();
            ConnectionRegistry.sessions.put(this, Boolean.valueOf(true));
        }

        byte[] addr = null;
        // Without codeValue, an address is written first only when sendWindow is missing or its
        // first entry is 0; otherwise the connection is opened directly.
        if (this.connection.sendWindow == null || this.connection.sendWindow[0] == 0 || this.scenario.codeValue) {
            // With codeValue, hostName is a literal address, converted to IPv6 or IPv4 bytes
            // according to binaryMode. Otherwise a null from encodeRequest aborts connect, and
            // handshakeDone stays false.
            if (this.scenario.codeValue) {
                if (ConnectionRegistry.binaryMode) {
                    addr = NetUtil.ipv6ToBytes(NetUtil.expandIpv6(this.scenario.hostName));
                } else {
                    addr = NetUtil.ipv4ToBytes(this.scenario.hostName);
                }
            } else {
                addr = this.encodeRequest(this.scenario.hostName);
                if (addr == null) {
                    return;
                }
            }

            this.connection.write(addr, this.scenario.port);
        }

        // A false result from openRequest ends connect with handshakeDone still false.
        if (!this.connection.openRequest(this.scenario.steps[this.currentStep].expandedFlag)) {
            PetLogger.sendFrameSimple(0, this.getLogTagBytes(), DebugLog.messageBytes33);
        } else {
            // the request names the address that this connect reached
            NetUtil.setAddressVariables(this.variables, this.connection.localAddress, this.connection.localPort, this.connection.remoteAddress, this.connection.remotePort);
            // Every brace is filled from variables, which now include the connection's local and
            // remote addresses and ports.
            addr = NetUtil.replaceAllBraces(this.scenario.loopFlag, this.variables).getBytes();
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, this.getLogTagBytes(), addr);
            }

            if (!this.connection.sendBytes(addr, false)) {
                PetLogger.sendFrameSimple(0, this.getLogTagBytes(), DebugLog.messageBytes32);
            } else {
                PerfStats.incrementRequests();
                // Waits for the reply with a limit of 10000 on currentEvent; null means no reply
                // arrived.
                addr = this.connection.receiveBytes(10000, this.currentEvent);
                if (addr == null) {
                    PetLogger.sendFrameSimple(0, this.getLogTagBytes(), "http handshake failed, because can\'t receive \'101\'.".getBytes());
                } else {
                    if (PetLogger.protocolVersion == 3) {
                        PetLogger.sendFrameSimple(3, this.getLogTagBytes(), addr);
                    }

                    PerfStats.incrementResponses();
                    // The status code sits at bytes 9 to 11: "HTTP/1.1 101 Switching Protocols"
                    // gives "101".
                    String ret = new String(addr, 9, 3);
                    // Each received status code is recorded, including failures.
                    PerfStats.recordPath(ret, false);
                    if (!ret.equals("101")) {
                        PetLogger.sendFrameSimple(0, this.getLogTagBytes(), ("http handshake failed, because receive \'" + ret + "\'.").getBytes());
                    } else {
                        this.handshakeDone = true;
                    }

                }
            }
        }
    }

    @Override
    public void initVariables(HashMap<String, String> targetMap, int first, int second, int third) {
        // Adds one cookie variable per host and keeps an existing one. Host "h" with 1, 2, 3 gives
        // key "hCookie" and value "cookie123".
        if (targetMap.get(this.scenario.hostName + "Cookie") == null) {
            targetMap.put(this.scenario.hostName + "Cookie", "cookie" + first + second + third);
        }
    }

    @Override
    public void runSteps(ScanSettings[] steps) {
    }

    @Override
    public void disconnect() {
        if (this.scenario.useChannel) {
            ConnectionRegistry.sessions.remove(this);
        }

    }

    @Override
    public boolean executeStep(ScanSettings step, byte[] payload) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(this.getLogTag(), "public void meth219()");
        }

        // This counts the step before the handshake check, so refused steps are included.
        ++this.successCount;
        if (!this.handshakeDone) {
            this.endLoop(step);
            return false;
        } else {
            try {
                byte[] request = NetUtil.substituteRequestBytes(this.variables, this.scenario.payloadChunks[step.lastIndexValue], step.lastIndexValue, null, this.scenario, (ChannelMessage)null, this.scenario.encoding, this.connection, null, step.firstIndex);
                // When rawOverride and weightGroups are set and entry [1] for this chunk is 0, the
                // substituted bytes are dropped and a copy of the raw chunk is sent, so the
                // scenario's own array is not handed out.
                if (this.scenario.rawOverride != null && this.scenario.weightGroups != null && this.scenario.weightGroups[step.lastIndexValue][1] == 0) {
                    byte[] copy = new byte[this.scenario.payloadChunks[step.lastIndexValue].length];
                    System.arraycopy(this.scenario.payloadChunks[step.lastIndexValue], 0, copy, 0, copy.length);
                    request = copy;
                }

                // A false result returns false without counting a request.
                if (!this.processRequestBytes(request, step)) {
                    return false;
                } else {
                    PerfStats.incrementRequests();
                    this.lastSentBytes = null;
                    return true;
                }
            } catch (Exception ex) {
                // Exceptions are logged and fail the step without ending the loop.
                PetLogger.logError(this.getLogTag(), "public void meth220()");
                return false;
            }
        }
    }

    @Override
    public String getLogTag() {
        return "PET79";
    }
}
