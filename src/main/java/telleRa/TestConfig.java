package telleRa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Mutable settings and counters for one test run. Every field is public and is set directly by
 * callers.
 */
public class TestConfig {
    public boolean keepAlive;
    public int retryCount;
    public int timeoutSeconds;
    public boolean verbose;
    public boolean dryRun;
    public boolean useProxy;
    public boolean secure;
    public int protocolType;
    public String hostName;
    public boolean failFast;
    public boolean reuseConnections;
    public int warmupCount;
    public int sentCount;
    public boolean paused;
    public boolean running;
    public int requestCount;
    public int successCount;
    public int errorCount;
    public int delayMillis;
    public byte[] payloadBytes;
    public int port;
    public int offset;
    public boolean collectStats;
    public boolean logEnabled;
    public boolean validate;
    public boolean debug;
    public boolean interactive;
    public CookieJar connection;
    public String jdbcDriver;
    public String dbUrl;
    public String dbUser;
    public String dbPassword;
    public boolean useDatabase;
    public int maxRows;
    public String schema;
    public String table;
    public String column;
    public String query;
    public boolean useCache;
    public int bufferSize;
    public int bufferOffset;
    public static int FORMAT_VERSION = 1;
    public int socketBufferSize;
    public int startIndex;
    public long startTime;
    public long endTime;
    public String encoding;
    public boolean useGzip;
    public boolean chunked;
    public String openDelimiter;
    public String closeDelimiter;
    public boolean quiet;
    public boolean autoStart;
    public ScanSettings[] steps;
    public ScanSettings[][] stepGroups;
    public int[] stepWeights;
    public int[][] weightGroups;
    public String[] labels;
    public byte[][] payloadChunks;
    public int[] sizes;
    public String reportName;
    public byte[] reportBytes;
    public IndexTables indexTables;
    public HashMap<String, String> requestHeaders;
    public HashMap<String, String> responseHeaders;
    public AbstractTelleRa client;
    public Class clientClass;
    public String targetUrl;
    public String userAgent;
    public String referer;
    public String cookie;
    public int repeatCount;
    public String sessionId;
    public String proxyHost;
    public String proxyUser;
    public boolean showProgress;
    public boolean keepHistory;
    public String prefix;
    public String suffix;
    public boolean appendMode;
    public boolean compressed;
    public boolean encrypted;
    public byte[] salt;
    public Random random;
    public int pendingCount;
    public int maxPending;
    public int minPending;
    public int currentIndex;
    public int peakCount;
    public int totalBytes;
    public boolean started;
    /** the index of the last SIP request that is not an INVITE */
    public int lastIndex;
    public boolean delayFlag;
    public boolean rawPayload;
    public boolean noMarkers;
    /** the PerfStats slot of the scenario's timings */
    public int statsIndex;
    public boolean useChannel;
    public boolean codeValue;
    public String loopFlag;
    public Object rawOverride;
    public boolean useStringMode;
    /** the JNDI name of the JMS connection factory, and the JNDI initial context factory */
    public String keyText;
    public String prefixText;
    public boolean traceEnabled;
    /** the parameters list: per virtual user one "name=value;name=value" line of its variables */
    public ArrayList<String> parameters;
    public String serviceName;
    public boolean compressionEnabled;
    public boolean saslEnabled;
    public int securityMode;
    public String truststorePath;
    public String truststorePassword;
    public boolean chatEnabled;
    public boolean fileEnabled;
    /** PortConnection: the canned reply's protocol, listening instead of connecting, over SSL, and a connection kept open */
    public int lastBy;
    public boolean listening;
    public boolean sslMode;
    public boolean keepOpen;
    /** FtpTransferTask: a download is kept in the step's local file, else its bytes are dropped */
    public boolean italicFlag;

    /**
     * Counters start at zero. The flow arrays, client, clientClass and random stay null until
     * assigned, while the header maps start empty rather than null.
     */
    public TestConfig() {
        this.keepAlive = true;
        this.retryCount = 0;
        // Starts at -1, as do startTime and endTime, unlike the other numeric fields, which start
        // at zero or a positive default.
        this.timeoutSeconds = -1;
        this.verbose = false;
        this.dryRun = false;
        this.useProxy = false;
        this.secure = false;
        this.protocolType = 1;
        this.hostName = null;
        this.failFast = false;
        this.reuseConnections = true;
        this.warmupCount = 0;
        this.sentCount = 0;
        this.paused = false;
        this.running = false;
        this.requestCount = 0;
        this.successCount = 0;
        this.errorCount = 0;
        this.delayMillis = 0;
        this.payloadBytes = null;
        this.port = 8080;
        this.offset = 0;
        this.collectStats = true;
        this.logEnabled = true;
        this.validate = true;
        this.debug = false;
        this.interactive = false;
        this.connection = null;
        this.jdbcDriver = "oracle.jdbc.driver.OracleDriver";
        // Connection settings default to empty strings, not null, so string methods on them do not
        // throw before configuration.
        this.dbUrl = "";
        this.dbUser = "";
        this.dbPassword = "";
        this.useDatabase = true;
        this.maxRows = 0;
        this.schema = "";
        this.table = "";
        this.column = "";
        this.query = "";
        this.useCache = true;
        this.bufferSize = 64;
        this.bufferOffset = 0;
        this.socketBufferSize = 5840;
        this.startIndex = 0;
        this.startTime = -1L;
        this.endTime = -1L;
        this.encoding = "UTF-8";
        this.useGzip = false;
        this.chunked = false;
        this.openDelimiter = "{";
        this.closeDelimiter = "}";
        this.quiet = false;
        this.autoStart = false;
        // Created per instance, so each config owns its own tables and header maps and nothing is
        // shared between instances.
        this.indexTables = new IndexTables();
        this.requestHeaders = new HashMap<String, String>();
        this.responseHeaders = new HashMap<String, String>();
        this.repeatCount = 0;
        this.showProgress = false;
        this.keepHistory = false;
        this.prefix = "";
        this.suffix = "";
        this.appendMode = false;
        this.compressed = false;
        this.encrypted = false;
        // salt stays null, so callers that use it must assign it first.
        this.salt = null;
        this.pendingCount = 0;
        this.maxPending = 0;
        this.minPending = 0;
        this.currentIndex = 0;
        this.peakCount = 0;
        this.totalBytes = 0;
        this.started = false;
    }
}
