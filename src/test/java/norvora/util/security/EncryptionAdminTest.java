/*
 * Checks that EncryptionAdmin gives the same output for the same text and different output for
 * different text. It then decrypts that output with mode.1.key from Encryption.properties under
 * AES/ECB/PKCS5Padding and gets back the plain text, which requires the application mode to use
 * key 1.
 */
package norvora.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class EncryptionAdminTest {

  @Test
  void encryptsWithTheApplicationKey() throws Exception {
    String encrypted = EncryptionAdmin.encryptText("secret".toCharArray());

    assertNotEquals("secret", encrypted);
    assertEquals(encrypted, EncryptionAdmin.encryptText("secret".toCharArray()));
    assertNotEquals(encrypted, EncryptionAdmin.encryptText("secret2".toCharArray()));

    Properties settings = new Properties();
    try (InputStream in = Encryption.class.getResourceAsStream("Encryption.properties")) {
      settings.load(in);
    }
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
      Base64.getDecoder().decode(settings.getProperty("mode.1.key")), "AES"));
    // The Base64 decode undoes encrypt's last step; a different key would throw on the padding or
    // give other text.
    byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));
    assertEquals("secret", new String(plain, StandardCharsets.UTF_8));
  }
}
