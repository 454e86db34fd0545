/*
 * Tests that AuthenticationKey builds keys which CapillaryCipher decrypts to the module's key
 * followed by an expiry in milliseconds. It also checks that the cipher round-trips text and takes
 * its key from the capillary.cipher.key system property.
 */
package com.telverix.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;

import org.junit.Test;

public class AuthenticationKeyTest {

	@Test
	public void generatedKeyDecryptsToTheModuleKeyAndItsExpiry() throws Exception {
		long before = System.currentTimeMillis();
		String decrypted = new CapillaryCipher().decrypt(AuthenticationKey.generateKey(AuthenticationKey.Module.CRON));
		String moduleKey = AuthenticationKey.Module.CRON.getKey();
		assertTrue(decrypted.startsWith(moduleKey));
		long expiry = Long.parseLong(decrypted.substring(moduleKey.length()));
		// The expiry must lie between the test's start and end times plus VALID_TILL, so it is the
		// generation time plus VALID_TILL.
		assertTrue(expiry >= before + AuthenticationKey.VALID_TILL && expiry <= System.currentTimeMillis() + AuthenticationKey.VALID_TILL);
	}

	@Test
	public void encryptsAndDecryptsAndMainPrintsItUrlEncoded() throws Exception {
		CapillaryCipher cipher = new CapillaryCipher();
		String encrypted = cipher.encrypt("exactly 16 bytes and more");
		assertEquals("exactly 16 bytes and more", cipher.decrypt(encrypted));
		// Encrypting null and decrypting the result gives the empty string.
		assertEquals("", cipher.decrypt(cipher.encrypt(null)));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// main prints one value, URL-encoded; decoding and decrypting it must give back a
			// fixed test address.
			CapillaryCipher.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("test.user@mail.example", cipher.decrypt(URLDecoder.decode(printed.toString().trim(), "UTF-8")));
	}

	@Test
	public void theKeyComesFromItsSetting() throws Exception {
		// While the property is set, two separate cipher instances share its key. Once it is
		// cleared, a new cipher with its default key must not recover "secret".
		System.setProperty("capillary.cipher.key", "a deployment's own key");
		String encrypted;
		try {
			encrypted = new CapillaryCipher().encrypt("secret");
			assertEquals("secret", new CapillaryCipher().decrypt(encrypted));
		} finally {
			System.clearProperty("capillary.cipher.key");
		}
		assertNotEquals("secret", new CapillaryCipher().decrypt(encrypted));
	}
}
