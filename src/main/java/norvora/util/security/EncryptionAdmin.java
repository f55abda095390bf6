package norvora.util.security;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Encrypts text for the security package.
 */
public class EncryptionAdmin {

  /**
   * Encrypts the text in the application encryption mode.
   *
   * @param text The text.
   *
   * @return the encrypted text.
   *
   * @throws GeneralSecurityException If the text cannot be encrypted.
   * @throws IOException If the encryption settings cannot be read.
   */
  public static String encryptText(char[] text)
    throws GeneralSecurityException, IOException {

    return new ApplicationEncryption().encrypt(text);

  }

}
