/*
 * Encrypts and decrypts strings with AES in ECB mode without cipher padding, and Base64-encodes
 * the ciphertext. The key text is read from a system property when each instance is built, then
 * padded with dots. The plaintext is padded with spaces to a multiple of 16 bytes, because the
 * NoPadding transform rejects partial blocks. encrypt reuses the cipher set up in the constructor,
 * while decrypt builds its own decrypting cipher from the same padded key.
 */
package com.telverix.common.crypto;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**

 * The Encryption is done using AES Apache Base 64 encoding is also used.
 * The key is read from the system property {@code capillary.cipher.key}.
 * 
 * 
 */
public class CapillaryCipher {

	private String humanreadable = System.getProperty("capillary.cipher.key", "PLACEHOLDER_KEY");

	private String key;

	private int keyLength = 16;

	public static String test = "symsym";

	/**
	 * Shared by all instances: when false, encrypt and decrypt only Base64-encode and decode.
	 */
	public static boolean AESFLAG = true;

	private Cipher cipher;

	private SecretKeySpec keyspec;

	public CapillaryCipher() {

		try {
			
			keyLength = 16;
			key = padKeyString(humanreadable);
			keyspec = new SecretKeySpec(key.getBytes(), "AES");
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keyspec);

		} catch (Exception ex) {

		}
	}
	
	public CapillaryCipher(int keyStrength) throws Exception {
			keyLength = keyStrength;
			key = padKeyString(humanreadable);
			keyspec = new SecretKeySpec(key.getBytes(), "AES");
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keyspec);
			
	}


	public String encrypt(String str) throws Exception {

		// A null input encrypts as the empty string, which padString turns into one full block of
		// 16 spaces.
		if (str == null)
			str = "";

		Base64 base64 = new Base64();
		if (AESFLAG)
			return new String(base64.encode(cipher.doFinal(padString(str).getBytes())));
		else {
			return new String(base64.encode(str.getBytes()));
		}

	}
	
	public String decrypt(String str) throws Exception {

		if (str == null)
			return "";
		Base64 dec = new Base64();
		byte[] encrypted = dec.decode(str.getBytes());
		if (!AESFLAG)
			return new String(encrypted);
		SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, keyspec);
		byte[] decrypted = cipher.doFinal(encrypted);
		// trim drops the space padding, and with it any leading or trailing whitespace the
		// original text had.
		return new String(decrypted).trim();

	}

	
	public static void main(String[] args) throws UnsupportedEncodingException, Exception {

		CapillaryCipher capillaryCipher = new CapillaryCipher();
		
		// The Base64 output is URL-encoded because it can contain '+', '/' and '='.
		String encodedURL = URLEncoder.encode(capillaryCipher.encrypt("test.user@mail.example"),"UTF-8");
		System.out.println(encodedURL);
	}

	private String padString(String source) {
		char paddingChar = ' ';
		int size = 16;
		// At least one pad char is always added: a 5-byte string gets 11 spaces, and a 16-byte
		// string gets 16 more to reach 32.
		int x = source.getBytes().length % size;
		int padLength = size - x;
		for (int i = 0; i < padLength; i++) {
			source += paddingChar;
		}
		return source;
	}

	private String padKeyString(String source) {
		char paddingChar = '.';
		int size = this.keyLength;
		// With keyLength 16, a 10-byte key text gets 6 dots to make 16 bytes, while a 16-byte one
		// gets 16 dots to make 32.
		int x = source.getBytes().length % size;
		int padLength = size - x;

		for (int i = 0; i < padLength; i++) {
			source += paddingChar;
		}

		return source;
	}


}
