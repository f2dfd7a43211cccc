package telleRa;

import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * Signs the handshake hashes for the client's CertificateVerify message: MD5 and SHA-1 hashes
 * with an RSA key (PKCS#1 block type 1), the SHA-1 hash alone with a DSA key (DHE_DSS).
 */
public class CertificateVerifyBuilder {

	String keyExchange;
	PrivateKey privateKey;
	byte[] md5Hash;
	byte[] sha1Hash;

	public CertificateVerifyBuilder(String keyExchange) {
		this.keyExchange = keyExchange;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setMd5Hash(byte[] md5Hash) {
		this.md5Hash = md5Hash;
	}

	public void setSha1Hash(byte[] sha1Hash) {
		this.sha1Hash = sha1Hash;
	}

	/** The signature bytes. */
	public byte[] build() throws Exception {
		if (keyExchange.startsWith("DHE_DSS")) {
			Signature dsa = Signature.getInstance("NONEwithDSA");
			dsa.initSign(privateKey);
			dsa.update(sha1Hash);
			return dsa.sign();
		}
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, privateKey);
		return rsa.doFinal(TlsUtil.concat(md5Hash, sha1Hash));
	}
}
