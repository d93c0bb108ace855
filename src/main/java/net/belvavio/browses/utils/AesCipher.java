/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key from a fixed
 * string and a shared static IV, and carries ciphertext as Base64 text. encrypt turns UTF-8 text
 * into Base64, and decrypt reverses it with the same key and IV. The IV is only filled in when
 * getInstance first constructs the singleton, so getInstance must run before either static method;
 * until then the IV is empty and cipher initialisation throws InvalidAlgorithmParameterException.
 */
package net.belvavio.browses.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
  private static volatile AesCipher instance;
  private static String iv = "";

  private AesCipher() {
    iv = "YOUR_IV_16_BYTES";
  }

  public static String decrypt(String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

      // AES accepts only 16-, 24- or 32-byte keys; any other length makes init throw
      // InvalidKeyException.
      SecretKeySpec skeySpec = new SecretKeySpec("YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes(), "AES");

      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes("UTF-8")));
      // Flag 0 is Base64.DEFAULT, which also accepts the line-wrapped text encrypt produces.
      byte[] bytes = Base64.decode(text.getBytes(), 0);

      // doFinal throws BadPaddingException when the key, IV or ciphertext don't match.
      return new String(cipher.doFinal(bytes), "UTF-8");
  }

  /**
   * Double-checked locking on the volatile field means racing threads still create a single
   * instance and set the IV.
   */
  public static AesCipher getInstance() {
    if (instance == null) {
      synchronized (AesCipher.class) {
        if (instance == null) {
          instance = new AesCipher();
        }
      }
    }
    return instance;
  }

  public static String encrypt(String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKeySpec skeySpec = new SecretKeySpec("YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes(), "AES");

    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
    byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
    // DEFAULT encoding wraps long output with newlines, so the returned string can contain line
    // breaks.
    return new String(Base64.encode(encrypted, 0));
  }
}
