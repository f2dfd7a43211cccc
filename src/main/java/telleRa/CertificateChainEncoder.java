package telleRa;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;

/**
 * The client's certificate chain as the body of a TLS Certificate message: a three-byte total
 * length, then each certificate's DER encoding behind its own three-byte length.
 */
public class CertificateChainEncoder {

	X509Certificate[] certs;

	public CertificateChainEncoder(X509Certificate[] certs) {
		this.certs = certs;
	}

	public byte[] encode() throws Exception {
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		if (certs != null) {
			for (X509Certificate cert : certs) {
				byte[] der = cert.getEncoded();
				writeLength(list, der.length);
				list.write(der);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(list.size() + 3);
		writeLength(out, list.size());
		list.writeTo(out);
		return out.toByteArray();
	}

	static void writeLength(ByteArrayOutputStream out, int len) {
		out.write(len >> 16);
		out.write(len >> 8);
		out.write(len);
	}
}
