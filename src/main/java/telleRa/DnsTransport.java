/*
 * Sends one DNS query for a host name and parses the reply into a DnsRecord, over UDP when
 * Settings.enabled is true and over TCP otherwise. run is the entry point: with no server address
 * it uses the system resolver and returns, otherwise it opens a socket and hands off to
 * receiveLoop. receiveLoop builds the query, sends it, waits for replies and follows referrals to
 * another server. send, receiveMessage, ensureConnected and closeSockets each branch on the same
 * Settings.enabled flag and use only that transport's socket, so the flag has to keep one value
 * for an instance's whole query. release comes last; it drops the record and closes the sockets.
 */
package telleRa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class DnsTransport {
    /**
     * Raw address bytes of the DNS server that the next send or TCP connect goes to; null makes
     * run use the system resolver instead of sending a query.
     */
    public byte[] serverAddress = null;
    /**
     * Optional server list; when it holds more than one entry, sendUdp and openTcpSocket copy
     * entry id modulo its length into serverAddress, so instances with consecutive ids spread over
     * the servers, e.g. id 7 with 3 servers picks index 1.
     */
    public byte[][] serverAddresses = null;
    DatagramSocket udpSocket = null;
    Socket tcpSocket = null;
    OutputStream outputStream = null;
    InputStream inputStream = null;
    String host = null;
    /**
     * Local address the socket binds to; null binds the wildcard address.
     */
    byte[] localAddress = null;
    /**
     * Local bind port; it is shifted down after bind failures and on every TCP close.
     */
    int port = 0;
    /**
     * Holds the encoded query and, after parsing, the answer bytes or a referral address; every
     * send and receive of this instance uses it.
     */
    public DnsRecord message = null;
    int id = 0;
    /**
     * Process-wide id counter guarded by counterLock; ids start at 1 and each instance takes the
     * next one.
     */
    public static int counter = 0;
    public static Object counterLock = new Object();

    public DnsTransport(String hostName, byte[] bindAddress, int bindPort) {
        this.host = hostName;
        this.localAddress = bindAddress;
        this.port = bindPort;
        // The server address starts as Settings.key; run falls back to the system resolver only
        // when that is null.
        this.serverAddress = Settings.key;
        id = nextId();
        message = new DnsRecord();
    }

    public int nextId() {
        synchronized (counterLock) {
            // The increment and read happen inside the lock, so two threads never get the same id.
            return ++counter;
        }
    }

    public void run(int queryType) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public void meth264()");
        }
        // Without a server address no DNS query is sent: the system resolver's address bytes
        // become the answer, or null if resolution fails.
        if (serverAddress == null) {
            try {
                InetAddress resolved = InetAddress.getByName(host);
                message.answerData = resolved.getAddress();
            } catch (Exception e) {
                // The missing-server notice goes out once per process; Config.dnsErrorLogged
                // blocks later repeats.
                if (Config.dnsErrorLogged) ;
                else {
                    PetLogger.sendFrameSimple(0, null, "can't find dns Server,please config dns Server at Controller."
                            .getBytes());
                    PetLogger.markSeen(DebugLog.dnsTag);
                    Config.dnsErrorLogged = true;
                }
                message.answerData = null;
            }
            // When neither a bind address nor a custom DNS server is set, a 16-byte (IPv6) answer
            // sets Config.ipv6Detected; a 4-byte answer leaves it unchanged.
            if (localAddress == null && Config.customDnsServer == null)
                if (message.answerData != null && Config.ipv6Detected == false) {
                    if (message.answerData.length == 16)
                        Config.ipv6Detected = true;
                }
            return;
        }
        // A failed open leaves the socket or stream null, and the lookup ends with no answer.
        if (Settings.enabled) {
            openUdpSocket();
            if (udpSocket == null)
                return;
        } else {
            openTcpSocket();
            if (outputStream == null)
                return;
        }
        receiveLoop(queryType);
    }

    public void receiveLoop(int queryType) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public void meth265()");
        }
        try {
            // buildQuery fills message.encoded, which is sent again unchanged for the retry and
            // for referrals.
            message.buildQuery(queryType, host, false);
            if (send(message.encoded) == false)
                return;
            // Protocol version 3 turns on a hex dump of each sent query.
            if (PetLogger.protocolVersion == 3) {
                PetLogger.sendFrameSimple(3, null, PetLogger.hexDump(message.encoded, 0, message.encoded.length).getBytes());
            }
            // Marks the one UDP resend: the first UDP timeout resends the same query, while a
            // second timeout or any TCP timeout ends the loop.
            int flag = 0;
            while (true) {
                if (receiveMessage(message)) {
                    // no answer but a referral to another server: switch to it and resend the query
                    if (queryType == message.recordType && message.answerData == null && message.address != null) {
                        // The referral address replaces serverAddress and ends the choice from
                        // serverAddresses, so later sends from this instance go there. UDP keeps
                        // its socket; over TCP ensureConnected reconnects.
                        serverAddress = message.address;
                        serverAddresses = null;
                        if (ensureConnected() == false)
                            message.answerData = null;
                        message.answerData = null;
                        message.address = null;
                        if (send(message.encoded) == false)
                            return;
                        if (PetLogger.protocolVersion == 3) {
                            PetLogger.sendFrameSimple(3, null, PetLogger.hexDump(message.encoded, 0, message.encoded.length).getBytes());
                        }
                    } else {
                        // An answer, or a reply for another record type, ends the lookup with the
                        // parsed data left in message.
                        break;
                    }
                } else if (Settings.enabled && flag == 0) {
                    flag = 1;
                    if (send(message.encoded) == false)
                        return;
                    if (PetLogger.protocolVersion == 3) {
                        PetLogger.sendFrameSimple(3, null, PetLogger.hexDump(message.encoded, 0, message.encoded.length).getBytes());
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception ends the lookup; message keeps whatever was parsed before it.
            PetLogger.logErrorWithException(getName(), "public void meth266():" + e.getMessage(), e);
        }
    }

    /**
     * Chooses the transport by Settings.enabled; false means the write failed, which stops
     * receiveLoop.
     */
    public boolean send(byte[] data) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public boolean meth267()");
        }
        if (Settings.enabled) {
            return sendUdp(data);
        }
        return writeTcp(data);
    }

    public boolean receiveMessage(DnsRecord record) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public boolean meth268()");
        }
        // Both transports wait up to Settings.connectTimeout milliseconds; null means timeout,
        // closed connection or socket error.
        byte[] response = null;
        if (Settings.enabled)
            response = receiveUdp(Settings.connectTimeout);
        else
            response = receiveTcp(Settings.connectTimeout);
        if (response == null)
            return false;
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logDebug(getName(), response);
        }
        // Over TCP parsing starts at offset 2, past the two-byte length that comes before each TCP
        // DNS message; over UDP it starts at 0.
        record.parseResponse(response, Settings.enabled ? 0 : 2);
        return true;
    }

    public boolean ensureConnected() {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public boolean meth269()");
        }
        // UDP has no connection, so only TCP is closed and reopened, toward the current
        // serverAddress and with the port that closeSockets has just shifted down.
        if (Settings.enabled == false) {
            closeSockets();
            openTcpSocket();
            if (outputStream == null)
                return false;
        }
        return true;
    }

    public void release() {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public void meth270()");
        }
        // With message null this instance cannot run again.
        message.encoded = null;
        message = null;
        closeSockets();
    }

    public void openUdpSocket() {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public void meth271()");
        }
        InetAddress ta = null;
        try {
            if (localAddress != null)
                ta = InetAddress.getByAddress(localAddress);
            udpSocket = new DatagramSocket(port, ta);
        } catch (BindException e) {
            // Only a BindException gets a second bind; any other failure is logged and leaves
            // udpSocket null, which run treats as failure.
            try {
                // One retry at a lower port: port 10 with 16 base ports gives -6, wrapped to
                // 65529.
                port = port - AppState.basePorts.length;
                if (port < 0)
                    port += 0xFFFF;
                udpSocket = new DatagramSocket(port, ta);
            } catch (Exception e2) {
                PetLogger.logError(getName(), "create Socket failed:Bind twice failed!port=" + port);
            }
        } catch (Exception e) {
            PetLogger.logErrorWithException(getName(), "public void meth272():failure!:" + e.getMessage(), e);
        }
    }

    public byte[] receiveUdp(int timeout) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public byte[] meth273()");
        }
        // Stays null on timeout or socket error, neither of which is logged, and on other
        // failures, which are.
        byte[] receivedBuf = null;
        ByteArrayOutputStream bStream = null;
        try {
            // The timeout is set on every call because receiveLoop reuses the socket for the
            // resend and for referrals.
            udpSocket.setSoTimeout(timeout);
            // Replies are read into 512 bytes, the classic UDP DNS size; the socket drops any
            // bytes of a longer datagram.
            DatagramPacket paq = new DatagramPacket(new byte[512], 512);
            udpSocket.receive(paq);
            // Only the received length is copied, so the result is as long as the datagram, e.g.
            // 87 bytes rather than 512.
            bStream = new ByteArrayOutputStream(paq.getLength());
            bStream.write(paq.getData(), 0, paq.getLength());
            receivedBuf = bStream.toByteArray();
            bStream.close();
            bStream = null;
        } catch (SocketTimeoutException e) {

        } catch (SocketException e) {
        } catch (Exception e) {
            PetLogger.logErrorWithException(getName(), "public byte[] meth274():" + e.getMessage(), e);
        }
        return receivedBuf;
    }

    public boolean sendUdp(byte[] data) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public boolean meth275()");
        }
        try {
            DatagramPacket paq = null;
            if (data != null) {
                // The server is picked again on every send, so a referral in receiveLoop only
                // sticks because it sets serverAddresses to null first.
                if (this.serverAddresses != null && this.serverAddresses.length > 1)
                    this.serverAddress = this.serverAddresses[(this.id % this.serverAddresses.length)];
                InetAddress addr = InetAddress.getByAddress(this.serverAddress);
                // Queries go to Settings.defaultPort on the chosen server.
                paq = new DatagramPacket(data, data.length, addr, Settings.defaultPort);
            }
            udpSocket.send(paq);
            return true;
        } catch (Exception e) {
            PetLogger.logErrorWithException(getName(), "public boolean meth276():" + e.getMessage(), e);
        }
        return false;
    }

    public void openTcpSocket() {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public void meth277()");
        }
        if (this.serverAddresses != null && this.serverAddresses.length > 1)
            this.serverAddress = this.serverAddresses[(this.id % this.serverAddresses.length)];
        // With connectRetries 3 and portRetryThreshold 1, the first try sees connTries 2 and binds
        // port, and the next two see 1 and 0 and bind port 0; a value of 0 makes no try, leaving
        // outputStream null.
        int connTries = AppState.connectRetries;
        // Only a BindException leads to another try; success and every other exception return.
        while (connTries-- != 0) {
            try {
                InetAddress dst = InetAddress.getByAddress(serverAddress);
                InetAddress src = null;
                if (localAddress != null)
                    src = InetAddress.getByAddress(localAddress);
                // While more than portRetryThreshold tries remain, bind the configured port; later
                // tries pass port 0 and let the system choose.
                if (connTries > AppState.portRetryThreshold) {
                    tcpSocket = new Socket();
                    InetSocketAddress sockAddress = new InetSocketAddress(src, port);
                    tcpSocket.bind(sockAddress);
                } else {
                    tcpSocket = new Socket();
                    InetSocketAddress sockAddress = new InetSocketAddress(src, 0);
                    tcpSocket.bind(sockAddress);
                }
                InetSocketAddress sockAddress = new InetSocketAddress(dst, Settings.defaultPort);
                // The connect waits at most 12000 ms; a timeout there is an IOException and ends
                // the tries.
                tcpSocket.connect(sockAddress, 12000);
                // The streams are set last, so a non-null outputStream is what callers check as
                // success.
                inputStream = tcpSocket.getInputStream();
                outputStream = tcpSocket.getOutputStream();
                return;
            } catch (BindException e) {
                try {
                    // The socket that failed to bind is closed before the next try builds a new
                    // one.
                    tcpSocket.close();
                } catch (Exception e2) {
                }
                // Only tries that bind the configured port move it down, with the same wrap below
                // 0 as in openUdpSocket; later tries bind port 0 anyway.
                if (connTries > AppState.portRetryThreshold) {
                    port = port - AppState.basePorts.length;
                    if (port < 0)
                        port += 0xFFFF;
                }
            }catch (ConnectException e) {
                PetLogger.sendFrameSimple(0, null, "create dns Socket failed:Connection Refused!".getBytes());
                PetLogger.markSeen(DebugLog.dnsTag);
                return;
            } catch (IOException e) {
                PetLogger.sendFrameSimple(0, null, ("create dns Socket IOStream failed!:" + e.getMessage()).getBytes());
                return;
            } catch (Exception e) {
                PetLogger.sendFrameSimple(0, null, ("public void createTCPSocket(): dns failure! " + e.getMessage()).getBytes());
                PetLogger.markSeen(DebugLog.dnsTag);
                return;
            }
        }
    }

    public byte[] receiveTcp(int timeout) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public byte[] meth278()");
        }
        byte[] result = null;
        ByteArrayOutputStream bStream = null;
        try {
            // The first one-byte read waits the full timeout for the reply to start.
            tcpSocket.setSoTimeout(timeout);
            byte[] buf2 = new byte[1];
            int len2 = this.inputStream.read(buf2);
            if (len2 > 0) {
                // Once data arrives the timeout drops to 1 ms, so the read loop below ends with a
                // SocketTimeoutException as soon as no more bytes come, and the catch keeps what
                // was collected.
                tcpSocket.setSoTimeout(1);
                if (inputStream.available() > 0)
                    bStream = new ByteArrayOutputStream(inputStream.available());
                else
                    bStream = new ByteArrayOutputStream(512);
                bStream.write(buf2);
                byte[] buf = new byte[512];
                // Reads until end of stream or the short timeout; the collected bytes start with
                // the two-byte length, which receiveMessage skips.
                while ((len2 = this.inputStream.read(buf)) > -1) {
                    bStream.write(buf, 0, len2);
                }
                if (bStream.size() > 0)
                    result = bStream.toByteArray();
            }
            // End of stream means the server closed the connection, so the sockets are closed here
            // too; ensureConnected can reopen them.
            if (len2 == -1)
                closeSockets();
        } catch (SocketTimeoutException e) {
            if (bStream != null && bStream.size() > 0)
                result = bStream.toByteArray();
        } catch (Exception e) {
            // With Config.stopOnError the error is neither logged nor followed by a close.
            if (Config.stopOnError)
                return null;
            PetLogger.logErrorWithException(getName(), "public byte[] meth279():" + e.getMessage(), e);
            closeSockets();
        }
        if (bStream != null) {
            try {
                bStream.close();
                bStream = null;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Writes the length and the query and flushes them together; e.g. a 300-byte query is preceded
     * by the bytes 0x01 0x2C (256 + 44).
     */
    public boolean writeTcp(byte[] data) {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public boolean meth280()");
        }
        try {
            // over TCP a message goes after its two-byte length
            outputStream.write(new byte[] { (byte) (data.length >> 8), (byte) data.length });
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (Exception e) {
            PetLogger.logErrorWithException(getName(), "public boolean meth281():" + e.getMessage(), e);
        }
        return false;
    }

    public void closeSockets() {
        if (PetLogger.logger.isInfoEnabled()) {
            PetLogger.logInfo(getName(), "public void meth282()");
        }
        try {
            // Only the current transport's socket is closed and nulled; each close failure is
            // ignored so the later steps still run.
            if (Settings.enabled) {
                try {
                    udpSocket.close();
                } catch (Exception e) {
                } finally {
                    udpSocket = null;
                }
            } else {
                // Each TCP close moves the bind port down by basePorts.length, so the next
                // openTcpSocket binds another local port; e.g. 100 with 16 base ports becomes 84.
                port = port - AppState.basePorts.length;
                if (port < 0)
                    port += 0xFFFF;
                try {
                    outputStream.close();
                } catch (Exception e) {
                } finally {
                    outputStream = null;
                }
                try {
                    inputStream.close();
                } catch (Exception e) {
                } finally {
                    inputStream = null;
                }
                try {
                    tcpSocket.close();
                } catch (Exception e) {
                } finally {
                    tcpSocket = null;
                }
            }
        } catch (Exception e) {
            PetLogger.logErrorWithException(getName(), "public void meth283():" + e.getMessage(), e);
        }
    }

    /**
     * Fixed tag that every log call of this class passes to PetLogger.
     */
    public String getName() {
        return "PET136";
    }
}
