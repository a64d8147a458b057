package nl.allemex.pt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void passwordHashIsSaltedMd5Hex() throws Exception {
		Util util = new Util();
		String hash = util.hashValue("secret");
		assertTrue(hash.matches("[0-9a-f]{32}"));
		assertEquals(hash, util.hashValue("secret"));
		assertNotEquals(hash, util.hashValue("Secret"));
		assertEquals("", util.hashValue(""));
	}
}
