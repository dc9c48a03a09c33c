package org.ralmeza.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text cipher: the key of the given bits (128, 192 or 256) is the SHA-256 hash of the key text;
 * the cipher text is the Base64 of a random IV followed by the AES/CBC output.
 */
public class MagicCrypt {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key;

	public MagicCrypt(final String key, final int bits) {
		try {
			final byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			this.key = new SecretKeySpec(Arrays.copyOf(hash, bits / 8), "AES");
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(final String text) {
		try {
			final byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			final byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			final byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @throws IllegalArgumentException
	 *             when the text is not cipher text of this key.
	 */
	public String decrypt(final String text) {
		final byte[] in = Base64.getDecoder().decode(text);
		if (in.length <= IV_LENGTH) {
			throw new IllegalArgumentException("Not cipher text.");
		}
		try {
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (final GeneralSecurityException e) {
			throw new IllegalArgumentException("Not cipher text.", e);
		}
	}
}
