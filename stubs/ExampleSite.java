import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in web site for the example HTTP task: the JDK's HTTP server on 127.0.0.1 serving the
 * files of a folder, gzip-compressed when the request accepts it. POST /login answers 302 to
 * /index.html and sets a new session cookie. Each request's line and Cookie header are printed.
 * Usage: java stubs/ExampleSite.java PORT FOLDER
 */
public class ExampleSite {

	public static void main(String[] args) throws Exception {
		Path folder = Path.of(args[1]);
		AtomicInteger sessions = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes());
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " Cookie: "
					+ exchange.getRequestHeaders().getFirst("Cookie"));
			if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/login")) {
				exchange.getResponseHeaders().add("Set-Cookie", "sid=s" + sessions.incrementAndGet() + "; Path=/");
				exchange.getResponseHeaders().add("Location", "/index.html");
				exchange.sendResponseHeaders(body.startsWith("user=") ? 302 : 403, -1);
				exchange.close();
				return;
			}
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			byte[] data = file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
			if (data != null && accept != null && accept.contains("gzip")) {
				ByteArrayOutputStream packed = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
					gzip.write(data);
				}
				data = packed.toByteArray();
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
			if (data != null)
				exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		System.out.println("example site on 127.0.0.1:" + args[0] + " serving " + folder);
	}
}
