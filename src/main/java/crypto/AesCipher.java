/*
 * Encrypts and decrypts strings with AES using a key built from a password string, and carries the
 * ciphertext as hex or Base64 text. One shared instance is reached through getInstance; it keeps
 * no per-call state in fields, so each call builds its own key spec and Cipher. The plain encrypt
 * and decrypt calls forward to the As variants with the hex default. Text written by encryptAs in
 * one format can only be read back by decryptAs with the same format and the same password.
 */
package crypto;

import app.util.HexCodec;
import app.util.KeyPadding;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static AesCipher instance = new AesCipher();

    public enum EncodingFormat {Hex, Base64}
    public final static EncodingFormat defaultFormat = EncodingFormat.Hex;

    private AesCipher() {}
    public static AesCipher getInstance() {
        return instance;
    }

    public String decrypt(String encryptedString, String password)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        return decryptAs(encryptedString, password, defaultFormat);
    }

    public String decryptAs(String encryptedString, String password, EncodingFormat format)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // The key bytes come from the password in the platform default charset and go through
        // KeyPadding.copyOf with length 16; encryptAs builds its key the same way, which is what
        // lets the two directions meet.
        byte[] keyBytes = KeyPadding.copyOf(password.getBytes(), 16);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        // A fresh Cipher is made on every call; with PKCS5 padding, doFinal in decrypt mode can
        // throw BadPaddingException when the key or the input does not match.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] decrypted = null;

        if (format == EncodingFormat.Hex)
        {
            decrypted = cipher.doFinal(HexCodec.decode(encryptedString));
        }
        else if (format == EncodingFormat.Base64)
        {
            decrypted = cipher.doFinal(Base64.decode(encryptedString, Base64.DEFAULT));
        }
        else
        {
            // The enum has only Hex and Base64, both handled above, so only a null format reaches
            // this branch, which returns null instead of throwing.
            return null;
        }

        // The bytes become a String in the platform default charset, mirroring getBytes in
        // encryptAs.
        return new String(decrypted);
    }

    public String encrypt(String inputString, String key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        return encryptAs(inputString, key, defaultFormat);
    }

    public String encryptAs(String inputString, String key, EncodingFormat format)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        byte[] keyBytes = KeyPadding.copyOf(key.getBytes(), 16);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // The input is encrypted before the format is checked, so a null format still runs the
        // cipher and then returns null.
        byte[] encrypted = cipher.doFinal(inputString.getBytes());

        if (format == EncodingFormat.Hex)
        {
            return HexCodec.encode(encrypted);
        }
        else if (format == EncodingFormat.Base64)
        {
            // Base64.DEFAULT output can contain line breaks; decryptAs decodes with the same flag.
            return new String(Base64.encode(encrypted, Base64.DEFAULT));
        }
        else
        {
            return null;
        }
    }
}
