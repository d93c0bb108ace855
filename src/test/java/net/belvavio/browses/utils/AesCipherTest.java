/*
 * Checks that the shared cipher instance turns a password into text that differs from it and that
 * decrypting that text gives back the original.
 */
package net.belvavio.browses.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {
    @Test
    public void storedPasswordDecryptsToWhatWasSaved() throws Exception {
        AesCipher cipher = AesCipher.getInstance();
        // The non-ASCII character makes the round trip cover multi-byte UTF-8 text too.
        String stored = cipher.encrypt("s3cret pässword");
        assertNotEquals("s3cret pässword", stored);
        assertEquals("s3cret pässword", cipher.decrypt(stored));
    }
}
