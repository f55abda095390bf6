/*
 * Drives NorvoraLoginModule through initialize, login, commit, abort and logout, with the
 * LoginBean started once before all tests. Results are read from the one Map the module puts into
 * the Subject's public credentials. Failures are matched by message against the module's resource
 * bundle. A test that needs a clean module builds a new NorvoraLoginModuleTest.
 */
package norvora.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The module's jobs, driven as JAAS drives it, with the example's callback
 * handler playing WebSphere's and the Norvora server stand-in behind it.
 */
class NorvoraLoginModuleTest {

  /**
   * Expected messages and trace lines are looked up by key in this bundle rather than written out,
   * so the tests follow the bundle's text.
   */
  private static final ResourceBundle kBundle =
    ResourceBundle.getBundle("norvora.util.security.NorvoraLoginModule");

  // Each instance drives one module with one Subject.
  private final Subject subject = new Subject();

  private final NorvoraLoginModule module = new NorvoraLoginModule();

  @BeforeAll
  static void startServer() throws Exception {
    NorvoraServer.start();
  }

  /** initialize and login with the options and the handler's arguments. */
  private boolean login(Map<String, String> options, String... args)
    throws LoginException {
    // Options go in as given and the shared state map is empty; initialize must come before login.
    module.initialize(subject, new NorvoraLoginExample.Handler(args),
      new HashMap<>(), options);
    return module.login();
  }

  /** login and commit; returns the Subject's credentials. */
  private Set<Object> commit(Map<String, String> options, String... args)
    throws LoginException {
    // Asserts that both steps return true, so this serves only logins that should succeed;
    // failures go through assertFailsWith.
    assertTrue(login(options, args));
    assertTrue(module.commit());
    return subject.getPublicCredentials();
  }

  /**
   * Fails unless there is exactly one credential, then reads its unique ID, which has the form
   * <user type>\<user name>, as in INTERNAL\jsmith.
   */
  private static String uniqueIdOf(Set<Object> credentials) {
    assertEquals(1, credentials.size());
    return (String) ((Map<?, ?>) credentials.iterator().next()).get(
      "com.ibm.wsspi.security.cred.uniqueId");
  }

  private static void assertFailsWith(String key, Map<String, String> options,
    String... args) {
    // Runs the login on a fresh test instance so this instance's module and Subject stay
    // untouched, and requires the LoginException message to equal the bundle text for key.
    assertEquals(kBundle.getString(key), assertThrows(LoginException.class,
      () -> new NorvoraLoginModuleTest().login(options, args)).getMessage());
  }

  @Test
  void passwordLogin() throws Exception {
    Set<Object> credentials = commit(Map.of(), "jsmith", "--password", "password1");
    assertEquals("INTERNAL\\jsmith", uniqueIdOf(credentials));
    Map<?, ?> credential = (Map<?, ?>) credentials.iterator().next();
    assertEquals("jsmith", credential.get("com.ibm.wsspi.security.cred.securityName"));
    assertEquals(List.of("Everyone"), credential.get("com.ibm.wsspi.security.cred.groups"));
    // Only the prefix is checked: the unique ID followed by NorvoraLoginModule; what comes after
    // may vary.
    assertTrue(((String) credential.get("com.ibm.wsspi.security.cred.cacheKey"))
      .startsWith("INTERNAL\\jsmithNorvoraLoginModule"));

    assertFailsWith("error_authentication_failure", Map.of(),
      "jsmith", "--password", "wrong");
    // An empty user name gets its own message, error_username_null, rather than an authentication
    // failure.
    assertFailsWith("error_username_null", Map.of(), "", "--password", "password1");

    // A failed login closes the naming context too.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, OpenContexts.class.getName());
    try {
      assertFailsWith("error_authentication_failure", Map.of(),
        "jsmith", "--password", "wrong");
      assertEquals(0, OpenContexts.open);
    } finally {
      // Cleared in finally so later tests return to the default factory.
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }
  }

  /** The CosNaming contexts, counting those opened and not yet closed. */
  public static class OpenContexts implements InitialContextFactory {
    /**
     * Static because JNDI builds its own factory instance from the class name, so the test reads
     * the count through the class.
     */
    static int open;

    public Context getInitialContext(Hashtable<?, ?> environment)
      throws NamingException {
      Hashtable<Object, Object> cosNaming = new Hashtable<>(environment);
      // The copied environment still names this factory, so it is replaced with the CosNaming
      // factory; otherwise the new InitialContext would call back into this method.
      cosNaming.put(Context.INITIAL_CONTEXT_FACTORY,
        "org.glassfish.jndi.cosnaming.CNCtxFactory");
      open++;
      // The count rises for each context made and falls in close, so a context never closed leaves
      // it above zero.
      return new InitialContext(cosNaming) {
        public void close() throws NamingException {
          open--;
          super.close();
        }
      };
    }
  }

  @Test
  void userTypeFromTheRequest() throws Exception {
    String[] external = { "acitizen", "--password", "password3", "--type", "EXTERNAL" };
    // The user type comes from the request's user_type parameter; without --type it is INTERNAL,
    // as in passwordLogin.
    assertEquals("EXTERNAL\\acitizen", uniqueIdOf(commit(Map.of(), external)));
    // The type reaches the registry: an internal user is unknown as EXTERNAL.
    assertFailsWith("error_authentication_failure", Map.of(),
      "jsmith", "--password", "password1", "--type", "EXTERNAL");

    // With EXTERNAL in user_registry_enabled_types ("OTHER, EXTERNAL", space after the comma)
    // commit adds nothing. With EXTERNAL in user_registry_disabled_types the credential appears
    // even though user_registry_enabled is true.
    assertTrue(new NorvoraLoginModuleTest().commit(
      Map.of("user_registry_enabled_types", "OTHER, EXTERNAL"), external).isEmpty());
    assertEquals("EXTERNAL\\acitizen", uniqueIdOf(new NorvoraLoginModuleTest().commit(
      Map.of("user_registry_enabled", "true", "user_registry_disabled_types", "EXTERNAL"),
      external)));
  }

  @Test
  void ltpaToken() throws Exception {
    // The token alone carries the unique ID, so no user name or password is given; "mjones" lacks
    // the user: prefix and slash and fails with error_ltpa_token_invalid.
    assertEquals("INTERNAL\\mjones",
      uniqueIdOf(commit(Map.of(), "--token", "user:norvora/mjones")));
    assertFailsWith("error_ltpa_token_invalid", Map.of(), "--token", "mjones");
  }

  @Test
  void passThroughWithoutTheRegistry() throws Exception {
    assertTrue(commit(Map.of(), "nobody", "--no-login").isEmpty());
    Map<String, String> excluded = Map.of("exclude_usernames", "ops; batch",
      "exclude_usernames_delimiter", ";");
    // The names are split on ';' with a space after it; batch, which is listed, and websphere,
    // which is not, both commit with no credentials and no password.
    assertTrue(new NorvoraLoginModuleTest().commit(excluded, "batch").isEmpty());
    assertTrue(new NorvoraLoginModuleTest().commit(excluded, "websphere").isEmpty());
  }

  @Test
  void identityOnlyWithoutPassword() throws Exception {
    // Without a password, mjones gets in under check_identity_only. With the registry option left
    // at its default nothing is added; with user_registry_enabled false the credential appears.
    assertTrue(commit(Map.of("check_identity_only", "true"), "mjones").isEmpty());
    assertEquals("INTERNAL\\mjones", uniqueIdOf(new NorvoraLoginModuleTest().commit(
      Map.of("check_identity_only", "true", "user_registry_enabled", "false"), "mjones")));
    assertFailsWith("error_authentication_failure",
      Map.of("check_identity_only", "true"), "nobody");
  }

  @Test
  void abortAndLogoutClearCredentials() throws Exception {
    // Without a password the credentials are added before the identity check fails.
    assertThrows(LoginException.class, () -> login(
      Map.of("check_identity_only", "true", "user_registry_enabled", "false"), "nobody"));
    assertFalse(subject.getPublicCredentials().isEmpty());
    // abort answers false yet still clears what the failed login added.
    assertFalse(module.abort());
    assertTrue(subject.getPublicCredentials().isEmpty());

    // Reuses the same module and Subject: initialize runs again, and logout then removes the
    // committed credential.
    commit(Map.of(), "jsmith", "--password", "password1");
    assertTrue(module.logout());
    assertTrue(subject.getPublicCredentials().isEmpty());
  }

  @Test
  void traceUsesTheBundle() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    // System.out is swapped for a buffer so the trace can be read, and is restored in finally even
    // if commit throws.
    System.setOut(new PrintStream(trace, true));
    try {
      commit(Map.of("login_trace", "true"), "jsmith", "--password", "password1");
    } finally {
      System.setOut(out);
    }
    String text = trace.toString();
    assertTrue(text.contains(kBundle.getString("trace_configuration")));
    // Each option is echoed as "name : value".
    assertTrue(text.contains("login_trace : true"));
    assertTrue(text.contains(kBundle.getString("trace_username") + "jsmith"));
    assertTrue(text.contains(kBundle.getString("trace_norvora_success")));
    // No raw key may appear, so every trace line came from the bundle rather than being printed by
    // its key.
    assertFalse(text.contains("trace_"));
  }
}
