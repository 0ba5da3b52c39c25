package crypto;

import static org.junit.Assert.*;

import javax.crypto.BadPaddingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

    private final AesCipher aes = AesCipher.getInstance();

    @Test
    public void hexIsTheDefaultFormatAndRoundTrips() throws Exception {
        String encrypted = aes.encrypt("login id", "key");
        // "login id" is 8 bytes and pads to one 16-byte AES block, so the result is 32 hex digits.
        assertTrue(encrypted, encrypted.matches("[0-9a-f]{32}"));
        assertEquals("login id", aes.decrypt(encrypted, "key"));
        // Equal output for equal input and key shows encryption is deterministic, and Hex is the
        // default format.
        assertEquals(encrypted, aes.encryptAs("login id", "key", AesCipher.EncodingFormat.Hex));
    }

    @Test
    public void base64RoundTrips() throws Exception {
        String encrypted = aes.encryptAs("cpCode", "key", AesCipher.EncodingFormat.Base64);
        assertFalse(encrypted.matches("[0-9a-f]+\\s*"));
        assertEquals("cpCode", aes.decryptAs(encrypted, "key", AesCipher.EncodingFormat.Base64));
    }

    /**
     * With these inputs, a wrong key surfaces as a padding failure on decrypt.
     */
    @Test(expected = BadPaddingException.class)
    public void wrongKeyFails() throws Exception {
        aes.decrypt(aes.encrypt("loginId", "right key"), "wrong key");
    }
}
