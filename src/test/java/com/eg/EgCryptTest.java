package com.eg;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EgCryptTest {

	@Test
	void decryptReversesEncrypt() {
		// The empty string, the words "none" and "null", a newline, non-ASCII text with a
		// surrogate pair and a long value must all round-trip.
		String[] values = { "", "none", "null", "pa$$ w\u00f6rd\n\ud83d\ude00", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx" };
		for (int i = 0; i < values.length; i++) {
			String enc = EgCrypt.encrypt(values[i]);
			assertEquals(values[i], EgCrypt.decrypt(enc));
			assertEquals(-1, enc.indexOf('\n'));
		}
		assertNotEquals("secret", EgCrypt.encrypt("secret"));
		assertEquals("none", EgCrypt.decrypt("none"));
		assertEquals("", EgCrypt.decrypt(""));
		// oldencrypt must be deterministic, because headers are checked by equality with a fresh
		// oldencrypt of the expected text.
		assertEquals(EgCrypt.oldencrypt("header"), EgCrypt.oldencrypt("header"));
	}
}
