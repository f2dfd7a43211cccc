/*
 * Encrypts and decrypts byte arrays with Triple DES, using the provider's default mode and padding
 * for DESede and a 24-byte key derived from a password string. Both operations log any failure and
 * return null instead of throwing.
 */
package telleRa;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesUtil {
    public static final String ALGORITHM = "DESede";

    public static String getLogTag(){
        return "PET77";
    }

    public static byte[] encrypt(byte[] source, String keyString) {
        try {
            SecretKeySpec key = new SecretKeySpec(buildKey(keyString), ALGORITHM);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(source);
        } catch (NoSuchAlgorithmException e) {
        	PetLogger.logErrorWithException(getLogTag(), "", e);
        } catch (NoSuchPaddingException e) {
        	PetLogger.logErrorWithException(getLogTag(), "", e);
        } catch (Exception e) {
        	PetLogger.logErrorWithException(getLogTag(), "", e);
        }

        return null;

    }

    /**
     * Decryption works only with the same keyString used to encrypt, since buildKey derives the
     * same bytes from it each time.
     */
    public static byte[] decrypt(byte[] source, String keyString) {
        try {
            SecretKeySpec key = new SecretKeySpec(buildKey(keyString), ALGORITHM);

            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(source);
        } catch (NoSuchAlgorithmException e) {
        	PetLogger.logErrorWithException(getLogTag(), "", e);
        } catch (NoSuchPaddingException e) {
        	PetLogger.logErrorWithException(getLogTag(), "", e);
        } catch (Exception e) {
        	PetLogger.logErrorWithException(getLogTag(), "", e);
        }

        return null;

    }

    /**
     * Copies the password's UTF-8 bytes into 24 bytes. A shorter password leaves zeros after it,
     * so abc gives 3 bytes then 21 zeros. Bytes past the 24th are dropped, so passwords sharing
     * their first 24 bytes give the same key. A null password throws, which encrypt and decrypt
     * catch.
     */
    public static byte[] buildKey(String password) throws UnsupportedEncodingException {
        byte[] key = new byte[24];
        byte[] temp = password.getBytes("UTF-8");
        if (key.length > temp.length) {
            System.arraycopy(temp, 0, key, 0, temp.length);
        } else {
            System.arraycopy(temp, 0, key, 0, key.length);
        }

        return key;
    }
}
