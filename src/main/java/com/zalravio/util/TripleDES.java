/*
 * Encrypts text with DESede in ECB mode with PKCS5 padding under a fixed 24-byte key and writes
 * the cipher bytes as lower-case hex. keyDecrypt parses that hex back into bytes and reverses the
 * cipher. Each call gets a fresh Cipher from getCipher, so no cipher state is shared between calls
 * or threads. Cipher and hex-parsing failures are logged and returned as null instead of thrown.
 */
package com.zalravio.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (DESede) with the key below. keyEncrypt gives lower-case hex, so the result can go
 * straight into a URL. Plain JVM code only: the stub server reads the requests with this class too.
 */
public class TripleDES {

	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	// 24字节的密钥
	private static final byte[] KEY = "zalravio-exam8-3des-key!".getBytes(StandardCharsets.UTF_8);

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private static Cipher getCipher(int mode) throws GeneralSecurityException {
		SecretKey key = new SecretKeySpec(KEY, ALGORITHM);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		return cipher;
	}

	/**
	 * Encrypts the UTF-8 bytes of the text. Returns the hex string, or null if the cipher fails.
	 */
	public static String keyEncrypt(String src) {
		try {
			// PKCS5 padding fills out 8-byte blocks, so 5 bytes of text give 8 cipher bytes (16
			// hex characters), and exactly 8 bytes give 16 cipher bytes.
			byte[] data = getCipher(Cipher.ENCRYPT_MODE).doFinal(src.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(data.length * 2);
			for (byte b : data) {
				// Masking after the shift removes sign extension: byte 0xF3 is -13, (-13 >> 4) &
				// 0x0f = 15 and -13 & 0x0f = 3, so it writes "f3".
				sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decrypts a hex string from keyEncrypt. "" gives "" (the password kept at logout is empty).
	 * Returns null if the text is not valid cipher text.
	 */
	public static String keyDecrypt(String src) {
		if (src.length() == 0) {
			return "";
		}
		try {
			byte[] data = new byte[src.length() / 2];
			for (int i = 0; i < data.length; i++) {
				// Each pair of hex digits gives one byte; values above 127, such as "f3" = 243,
				// wrap to negative through the cast, which reverses the encoder.
				data[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
			}
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}
}
