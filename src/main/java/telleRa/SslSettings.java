package telleRa;

import javax.net.ssl.SSLContext;

/**
 * The TLS settings of a session that listens (PortConnection.listenSsl): the server context and
 * whether the peer must show a client certificate. The context is the JDK's default one, so its
 * key comes from the javax.net.ssl.keyStore system properties.
 */
public class SslSettings {

	public static SSLContext sslContext;

	public static boolean needClientAuth = false;

	static {
		try {
			sslContext = SSLContext.getDefault();
		} catch (Exception e) {
			PetLogger.logErrorWithException("SslSettings", "default SSL context: " + e.getMessage(), e);
		}
	}
}
