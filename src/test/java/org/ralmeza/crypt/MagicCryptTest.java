package org.ralmeza.crypt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MagicCryptTest {
    @Test
    public void decryptGivesBackWhatWasEncrypted() {
        final MagicCrypt crypt = new MagicCrypt("key", 256);
        assertEquals("héllo {\"a\":1}", crypt.decrypt(crypt.encrypt("héllo {\"a\":1}")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void decryptRefusesTextThatIsNotCipherText() {
        new MagicCrypt("key", 256).decrypt("{\"error\":\"plain\"}");
    }
}
