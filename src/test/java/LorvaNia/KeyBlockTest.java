/*
 * Checks the byte layout that a key block serializes to.
 */
package LorvaNia;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class KeyBlockTest {
	@Test
	public void nullAndEmptyArraysBothWriteCountZero() {
		KeyBlock block = new KeyBlock();
		block.version = 1;
		block.key = new byte[] {7, 8};
		block.iv = null;
		block.mac = new byte[0];
		// Counts are four big-endian bytes: the key gives 0,0,0,2,7,8, and the null iv writes the
		// same zero count as the empty mac.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 2, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, block.serialize());
	}
}
