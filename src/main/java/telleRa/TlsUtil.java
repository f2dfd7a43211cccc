package telleRa;

import java.security.MessageDigest;
import java.security.cert.CertificateFactory;

import javax.net.ssl.X509KeyManager;

/**
 * Key derivation, record MACs and Finished data of the own SSLv3/TLS client (TlsHandshakeSender,
 * TlsMessageReader). Versions are the minor version numbers: 0 SSLv3, 1 TLS 1.0, 2 TLS 1.1,
 * 3 TLS 1.2. Derived keys are stored in the CipherContext given.
 */
public class TlsUtil {

	/** Decodes the server certificate of DHE suites. */
	public static CertificateFactory certFactory;

	/** Picks the client certificate when the server asks for one; none unless set. */
	public static X509KeyManager x509KeyManager = null;

	static {
		try {
			certFactory = CertificateFactory.getInstance("X.509");
		} catch (Exception e) {
			PetLogger.logErrorWithException("TlsUtil", "certFactory:" + e.getMessage(), e);
		}
	}

	static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] out = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, n, p.length);
			n += p.length;
		}
		return out;
	}

	static byte[] hash(MessageDigest md, byte[]... parts) {
		md.reset();
		for (byte[] p : parts)
			md.update(p);
		return md.digest();
	}

	static byte[] hmac(MessageDigest md, int blockSize, byte[] key, byte[]... parts) {
		if (key.length > blockSize)
			key = hash(md, key);
		byte[] ipad = new byte[blockSize];
		byte[] opad = new byte[blockSize];
		for (int i = 0; i < blockSize; i++) {
			byte k = i < key.length ? key[i] : 0;
			ipad[i] = (byte) (k ^ 0x36);
			opad[i] = (byte) (k ^ 0x5c);
		}
		md.reset();
		md.update(ipad);
		for (byte[] p : parts)
			md.update(p);
		return hash(md, opad, md.digest());
	}

	/** P_hash of RFC 2246/5246, section 5. */
	static byte[] expand(MessageDigest md, int hashLen, int blockSize, byte[] secret, byte[] seed, int length) {
		byte[] out = new byte[length];
		byte[] a = seed;
		for (int pos = 0; pos < length; pos += hashLen) {
			a = hmac(md, blockSize, secret, a);
			byte[] block = hmac(md, blockSize, secret, a, seed);
			System.arraycopy(block, 0, out, pos, Math.min(hashLen, length - pos));
		}
		return out;
	}

	/** The PRF of TLS 1.2 (RFC 5246): P_hash over the named digest, hashLen and blockSize its sizes. */
	public static byte[] pseudoRandomFunction(byte[] secret, byte[] label, byte[] seed, int length,
			String hashAlgorithm, int hashLen, int blockSize) throws Exception {
		return expand(MessageDigest.getInstance(hashAlgorithm), hashLen, blockSize, secret, concat(label, seed), length);
	}

	/** The PRF of TLS 1.0 and 1.1 (RFC 2246): P_MD5 over the first half of the secret XOR P_SHA1 over the second. */
	static byte[] prf(MessageDigest md5, MessageDigest sha1, byte[] secret, String label, byte[] seed, int length) {
		int half = (secret.length + 1) / 2;
		byte[] s1 = new byte[half];
		byte[] s2 = new byte[half];
		System.arraycopy(secret, 0, s1, 0, half);
		System.arraycopy(secret, secret.length - half, s2, 0, half);
		byte[] labelSeed = concat(label.getBytes(), seed);
		byte[] out = expand(md5, 16, 64, s1, labelSeed, length);
		byte[] x = expand(sha1, 20, 64, s2, labelSeed, length);
		for (int i = 0; i < length; i++)
			out[i] ^= x[i];
		return out;
	}

	/** SSLv3 hash mixing: for "A", "BB", "CCC", ... MD5(secret + SHA1(letters + secret + r1 + r2)). */
	static byte[] sslMix(MessageDigest md5, MessageDigest sha1, byte[] secret, byte[] r1, byte[] r2, int length) {
		byte[] out = new byte[length];
		for (int i = 0, pos = 0; pos < length; i++, pos += 16) {
			byte[] letters = new byte[i + 1];
			java.util.Arrays.fill(letters, (byte) ('A' + i));
			byte[] block = hash(md5, secret, hash(sha1, letters, secret, r1, r2));
			System.arraycopy(block, 0, out, pos, Math.min(16, length - pos));
		}
		return out;
	}

	/** The 48-byte master secret: SSLv3 mixing for version 0, the TLS PRF otherwise. */
	public static byte[] masterSecretSsl(int version, MessageDigest md5, MessageDigest sha1, byte[] premaster,
			byte[] clientRandom, byte[] serverRandom) {
		if (version == 0)
			return sslMix(md5, sha1, premaster, clientRandom, serverRandom, 48);
		return prf(md5, sha1, premaster, "master secret", concat(clientRandom, serverRandom), 48);
	}

	/** Splits the key block into the MAC secrets, keys and IVs of state, in the order of RFC 2246, 6.3. */
	static void splitKeyBlock(byte[] block, int macLength, int keyLength, int ivLength, CipherContext state) {
		int pos = 0;
		state.clientMac = slice(block, pos, macLength);
		state.serverMac = slice(block, pos += macLength, macLength);
		state.clientKey = slice(block, pos += macLength, keyLength);
		state.serverKey = slice(block, pos += keyLength, keyLength);
		pos += keyLength;
		state.clientIv = ivLength == 0 ? null : slice(block, pos, ivLength);
		state.serverIv = ivLength == 0 ? null : slice(block, pos + ivLength, ivLength);
	}

	static byte[] slice(byte[] b, int off, int len) {
		byte[] out = new byte[len];
		System.arraycopy(b, off, out, 0, len);
		return out;
	}

	/**
	 * Derives the key block of SSLv3, TLS 1.0 and 1.1 from the master secret. Export suites widen
	 * the keys to state.expandedKeyLength and take the IVs from the randoms.
	 */
	public static void deriveKeyBlock(int version, boolean useMd5, MessageDigest md5, MessageDigest sha1,
			byte[] masterSecret, byte[] clientRandom, byte[] serverRandom, int macLength, int keyLength,
			int ivLength, boolean exportable, CipherContext state) {
		int size = 2 * (macLength + keyLength + (exportable ? 0 : ivLength));
		byte[] block = version == 0 ? sslMix(md5, sha1, masterSecret, serverRandom, clientRandom, size)
				: prf(md5, sha1, masterSecret, "key expansion", concat(serverRandom, clientRandom), size);
		splitKeyBlock(block, macLength, keyLength, exportable ? 0 : ivLength, state);
		if (!exportable)
			return;
		int n = state.expandedKeyLength;
		byte[] cs = concat(clientRandom, serverRandom);
		byte[] sc = concat(serverRandom, clientRandom);
		if (version == 0) {
			state.clientKey = slice(hash(md5, state.clientKey, cs), 0, n);
			state.serverKey = slice(hash(md5, state.serverKey, sc), 0, n);
			if (ivLength > 0) {
				state.clientIv = slice(hash(md5, cs), 0, ivLength);
				state.serverIv = slice(hash(md5, sc), 0, ivLength);
			}
		} else {
			state.clientKey = prf(md5, sha1, state.clientKey, "client write key", cs, n);
			state.serverKey = prf(md5, sha1, state.serverKey, "server write key", cs, n);
			if (ivLength > 0) {
				byte[] ivBlock = prf(md5, sha1, new byte[0], "IV block", cs, 2 * ivLength);
				state.clientIv = slice(ivBlock, 0, ivLength);
				state.serverIv = slice(ivBlock, ivLength, ivLength);
			}
		}
	}

	/** Derives the key block of TLS 1.2 with the SHA-256 PRF. */
	public static void deriveKeyBlockSha256(int version, byte[] masterSecret, byte[] clientRandom, byte[] serverRandom,
			int macLength, int keyLength, int ivLength, CipherContext state) throws Exception {
		byte[] block = pseudoRandomFunction(masterSecret, "key expansion".getBytes(),
				concat(serverRandom, clientRandom), 2 * (macLength + keyLength + ivLength), "SHA-256", 32, 64);
		splitKeyBlock(block, macLength, keyLength, ivLength, state);
	}

	static byte[] macHeader(long sequence, byte contentType, int version, int len) {
		byte[] h = new byte[version < 0 ? 11 : 13];
		for (int i = 0; i < 8; i++)
			h[i] = (byte) (sequence >>> (56 - 8 * i));
		h[8] = contentType;
		int p = 9;
		if (version >= 0) {
			h[p++] = 3;
			h[p++] = (byte) version;
		}
		h[p++] = (byte) (len >> 8);
		h[p] = (byte) len;
		return h;
	}

	/** The SSLv3 record MAC (MD5 or SHA-1 as useMd5 says). */
	public static byte[] computeRecordMac(boolean useMd5, MessageDigest md5, MessageDigest sha1, byte contentType,
			byte[] data, int offset, int len, byte[] macSecret, long sequence) {
		MessageDigest md = useMd5 ? md5 : sha1;
		int padLength = useMd5 ? 48 : 40;
		byte[] pad1 = new byte[padLength];
		byte[] pad2 = new byte[padLength];
		java.util.Arrays.fill(pad1, (byte) 0x36);
		java.util.Arrays.fill(pad2, (byte) 0x5c);
		md.reset();
		md.update(macSecret);
		md.update(pad1);
		md.update(macHeader(sequence, contentType, -1, len));
		md.update(data, offset, len);
		return hash(md, macSecret, pad2, md.digest());
	}

	/**
	 * The TLS record MAC: HMAC over sequence, type, version, length and data, with MD5 when useMd5
	 * is set and the other digest given otherwise (the caller passes SHA-256 for 256-bit suites).
	 */
	public static byte[] computeTlsMac(int version, boolean useMd5, MessageDigest md5, MessageDigest sha,
			byte contentType, byte[] data, int offset, int len, byte[] macSecret, long sequence, int keyBitLength) {
		byte[] body = new byte[len];
		System.arraycopy(data, offset, body, 0, len);
		return hmac(useMd5 ? md5 : sha, 64, macSecret, macHeader(sequence, contentType, version, len), body);
	}

	/** The verify data of a Finished message over the handshake messages so far. */
	public static byte[] computeFinishedData(MessageDigest md5, MessageDigest sha1, int version, byte[] masterSecret,
			byte[] handshakeMessages, boolean client) {
		if (version == 0) {
			byte[] sender = (client ? "CLNT" : "SRVR").getBytes();
			byte[] pad1 = new byte[48];
			byte[] pad2 = new byte[48];
			java.util.Arrays.fill(pad1, (byte) 0x36);
			java.util.Arrays.fill(pad2, (byte) 0x5c);
			byte[] md5Part = hash(md5, masterSecret, pad2, hash(md5, handshakeMessages, sender, masterSecret, pad1));
			byte[] shaPart = hash(sha1, masterSecret, slice(pad2, 0, 40),
					hash(sha1, handshakeMessages, sender, masterSecret, slice(pad1, 0, 40)));
			return concat(md5Part, shaPart);
		}
		byte[] seed = concat(hash(md5, handshakeMessages), hash(sha1, handshakeMessages));
		return prf(md5, sha1, masterSecret, client ? "client finished" : "server finished", seed, 12);
	}
}
