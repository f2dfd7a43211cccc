package telleRa;

import java.math.BigInteger;

/**
 * The server's Diffie-Hellman parameters from a ServerKeyExchange message (p, g and Ys, each with
 * a two-byte length), read by the own TLS client for DHE suites.
 */
public class Pet118PublicKey {

	public BigInteger prime;
	public BigInteger generator;
	public BigInteger publicValue;

	/** Reads the parameters from message at offset (the body after the handshake header). */
	public Pet118PublicKey(byte[] message, int offset, String keyExchange) {
		if (!keyExchange.startsWith("DH")) {
			return;
		}
		int[] pos = { offset };
		prime = readValue(message, pos);
		generator = readValue(message, pos);
		publicValue = readValue(message, pos);
	}

	static BigInteger readValue(byte[] message, int[] pos) {
		int len = ((message[pos[0]] & 0xFF) << 8) | (message[pos[0] + 1] & 0xFF);
		byte[] value = new byte[len];
		System.arraycopy(message, pos[0] + 2, value, 0, len);
		pos[0] += 2 + len;
		return new BigInteger(1, value);
	}
}
