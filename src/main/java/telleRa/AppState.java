package telleRa;

import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Run-wide state of the sessions: the stop flag, the local addresses and ports to bind, the
 * connect retry settings and the listening server sockets.
 */
public class AppState {

    /**
     * Set when the run stops; every runner and session ends its loop and stays silent about the
     * socket errors that the stop causes.
     */
    public static volatile boolean stopping = false;

    /**
     * Local port for each [ca] slot. A port moves by basePorts.length on a bind failure or close
     * (up in PortConnection, down in DnsTransport), so the slots never share a port.
     */
    public static int[] basePorts = null;

    public static boolean usePortRange = false;

    /**
     * Local address for each [ra] group; null binds the wildcard address.
     */
    public static byte[][] localAddresses = null;

    public static int processIndex = 0;

    public static int processCount = 0;

    /**
     * Tries per connect. While more than portRetryThreshold tries remain the configured local port
     * is bound, after that port 0.
     */
    public static int connectRetries = 0;

    public static int portRetryThreshold = 0;

    public static boolean reportSlowConnect = false;

    public static boolean skipAccept = false;

    public static boolean sslDisabled = false;

    public static Set<String> allowedLocalIps = null;

    /**
     * Server sockets waiting in accept, so that a stop can close them.
     */
    public static ConcurrentHashMap<ServerSocket, Boolean> serverSockets = new ConcurrentHashMap<ServerSocket, Boolean>();
}
