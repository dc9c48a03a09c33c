/*
 * Runs one POST off the caller's thread and hands the reply to the client's callback, if one is
 * set.
 */
package a;

import org.ralmeza.network.POST;

class ResponseThread extends Thread {
	final POST post;
	final int requestID;
	final MeetiBase meetiBase;

	ResponseThread(final MeetiBase meetiBase, final POST post, final int requestID) {
		this.meetiBase = meetiBase;
		this.post = post;
		this.requestID = requestID;
	}

	public void run() {
		post.open();

		if (meetiBase.callback != null) {
			final byte[] result = (byte[]) post.getResult();
			if (result == null) {
				meetiBase.callback.meetiResult(requestID, null);
			} else {
				try {
					final String encryptedMessage = new String(result, "UTF-8");
					try {
						// The reply is decoded as UTF-8 and decrypted with apiKey without salt; if
						// decryption throws, the raw text is delivered instead.
						final String decryptedMessage = Crypto.decrypt(meetiBase.apiKey, new String[] { encryptedMessage }, null)[0];
						meetiBase.callback.meetiResult(requestID, decryptedMessage);
					} catch (final Exception e) {
						meetiBase.callback.meetiResult(requestID, encryptedMessage);
					}
				} catch (final Exception e) {
					meetiBase.callback.meetiResult(requestID, null);
				}
			}
		}
	}
}
