package telleRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The own TLS client (CipherContext) against openssl s_server on 127.0.0.1, TLS 1.0 and 1.2. */
public class TlsEngineTest {

    static File dir;
    Process server;
    BufferedReader serverOutput;

    @BeforeClass
    public static void makeKey() throws Exception {
        dir = Files.createTempDirectory("tls").toFile();
        Process p = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                "-subj", "/CN=localhost", "-keyout", "key.pem", "-out", "cert.pem")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "req.log")).start();
        assertEquals(0, p.waitFor());
    }

    /** Starts the server (-rev: it sends each line back reversed; -WWW: it serves files) and returns its port. */
    int startServer(String cipher, String version, String... mode) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("openssl", "s_server", "-accept", "127.0.0.1:" + port, "-cert", "cert.pem",
                "-key", "key.pem", "-cipher", cipher, version, "-naccept", "1"));
        command.addAll(List.of(mode));
        server = new ProcessBuilder(command)
                .directory(dir).redirectErrorStream(true).start();
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line = ""; !line.equals("ACCEPT"); line = serverOutput.readLine()) {
            assertNotNull("openssl s_server did not start", line);
        }
        return port;
    }

    @After
    public void stopServer() {
        server.destroy();
        TlsUtil.x509KeyManager = null;
    }

    /** Feeds what the server sends to the reader until it reports a complete step (-1) or the server closes. */
    static int receive(InputStream in, CipherContext ctx) throws Exception {
        byte[] buf = new byte[16384];
        int r = 0;
        while (r != -1) {
            int n = in.read(buf);
            if (n < 0) {
                return r;
            }
            r = ctx.messageReader.readServerHandshakes(Arrays.copyOf(buf, n), 0);
        }
        return r;
    }

    @Test
    public void fullHandshakeThenDataBothWays() throws Exception {
        int port = startServer("ALL:@SECLEVEL=0", "-tls1", "-rev");
        CipherContext ctx = new CipherContext("127.0.0.1", String.valueOf(port), 3, 1);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            // TLS_RSA_WITH_AES_128_CBC_SHA
            socket.getOutputStream().write(ctx.handshakeSender.sendClientHello(1, new byte[] {0x00, 0x2F}));
            assertEquals(-1, receive(in, ctx));
            socket.getOutputStream().write(ctx.handshakeSender.sendFinished());
            assertEquals(-1, receive(in, ctx));
            assertFalse(ctx.handshaking);

            byte[] line = "hello engine\n".getBytes();
            ctx.handshakeSender.writeApplicationData(line, 0, line.length);
            socket.getOutputStream().write(ctx.handshakeSender.drainBuffer());
            assertEquals(-1, receive(in, ctx));
            assertEquals("enigne olleh\n", new String(ctx.messageReader.recordBuffer));
        }
        server.waitFor();
        String report = serverOutput.lines().collect(Collectors.joining("\n"));
        assertTrue(report, report.contains("Protocol version: TLSv1\n"));
        assertTrue(report, report.contains("Ciphersuite: AES128-SHA\n"));
    }

    @Test
    public void pageOverTls12() throws Exception {
        byte[] page = ("<html><body>" + "a page over TLS 1.2, ".repeat(40) + "</body></html>\n").getBytes();
        Files.write(new File(dir, "page.html").toPath(), page);
        int port = startServer("AES128-SHA:@SECLEVEL=0", "-tls1_2", "-WWW");
        CipherContext ctx = new CipherContext("127.0.0.1", String.valueOf(port), 3, 3);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            socket.getOutputStream().write(ctx.handshakeSender.sendClientHello(3, new byte[] {0x00, 0x2F}));
            assertEquals(-1, receive(in, ctx));
            socket.getOutputStream().write(ctx.handshakeSender.sendFinished());
            assertEquals(-1, receive(in, ctx));
            byte[] get = "GET /page.html HTTP/1.0\r\n\r\n".getBytes();
            ctx.handshakeSender.writeApplicationData(get, 0, get.length);
            socket.getOutputStream().write(ctx.handshakeSender.drainBuffer());
            // each read's whole records, up to the server's close_notify alert: after data (-5) or alone (type 21)
            byte[] buf = new byte[16384];
            for (int n, r = 0; r != -5 && buf[0] != 21 && (n = in.read(buf)) > 0;) {
                if ((r = ctx.messageReader.readServerHandshakes(Arrays.copyOf(buf, n), 0)) != 0)
                    got.write(ctx.messageReader.recordBuffer);
            }
        }
        String text = got.toString("ISO-8859-1");
        assertTrue(text, text.startsWith("HTTP/1.0 200 ok\r\n"));
        assertArrayEquals(page, Arrays.copyOfRange(got.toByteArray(), text.indexOf("\r\n\r\n") + 4, got.size()));
    }

    /** The server asks for a client certificate (-verify 1) and the key manager has none: an empty chain, no CertificateVerify. */
    @Test
    public void certificateRequestWithoutClientCertificate() throws Exception {
        int port = startServer("AES128-SHA:@SECLEVEL=0", "-tls1", "-rev", "-verify", "1");
        KeyStore none = KeyStore.getInstance("PKCS12");
        none.load(null, null);
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(none, new char[0]);
        TlsUtil.x509KeyManager = (X509KeyManager) factory.getKeyManagers()[0];
        CipherContext ctx = new CipherContext("127.0.0.1", String.valueOf(port), 3, 1);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(ctx.handshakeSender.sendClientHello(1, new byte[] {0x00, 0x2F}));
            assertEquals(-1, receive(socket.getInputStream(), ctx));
            socket.getOutputStream().write(ctx.handshakeSender.sendFinished());
            assertEquals(-1, receive(socket.getInputStream(), ctx));
            assertFalse(ctx.handshaking);
        }
    }

    /**
     * The server's first flight (ServerHello, Certificate, CertificateRequest, ServerHelloDone) with the last two
     * messages in one record, read in three pieces: 2 bytes, the rest of the ServerHello, the rest. No key manager:
     * the client answers the request with an empty chain.
     */
    @Test
    public void serverFlightInOtherRecordsAndPieces() throws Exception {
        int port = startServer("AES128-SHA:@SECLEVEL=0", "-tls1", "-rev", "-verify", "1");
        CipherContext ctx = new CipherContext("127.0.0.1", String.valueOf(port), 3, 1);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            socket.getOutputStream().write(ctx.handshakeSender.sendClientHello(1, new byte[] {0x00, 0x2F}));
            ByteArrayOutputStream flight = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            while (flight.size() < 9 || flight.toByteArray()[flight.size() - 4] != 14) {
                flight.write(buf, 0, in.read(buf));
            }
            byte[] f = flight.toByteArray();
            int hello = 5 + ((f[3] & 0xff) << 8 | f[4] & 0xff);
            int cert = hello + 5 + ((f[hello + 3] & 0xff) << 8 | f[hello + 4] & 0xff);
            int request = f.length - cert - 5 - 9;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(f, 0, cert);
            b.write(new byte[] {22, 3, 1, (byte) ((request + 4) >> 8), (byte) (request + 4)});
            b.write(f, cert + 5, request);
            b.write(f, f.length - 4, 4);
            byte[] p = b.toByteArray();
            ctx.messageReader.readServerHandshakes(Arrays.copyOfRange(p, 0, 2), 0);
            ctx.messageReader.readServerHandshakes(Arrays.copyOfRange(p, 2, hello), 0);
            assertEquals(-1, ctx.messageReader.readServerHandshakes(Arrays.copyOfRange(p, hello, p.length), 0));
            socket.getOutputStream().write(ctx.handshakeSender.sendFinished());
            assertEquals(-1, receive(in, ctx));
            assertFalse(ctx.handshaking);
        }
    }

    @Test
    public void handshakeFailureAlertEndsTheHandshake() throws Exception {
        int port = startServer("AES256-SHA:@SECLEVEL=0", "-tls1", "-rev");
        CipherContext ctx = new CipherContext("127.0.0.1", String.valueOf(port), 3, 1);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(ctx.handshakeSender.sendClientHello(1, new byte[] {0x00, 0x2F}));
            assertNotEquals(-1, receive(socket.getInputStream(), ctx));
        }
    }
}
