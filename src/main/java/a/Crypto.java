/*
 * Encrypts and decrypts arrays of strings with MagicCrypt at 256 bits, keyed either by a base key
 * alone or by the base key plus part of an MD5 hex digest of a salt. It also builds picture URLs
 * sorted into buckets by a CRC32 of the picture name. The public encrypt and decrypt methods pick
 * the plain or salted path by whether a salt is null. md5 and toHex supply the lowercase hex
 * digest used for salting.
 */
package a;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import org.ralmeza.crypt.MagicCrypt;

final class Crypto {
	private static String[] decryptWithSalt(final String baseKey, final String[] encryptedMessages, final String encryptSalt) {
		final String[] decryptedMessages = new String[encryptedMessages.length];

		// Key is baseKey followed by the first six hex characters of the MD5 of encryptSalt; one
		// MagicCrypt instance serves every element.
		final MagicCrypt crypt = new MagicCrypt(baseKey + md5(encryptSalt).substring(0, 6), 256);
		for (int i = 0; i < decryptedMessages.length; i++) {
			final String encryptedMessage = encryptedMessages[i];
			// A null element becomes an empty string, so the output always has the input's length.
			if (encryptedMessage == null) {
				decryptedMessages[i] = "";
			} else {
				decryptedMessages[i] = crypt.decrypt(encryptedMessage);
			}
		}

		return decryptedMessages;
	}

	private static String[] decryptPlain(final String baseKey, final String[] encryptedMessages) {
		final String[] decryptedMessages = new String[encryptedMessages.length];

		final MagicCrypt crypt = new MagicCrypt(baseKey, 256);
		for (int i = 0; i < decryptedMessages.length; i++) {
			final String encryptedMessage = encryptedMessages[i];
			if (encryptedMessage == null) {
				decryptedMessages[i] = "";
			} else {
				decryptedMessages[i] = crypt.decrypt(encryptedMessage);
			}
		}

		return decryptedMessages;
	}

	private static String[] encryptWithSalt(final String baseKey, final String[] plainMessages, final String baseSalt, final String encryptSalt) {
		final String[] encryptedMessages = new String[plainMessages.length];

		// Key appends hex characters 1 through 10 of the MD5 of baseSalt concatenated with
		// encryptSalt.
		final MagicCrypt crypt = new MagicCrypt(baseKey + md5(baseSalt + encryptSalt).substring(1, 11), 256);
		for (int i = 0; i < encryptedMessages.length; i++) {
			final String plainMessage = plainMessages[i];
			if (plainMessage == null) {
				encryptedMessages[i] = "";
			} else {
				encryptedMessages[i] = crypt.encrypt(plainMessage);
			}
		}

		return encryptedMessages;
	}

	private static String[] encryptPlain(final String baseKey, final String[] plainMessages) {
		final String[] encryptedMessages = new String[plainMessages.length];

		final MagicCrypt crypt = new MagicCrypt(baseKey, 256);
		for (int i = 0; i < encryptedMessages.length; i++) {
			final String plainMessage = plainMessages[i];
			if (plainMessage == null) {
				encryptedMessages[i] = "";
			} else {
				encryptedMessages[i] = crypt.encrypt(plainMessage);
			}
		}

		return encryptedMessages;
	}

	public static String[] encrypt(final String baseKey, final String[] plainMessages, final String baseSalt, final String encryptSalt) {
		// A null key yields null instead of an array; otherwise a null baseSalt selects the
		// unsalted key and encryptSalt is ignored.
		if (baseKey == null) {
			return null;
		} else {
			if (baseSalt == null) {
				return encryptPlain(baseKey, plainMessages);
			} else {
				return encryptWithSalt(baseKey, plainMessages, baseSalt, encryptSalt);
			}
		}
	}

	public static String[] decrypt(final String baseKey, final String[] encryptedMessages, final String encryptSalt) {
		if (encryptSalt == null) {
			return decryptPlain(baseKey, encryptedMessages);
		} else {
			return decryptWithSalt(baseKey, encryptedMessages, encryptSalt);
		}
	}

	public static String buildPicUrl(final String picPathID, final String appName, final String picName) {
		final CRC32 crc32 = new CRC32();

		try {
			final InputStream is = new ByteArrayInputStream(picName.getBytes("UTF-8"));

			final byte[] buffer = new byte[10];
			int i;
			while ((i = is.read(buffer)) >= 0) {
				crc32.update(buffer, 0, i);
			}

			// CRC32 values are non-negative, so the bucket falls in 1..32; e.g. a CRC of 100 gives
			// 100 % 32 = 4, plus one is "5".
			final String hd = String.valueOf(Math.abs(crc32.getValue()) % 32 + 1);

			// picPathID is used with no separator after it, giving picPathID + appName + "/5/" +
			// picName + ".jpg".
			final StringBuilder sb = new StringBuilder(picPathID);

			sb.append(appName);

			sb.append("/");

			sb.append(hd);

			sb.append("/");

			sb.append(picName);

			sb.append(".jpg");

			return sb.toString();
		} catch (final Exception e) {
			return null;
		}
	}

	private static String md5(final String s) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			final byte[] messageDigest = digest.digest();
			return toHex(messageDigest);
		} catch (final Exception e) {
			return null;
		}
	}

	private static String toHex(final byte[] bytes) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// A byte below 0x10 has a zero high nibble, so the leading 0 keeps each byte at two
			// hex digits and an MD5 digest at 32 characters.
			if ((bytes[i] & 0xf0) == 0) {
				builder.append("0");
			}

			builder.append(Integer.toHexString(bytes[i] & 0xFF));
		}

		return builder.toString().toLowerCase();
	}
}
