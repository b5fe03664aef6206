/*
 * Encrypts and decrypts strings by password-based DES, with a key derived once from a passphrase,
 * and carries the cipher bytes as Base64 text. Both directions go through run, so text decrypts
 * only under an instance built from the same passphrase.
 */
package client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

// Password-based DES, the encrypted text as Base64 so that it fits in the config file.
public class DesEncrypter {
  private static final byte[] SALT = {(byte)0xA9, (byte)0x9B, (byte)0xC8, (byte)0x32, (byte)0x56, (byte)0x35, (byte)0xE3, (byte)0x03};
  private static final int ITERATIONS = 19;
  private SecretKey key;

  public DesEncrypter(String passphrase) throws GeneralSecurityException {
    key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(passphrase.toCharArray()));
  }

  /**
   * Each call sets up a fresh Cipher with the fixed salt and count, so changing SALT or ITERATIONS
   * makes text encrypted before unreadable.
   */
  private byte[] run(int mode, byte[] data) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(key.getAlgorithm());
    cipher.init(mode, key, new PBEParameterSpec(SALT, ITERATIONS));
    return cipher.doFinal(data);
  }

  public String encrypt(String str) throws GeneralSecurityException {
    return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, str.getBytes(StandardCharsets.UTF_8)));
  }

  public String decrypt(String str) throws GeneralSecurityException {
    // Input that is not Base64 fails in the decoder with IllegalArgumentException, which this
    // method does not turn into GeneralSecurityException.
    return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(str)), StandardCharsets.UTF_8);
  }
}
