package telleRa;

import javax.net.ssl.SSLContext;

/**
 * The TLS context of a session that connects over SSL (PortConnection.t_write): the JDK's default
 * one, so its trust comes from the javax.net.ssl.trustStore system properties.
 */
public class ClientSslSettings {

	public static SSLContext sslContext;

	static {
		try {
			sslContext = SSLContext.getDefault();
		} catch (Exception e) {
			PetLogger.logErrorWithException("ClientSslSettings", "default SSL context: " + e.getMessage(), e);
		}
	}
}
