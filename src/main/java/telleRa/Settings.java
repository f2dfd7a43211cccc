package telleRa;

/**
 * DNS settings: the server to query, the transport (UDP when enabled, else TCP), its port, the
 * receive timeout and the record type mode.
 */
public class Settings {

    public static boolean enabled = false;

    /**
     * Address of the DNS server; null resolves with the system resolver.
     */
    public static byte[] key = null;

    /**
     * 38 queries type 38 records instead of AAAA (28) when extended records are on.
     */
    public static int mode = 0;

    /**
     * Receive timeout in ms.
     */
    public static int connectTimeout = 0;

    public static int defaultPort = 0;
}
