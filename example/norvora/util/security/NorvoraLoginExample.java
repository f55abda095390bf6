/*
 * Plays WebSphere's part, the host that loads NorvoraLoginModule: starts the
 * Norvora server stand-in, logs in through JAAS with the entry "Norvora" of
 * example/login.config, prints the Subject's public credentials, logs out
 * and prints them again.
 *
 * Arguments: <user name> [--password <password>] [--type <user type>]
 *            [--token <unique ID>] [--no-login]
 */
package norvora.util.security;

import com.ibm.websphere.security.auth.callback.WSCredTokenCallbackImpl;
import com.ibm.wsspi.security.auth.callback.WSServletRequestCallback;
import com.ibm.wsspi.security.auth.callback.WSTokenHolderCallback;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.omg.CORBA.ORB;

public class NorvoraLoginExample {

  public static void main(String[] args) throws Exception {
    ORB orb = NorvoraServer.start();
    int status = 0;
    try {
      // JAAS picks the module by reading the entry named Norvora from the login configuration, and
      // hands that module this Handler for its callbacks.
      LoginContext context = new LoginContext("Norvora", new Handler(args));
      context.login();
      // The set is copied into an ArrayList only for its printed form; the second print, after
      // logout, shows what logout left in the Subject.
      System.out.println("Credentials: "
        + new ArrayList<>(context.getSubject().getPublicCredentials()));
      context.logout();
      System.out.println("After logout: "
        + new ArrayList<>(context.getSubject().getPublicCredentials()));
    } catch (LoginException e) {
      System.out.println("Login failed: " + e.getMessage());
      status = 1;
    } finally {
      orb.destroy();
    }
    if (status != 0) {
      System.exit(status);
    }
  }

  /**
   * Fills the module's callbacks from the arguments, as WebSphere's callback
   * handler fills them from the request.
   */
  public static class Handler implements CallbackHandler {

    private String user;
    private String password;
    private String userType;
    private String token;
    private boolean noLogin;

    public Handler(String... args) {
      // Each flag takes the following argument through ++i, so a flag given last throws
      // ArrayIndexOutOfBoundsException. Any other argument becomes the user name, the last one
      // winning. For "jsmith --password password1 --type EXTERNAL" this gives user jsmith,
      // password password1 and user type EXTERNAL, and token stays null.
      for (int i = 0; i < args.length; i++) {
        switch (args[i]) {
        case "--password":
          password = args[++i];
          break;
        case "--type":
          userType = args[++i];
          break;
        case "--token":
          token = args[++i];
          break;
        case "--no-login":
          noLogin = true;
          break;
        default:
          user = args[i];
        }
      }
    }

    /**
     * Fills each callback by its type, and a type not listed here throws
     * UnsupportedCallbackException. The token holder is always set: requiresLogin is true unless
     * --no-login was given.
     */
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
      for (Callback callback : callbacks) {
        if (callback instanceof WSTokenHolderCallback) {
          ((WSTokenHolderCallback) callback).setRequiresLogin(!noLogin);
        } else if (callback instanceof NameCallback) {
          ((NameCallback) callback).setName(user);
        } else if (callback instanceof PasswordCallback) {
          if (password != null) {
            ((PasswordCallback) callback).setPassword(password.toCharArray());
          }
        } else if (callback instanceof WSServletRequestCallback) {
          // Without --type no request is set at all, so the module finds a null request rather
          // than one lacking user_type.
          if (userType != null) {
            ((WSServletRequestCallback) callback).setHttpServletRequest(request());
          }
        } else if (callback instanceof WSCredTokenCallbackImpl) {
          // The token goes over as its UTF-8 bytes, for example user:norvora/mjones.
          if (token != null) {
            ((WSCredTokenCallbackImpl) callback).setCredToken(
              token.getBytes(StandardCharsets.UTF_8));
          }
        } else {
          throw new UnsupportedCallbackException(callback);
        }
      }
    }

    /** A request whose user_type parameter is the user type. */
    private HttpServletRequest request() {
      // A dynamic proxy stands in for the servlet request: getParameter("user_type") returns the
      // --type value and every other call returns null, so getParameter("x") gives null.
      return (HttpServletRequest) Proxy.newProxyInstance(
        HttpServletRequest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class },
        (proxy, method, methodArgs) -> method.getName().equals("getParameter")
          && "user_type".equals(methodArgs[0]) ? userType : null);
    }
  }
}
