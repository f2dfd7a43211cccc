package telleRa;

import java.security.SecureRandom;

/**
 * Source of the random bytes of the own TLS client's pre-master secret.
 */
public class EntropySeeder {

	static final SecureRandom random = new SecureRandom();

	/** Fills len bytes of dest from offset with random bytes. */
	public static void fillRandom(byte[] dest, int offset, int len) {
		byte[] bytes = new byte[len];
		random.nextBytes(bytes);
		System.arraycopy(bytes, 0, dest, offset, len);
	}
}
