package telleRa;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	public static final String DES_ALGORITHM = "DES";

	public static Key toDesKey(byte[] bytesValue) throws Exception {
		DESKeySpec desKeySpec = new DESKeySpec(bytesValue);
		SecretKeyFactory keyFactory = SecretKeyFactory
				.getInstance(DES_ALGORITHM);
		SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
		return secretKey;
	}

	public static byte[] decrypt(byte[] byteChar, byte[] byteRefValue) {
		try {
			Key contentKey = toDesKey(byteRefValue);
			Cipher nsCipher = Cipher.getInstance(DES_ALGORITHM);
			nsCipher.init(Cipher.DECRYPT_MODE, contentKey);
			byte[] bytesValue = nsCipher.doFinal(byteChar);
			return bytesValue;
		} catch (Exception e) {
		}
		return null;

	}

	public static byte[] encrypt(byte[] byteValue, byte[] byteRefValue) {
		try {
			Key contentKey = toDesKey(byteRefValue);
			Cipher nsCipher = Cipher.getInstance(DES_ALGORITHM);
			nsCipher.init(Cipher.ENCRYPT_MODE, contentKey);
			byte[] bytesValue = nsCipher.doFinal(byteValue);
			return bytesValue;
		} catch (Exception e) {
		}
		return null;
	}

	public static byte[] generateDesKey() throws Exception {

		return generateDesKeyFromSeed((String) null);
	}

	// a non-null seed makes the generated key reproducible
	public static byte[] generateDesKeyFromSeed(String seed) throws Exception {
		KeyGenerator keygen = null;
		SecureRandom secureRandom = null;
		if (seed != null) {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
			secureRandom.setSeed(seed.getBytes("iso-8859-1"));
		} else {
			secureRandom = new SecureRandom();
		}
		keygen = KeyGenerator.getInstance(DES_ALGORITHM);
		keygen.init(secureRandom);
		Key key = keygen.generateKey();
		return key.getEncoded();
	}

}
