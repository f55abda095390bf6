package norvora.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NorvoraLoginModuleTest {

  private static final ResourceBundle kBundle =
    ResourceBundle.getBundle("norvora.util.security.NorvoraLoginModule");

  @BeforeAll
  static void startServer() throws Exception {
    NorvoraServer.start();
  }

  private static Subject login(String user, String password) throws LoginException {
    NorvoraLoginModule module = new NorvoraLoginModule();
    Subject subject = new Subject();
    module.initialize(subject, callbacks -> {
      ((NameCallback) callbacks[1]).setName(user);
      ((PasswordCallback) callbacks[2]).setPassword(password.toCharArray());
    }, new HashMap<>(), new HashMap<>());
    module.login();
    module.commit();
    return subject;
  }

  @Test
  void passwordLogin() throws Exception {
    Subject subject = login("jsmith", "password1");
    assertEquals(1, subject.getPublicCredentials().size());
    Map<?, ?> credential = (Map<?, ?>) subject.getPublicCredentials().iterator().next();
    assertEquals("INTERNAL\\jsmith", credential.get("com.ibm.wsspi.security.cred.uniqueId"));
    assertEquals("jsmith", credential.get("com.ibm.wsspi.security.cred.securityName"));
    assertEquals(List.of("Everyone"), credential.get("com.ibm.wsspi.security.cred.groups"));
    assertTrue(((String) credential.get("com.ibm.wsspi.security.cred.cacheKey"))
      .startsWith("INTERNAL\\jsmithNorvoraLoginModule"));

    assertEquals(kBundle.getString("error_authentication_failure"),
      assertThrows(LoginException.class, () -> login("jsmith", "wrong")).getMessage());
    assertEquals(kBundle.getString("error_username_null"),
      assertThrows(LoginException.class, () -> login("", "password1")).getMessage());
  }
}
