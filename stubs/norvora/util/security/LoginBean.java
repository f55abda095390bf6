/*
 * Stand-in for the Norvora server's LoginBean session bean: the Norvora
 * server can't be had here. Logs users in against the small users file
 * users.properties beside it (<user type>.<user name>=<password>).
 */
package norvora.util.security;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.Properties;

import javax.security.auth.login.FailedLoginException;

import com.sun.security.auth.UserPrincipal;

public class LoginBean implements Authentication {

  private final Properties users = new Properties();

  public LoginBean() throws IOException {
    try (InputStream in = LoginBean.class.getResourceAsStream("users.properties")) {
      users.load(in);
    }
  }

  /**
   * Logs the user in: the user must exist under the user type and, unless
   * identityOnly is true, the encrypted password must match.
   */
  public Principal login(String username, String password, String userType,
    boolean identityOnly) throws FailedLoginException, RemoteException {
    String stored = users.getProperty(userType + "." + username);
    if (stored == null) {
      throw new FailedLoginException("Unknown user " + userType + "\\" + username);
    }
    if (!identityOnly && !encrypt(stored).equals(password)) {
      throw new FailedLoginException("Wrong password for " + username);
    }
    return new UserPrincipal(username);
  }

  public Principal login(String username, String password, String userType)
    throws FailedLoginException, RemoteException {
    return login(username, password, userType, false);
  }

  public Principal login(String username, String password)
    throws FailedLoginException, RemoteException {
    return login(username, password, kInternalUserType, false);
  }

  public boolean logout() {
    return true;
  }

  private static String encrypt(String password) throws RemoteException {
    try {
      return EncryptionAdmin.encryptText(password.toCharArray());
    } catch (GeneralSecurityException | IOException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }
}
