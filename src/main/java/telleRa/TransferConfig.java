package telleRa;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * A server's CertificateRequest as the own TLS client reads it: the certificate types it accepts
 * and the names of the authorities it trusts.
 */
public class TransferConfig {

	public byte[] certificateTypes;
	public Principal[] issuers;

	/** Reads the request from message at offset (the body after the handshake header). */
	public TransferConfig(byte[] message, int offset) {
		int pos = offset;
		int typeCount = message[pos++] & 0xFF;
		certificateTypes = new byte[typeCount];
		System.arraycopy(message, pos, certificateTypes, 0, typeCount);
		pos += typeCount;
		int end = pos + 2 + (((message[pos] & 0xFF) << 8) | (message[pos + 1] & 0xFF));
		pos += 2;
		java.util.ArrayList<Principal> names = new java.util.ArrayList<Principal>();
		while (pos < end) {
			int len = ((message[pos] & 0xFF) << 8) | (message[pos + 1] & 0xFF);
			byte[] name = new byte[len];
			System.arraycopy(message, pos + 2, name, 0, len);
			names.add(new X500Principal(name));
			pos += 2 + len;
		}
		issuers = names.toArray(new Principal[names.size()]);
	}

	/** The key types of the accepted certificate types, as X509KeyManager names them. */
	public String[] getKeyTypes() {
		String[] types = new String[certificateTypes.length];
		for (int i = 0; i < types.length; i++) {
			switch (certificateTypes[i]) {
			case 1: types[i] = "RSA"; break;
			case 2: types[i] = "DSA"; break;
			case 3: types[i] = "DH_RSA"; break;
			case 4: types[i] = "DH_DSA"; break;
			case 64: types[i] = "EC"; break;
			default: types[i] = String.valueOf(certificateTypes[i] & 0xFF);
			}
		}
		return types;
	}
}
