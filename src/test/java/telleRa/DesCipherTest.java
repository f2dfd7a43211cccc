package telleRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** DES keys made from a seed. */
public class DesCipherTest {

	@Test
	public void oneSeedGivesOneKey() throws Exception {
		byte[] key = DesCipher.generateDesKeyFromSeed("seed one");
		byte[] secret = DesCipher.encrypt("secret text".getBytes(), key);
		assertArrayEquals("secret text".getBytes(), DesCipher.decrypt(secret, DesCipher.generateDesKeyFromSeed("seed one")));
		assertFalse(Arrays.equals(key, DesCipher.generateDesKeyFromSeed("seed two")));
	}
}
