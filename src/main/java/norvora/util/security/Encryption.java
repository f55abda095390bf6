package norvora.util.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with AES under the key of the encryption mode. The keys of
 * the modes are read from the Encryption.properties settings beside this
 * class. The same text and mode always give the same encrypted text, so the
 * server side can compare it.
 */
/*package*/
class Encryption {

  /** Settings that hold the key of each encryption mode */
  private static final String kSettings = "Encryption.properties";

  /** Cipher transformation */
  private static final String kTransformation = "AES/ECB/PKCS5Padding";

  /**
   * Settings, read once
   */
  private static Properties stSettings;

  /**
   * Encryption mode
   */
  private int encryptionMode;

  /**
   * Sets the encryption mode.
   *
   * @param mode The encryption mode.
   */
  /*package*/void setEncryptionMode(int mode) {

    encryptionMode = mode;

  }

  /**
   * Encrypts the text under the key of the encryption mode.
   *
   * @param text The text.
   *
   * @return the encrypted text, Base64 encoded.
   *
   * @throws GeneralSecurityException If the text cannot be encrypted.
   * @throws IOException If the settings cannot be read.
   */
  /*package*/String encrypt(char[] text) throws GeneralSecurityException,
    IOException {

    byte[] key = Base64.getDecoder().decode(getSettings().getProperty("mode."
      + encryptionMode + ".key"));
    Cipher cipher = Cipher.getInstance(kTransformation);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    byte[] bytes = new String(text).getBytes(StandardCharsets.UTF_8);
    return Base64.getEncoder().encodeToString(cipher.doFinal(bytes));
  }

  /**
   * Returns the settings, reading them on first use.
   *
   * @return the settings.
   *
   * @throws IOException If the settings cannot be read.
   */
  private static synchronized Properties getSettings() throws IOException {

    if (stSettings == null) {
      Properties settings = new Properties();
      try (InputStream in = Encryption.class.getResourceAsStream(kSettings)) {
        settings.load(in);
      }
      stSettings = settings;
    }
    return stSettings;
  }

}
