package telleRa;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS context of a session that connects over SSL (PortConnection.t_write): the JDK's default
 * one, so its trust comes from the javax.net.ssl.trustStore system properties, or one that trusts
 * the certificates of a PEM file (the task's "trustCert" setting).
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

	/**
	 * Trusts the certificates of the PEM file certFile; the default context for null.
	 */
	public static void trust(String certFile) throws Exception {
		if (certFile == null) {
			sslContext = SSLContext.getDefault();
			return;
		}
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		try (FileInputStream in = new FileInputStream(certFile)) {
			for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in))
				store.setCertificateEntry("cert" + store.size(), cert);
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trust.getTrustManagers(), null);
	}
}
