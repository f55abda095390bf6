package norvora.util.security;

import com.ibm.websphere.security.auth.callback.WSCredTokenCallbackImpl;
import com.ibm.wsspi.security.auth.callback.WSServletRequestCallback;
import com.ibm.wsspi.security.auth.callback.WSTokenHolderCallback;
import com.ibm.wsspi.security.token.WSSecurityPropagationHelper;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;

/**
 *
 * This login module provides the ability to leverage the legacy Norvora user registry.
 * The parameters are used to provide flexibility including:
 * <ul>
 * <li>control over login module processing
 * </ul>
 *
 */

public class NorvoraLoginModule implements LoginModule {
  /*
   * Login module options.
   *
   * The custom property for user_registry_enabled must either be
   * set to true or false.  If it is set to neither, the custom property
   * will be ignored by the login module processing.
   *
   * The custom property for check_identity_only is optional and must 
   * either be set to true or false.  If it is set to neither, the custom
   * property will be ignored by the login module processing.
   */
  private static final String kUserRegistryEnableOption = "user_registry_enabled";
  private static final String kUserRegistryEnabledTypesOption = "user_registry_enabled_types";
  private static final String kUserRegistryDisabledTypesOption = "user_registry_disabled_types";
  private static final String kCheckIdentityOption = "check_identity_only";
  private static final String kModuleNameOption = "module_name";
  private static final String kExcludeUsernamesOption = "exclude_usernames";
  private static final String kExcludeUsernamesDelimiter = "exclude_usernames_delimiter";
  private static final String kTraceOption = "login_trace";
  private static final String kNorvoraGroup = "Everyone";
  private static final String kColonSpace = " : ";
  private static final String kDefaultAdminUser = "websphere";
  private static final String kUserTypeAttribute = "user_type";
  private static final String kNorvoraLoginModule = "NorvoraLoginModule";
  static final String kLoginHomeLookup = "curamejb/LoginHome";
  private static final String kZOS = "z/OS";
  /**
   * Resource handle
   */
  private static ResourceBundle stBundle;
  /**
   * Login Subject
   */
  private Subject loginSubject;
  /**
   * callbackHandler
   */
  private CallbackHandler callbackHandler;
  /**
   * identityOnly option
   */
  private boolean identityOnly;
  /**
   * Module name
   */
  private String moduleName;
  /**
   * addCredentials option
   */
  private boolean addCredentials = true;
  /**
   * Exclude usernames
   */
  private ArrayList<String> excludeUsernames = new ArrayList<String>();
  /**
   * Trace option
   */
  private boolean traceOn;
  /**
   * authentication result
   */
  private boolean authenticationResult;
  /**
   * Enabled user registry types
   */
  private ArrayList<String> registryTypesEnabled;
  /**
   * Disabled user registry types
   */
  private ArrayList<String> registryTypesDisabled;

  public void initialize(Subject subject, CallbackHandler callbackHdlr,
    Map sharedState, Map options) {

    loginSubject = subject;
    callbackHandler = callbackHdlr;
    /*
     * Check trace option.
     */
    String option = (String) options.get(kTraceOption);
    if (isTrue(option)) {
      traceOn = true;
    }
    traceInformation("trace_configuration");

    traceInformation(kTraceOption + kColonSpace, option, false);
    /*
     * Check module name.
     */
    moduleName = (String) options.get(kModuleNameOption);
    if (moduleName == null) {
      moduleName = "";
    }
    if (!moduleName.equals("")) {
      traceInformation(kModuleNameOption + kColonSpace, moduleName, false);
    }
    /*
     * Check identity only option.
     */
    option = (String) options.get(kCheckIdentityOption);
    if (option != null) {
      traceInformation(kCheckIdentityOption + kColonSpace, option, false);
    }
    if (isTrue(option)) {
      identityOnly = true;
      addCredentials = false;
    }
    /*
     * Check user registry enabled option.  This
     * option will override the identity only option.
     */
    option = (String) options.get(kUserRegistryEnableOption);
    if (option != null) {
      traceInformation(kUserRegistryEnableOption + kColonSpace, option,
        false);
    }
    if (isTrue(option)) {
      addCredentials = false;
    } else {
      if (isFalse(option)) {
        addCredentials = true;
      }
    }

    /*
     * Check exclude usernames option.
     */
    excludeUsernames.add(kDefaultAdminUser);
    String delimiter = (String) options.get(kExcludeUsernamesDelimiter);
    if (delimiter == null) {
      delimiter = ",";
    }
    String usernames = (String) options.get(kExcludeUsernamesOption);
    traceInformation(kExcludeUsernamesOption + kColonSpace, usernames, false);
    traceInformation(kExcludeUsernamesDelimiter + kColonSpace, delimiter,
      false);
    StringTokenizer tokenizer;
    if (usernames != null) {
      tokenizer = new StringTokenizer(usernames, delimiter);
      while (tokenizer.hasMoreTokens()) {
        String name = tokenizer.nextToken().trim();
        excludeUsernames.add(name);
      }
    }
    /*
     * Check user registry enabled types.
     */
    option = (String) options.get(kUserRegistryEnabledTypesOption);
    if (option != null && option.length() > 0) {
      registryTypesEnabled = new ArrayList<String>();
      String userTypesToEnable = (String) options.get(
        kUserRegistryEnabledTypesOption);
      traceInformation(kUserRegistryEnabledTypesOption + kColonSpace,
        userTypesToEnable, false);
      tokenizer = new StringTokenizer(userTypesToEnable, ",");
      while (tokenizer.hasMoreTokens()) {
        String userType = tokenizer.nextToken().trim();
        registryTypesEnabled.add(userType);
      }
    }
    /*
     * Check user registry disabled types.
     */
    option = (String) options.get(kUserRegistryDisabledTypesOption);
    if (option != null && option.length() > 0) {
      registryTypesDisabled = new ArrayList<String>();
      String userTypesToDisable = (String) options.get(
        kUserRegistryDisabledTypesOption);
      traceInformation(kUserRegistryDisabledTypesOption + kColonSpace,
        userTypesToDisable, false);
      tokenizer = new StringTokenizer(userTypesToDisable, ",");
      while (tokenizer.hasMoreTokens()) {
        String userType = tokenizer.nextToken().trim();
        registryTypesDisabled.add(userType);
      }
    }
  }

  public boolean login() throws LoginException {
    String username = null;
    String password = null;
    String userType = Authentication.kInternalUserType;
    Callback[] callbacks = new Callback[5];

    /*
     * Populate the callback array with callbacks requested by the module.
     */
    try {
      callbacks[0] = new WSTokenHolderCallback("");
      callbacks[1] = new NameCallback("User:");
      callbacks[2] = new PasswordCallback("Password:", false);
      callbacks[3] = new WSServletRequestCallback("");
      callbacks[4] = new WSCredTokenCallbackImpl("");

      /*
       * We have the callbacks, now pass them to the 
       * callback handler to fill them in.
       */
      callbackHandler.handle(callbacks);
    } catch (Exception e) {

      e.printStackTrace();
      throw new LoginException(e.getMessage());

    }

    /*
     * Check if login is necessary.
     */
    boolean requiresLogin = ((WSTokenHolderCallback) callbacks[0]).getRequiresLogin();
    if (!requiresLogin) {
      traceInformation("trace_nologin");
      authenticationResult = true;
      return authenticationResult;
    }

    /*
     * Get the credential token and validate.
     */
    WSCredTokenCallbackImpl credTokenCallback = (WSCredTokenCallbackImpl) callbacks[4];
    if (credTokenCallback != null) {
      byte[] token = credTokenCallback.getCredToken();
      if (token != null) {
        traceInformation("trace_ltpa_token_available");
        try {
          String uniqueID = WSSecurityPropagationHelper.validateLTPAToken(token);
          username = getUsernameFromUniqueID(uniqueID);
          traceInformation("trace_ltpa_token_valid");
        } catch (Exception e) {
          traceInformation("error_ltpa_token_invalid");
          authenticationResult = false;
          e.printStackTrace();
          throw new LoginException(getErrorMessage("error_ltpa_token_invalid"));
        }
        authenticationResult = true;
      }
    }

    /*
     * Get username from callback if propagation token
     * not available.
     */
    if (username == null) {
      username = ((NameCallback) callbacks[1]).getName();
    }
    traceInformation("trace_username", username, true);

    /*
     * Check exclude usernames list.
     */
    if (excludeUsernames.contains(username)) {
      traceInformation("trace_adminuser");
      authenticationResult = true;
      return authenticationResult;
    }
    /*
     * Setup credentials.
     */
    if (authenticationResult) {
      setupCredentials(userType, username);
      return authenticationResult;
    }
    /*
     * Sanity check on username.
     */
    if ((username != null) && !username.equals("")) {
      char[] tmpPassword = ((PasswordCallback) callbacks[2]).getPassword();
      if (tmpPassword == null) {
        traceInformation("trace_no_password");
        tmpPassword = new char[0];
        authenticationResult = true;
        setupCredentials(userType, username);
        /* 
         * Add exit criteria for z/OS
         */
        if (!identityOnly || System.getProperty("os.name").trim().contains(kZOS)) {         
          return authenticationResult;
        } 
      }
      password = new String(tmpPassword);

      ((PasswordCallback) callbacks[2]).clearPassword();

      /*
       * Check user type in request.
       */
      WSServletRequestCallback requestCallback = (WSServletRequestCallback) callbacks[3];
      if (requestCallback != null) {
        HttpServletRequest request = requestCallback.getHttpServletRequest();
        if (request != null) {
          String tempUserType = request.getParameter(kUserTypeAttribute);
          if ((tempUserType != null) && !tempUserType.equals("")) {
            userType = tempUserType;
          }
        } else {
          traceInformation("trace_request_unavailable");
        }
      }
      traceInformation("trace_usertype", userType, true);

      try {

        /*
         *  Attempt to login
         */
        authenticationResult = login(username, password, userType);

      } catch (Exception e) {

        e.printStackTrace();
        throw new LoginException(e.getMessage());
      }

      if (authenticationResult) {

        setupCredentials(userType, username);
      } else {
        traceInformation("trace_login_failure");
        throw new LoginException(getErrorMessage("error_authentication_failure"));
      }

    } else {
      traceInformation("trace_usernamenull");
      authenticationResult = false;
      throw new LoginException(getErrorMessage("error_username_null"));
    }
    return authenticationResult;
  }

  private String getUsernameFromUniqueID(String uniqueID) {
    String username = null;
    StringTokenizer tokenizer = new StringTokenizer(uniqueID, "\\");
    if (tokenizer.countTokens() == 2) {
      // Skip the leading part before the separator.
      tokenizer.nextToken();
      username = tokenizer.nextToken();
    } else {
      username = WSSecurityPropagationHelper.getUserFromUniqueID(uniqueID);
    }
    return username;
  }

  private void setupCredentials(String userType, String username) {

    if ((userType != null) && !userType.equalsIgnoreCase(Authentication.kInternalUserType)) {
      if ((registryTypesDisabled != null) && (registryTypesDisabled.contains(
        userType))) {
        addCredentials = true;
      }
      if ((registryTypesEnabled != null) && (registryTypesEnabled.contains(
        userType))) {
        addCredentials = false;
      }
    }

    /*
     * Add credentials (default).
     */
    if (addCredentials) {

      Hashtable<String, Serializable> hashtable = new Hashtable<String, Serializable>();

      String uniqueID = userType + "\\" + username;

      hashtable.put("com.ibm.wsspi.security.cred.uniqueId", uniqueID);
      hashtable.put("com.ibm.wsspi.security.cred.securityName", username);

      ArrayList<String> groups = new ArrayList<String>();
      groups.add(0, kNorvoraGroup);
      hashtable.put("com.ibm.wsspi.security.cred.groups", groups);
      /*
       * Add a cache key.
       */
      hashtable.put("com.ibm.wsspi.security.cred.cacheKey", uniqueID
        + kNorvoraLoginModule + System.currentTimeMillis());
      /*
       * Check public credential set to make sure it is empty.
       */
      if (loginSubject.getPublicCredentials().isEmpty()) {
        traceInformation("trace_credentials");
        loginSubject.getPublicCredentials().add(hashtable);
      } else {
        traceInformation("trace_credentials_already_exist");
      }
    } else {
      traceInformation("trace_no_credentials");
    }
  }

  public boolean commit() throws LoginException {

    traceInformation("trace_commit");

    if (!authenticationResult) {
      loginSubject.getPublicCredentials().clear();
    }

    return authenticationResult;
  }

  public boolean abort() throws LoginException {

    traceInformation("trace_abort");

    if (!authenticationResult) {
      loginSubject.getPublicCredentials().clear();
    }

    return authenticationResult;
  }

  public boolean logout() throws LoginException {

    traceInformation("trace_logout");
    /*
     * Always clear public credentials.
     */
    loginSubject.getPublicCredentials().clear();

    return true;
  }

  /**
   * Authenticates the user with the username, password, and user type.
   *
   * @param username The username.
   * @param password The password.
   * @param userType The user type.
   *
   * @return true if authentication was successful. False otherwise.
   *
   * @throws LoginException If an error occurs during authentication.
   */
  private boolean login(String username, String password,
    String userType) throws LoginException, Exception {

    String encryptedPassword = EncryptionAdmin.encryptText(password.toCharArray());

    InitialContext context = null;
    try {
      /*
       * Lookup the EJB.
       */
      traceInformation("trace_lookup", kLoginHomeLookup, true);
      context = new InitialContext();
      Authentication authentication = (Authentication) context.lookup(
        kLoginHomeLookup);
      /*
       * Invoke the ejb.
       */
      traceInformation("trace_invoke");
      Principal result = authentication.login(username,
        encryptedPassword, userType, identityOnly);
      if (result != null) {
        traceInformation("trace_norvora_success");
        return true;
      } else {
        traceInformation("trace_norvora_failure");
        return false;
      }
    } catch (NamingException e) {
      e.printStackTrace();
      traceInformation("trace_login_error", e.getMessage(), true);
      throw new LoginException(e.getMessage());
    } catch (RemoteException e) {
      e.printStackTrace();
      traceInformation("trace_login_error", e.getMessage(), true);
      throw new LoginException(e.getMessage());
    } catch (FailedLoginException e) {
      traceInformation("trace_norvora_failure");
      return false;
    } finally {
      if (context != null) {
        context.close();
      }
    }
  }

  /**
   * Checks for true.
   *
   * @param value The value.
   *
   * @return true if value equals true.
   */
  private boolean isTrue(String value) {

    if ((value != null) && value.equalsIgnoreCase("true")) {
      return true;
    }

    return false;
  }

  /**
   * Checks for false.
   *
   * @param value The value.
   *
   * @return true if value equals false.
   */
  private boolean isFalse(String value) {

    if ((value != null) && value.equalsIgnoreCase("false")) {
      return true;
    }

    return false;
  }

  /**
   * Traces information for the key.
   *
   * @param key The key.
   */
  private void traceInformation(String key) {
    /*
     * Get information from resource bundle.
     */
    traceInformation(key, "", true);
  }

  /**
   * Traces information using the key and string to append.
   *
   * @param key               The key.
   * @param append            The information to append to the key.
   * @param useResourceBundle Use resource bundle. True/false value.
   */
  private void traceInformation(String key, String append,
    boolean useResourceBundle) {

    if (traceOn) {
      String message = key;
      if (useResourceBundle) {
        if (stBundle == null) {
          try {
            stBundle = ResourceBundle.getBundle(getClass().getName());
          } catch (MissingResourceException e) {
            System.out.println(e.getMessage());
          }
        }
        try {
          if (stBundle != null) {
            message = stBundle.getString(key);
          }
        } catch (MissingResourceException e) {
          System.out.println(e.getMessage());
        }
      }

      /*
       *  Attempt to add a localised timestamp for z/OS users
       */
      String timestamp="";
      if (System.getProperty("os.name").equals(kZOS)){
              
        String timetemplate = "[dd/MM/yyyy HH:mm:ss:SSS z]"; 
        SimpleDateFormat timeformat = new SimpleDateFormat(timetemplate);
        Calendar c = Calendar.getInstance();
        timestamp=timeformat.format(c.getTime());
      }
      /*
       * Send the trace message to standard output.
       */
      System.out.println(timestamp+message + append);
      System.out.flush();
    }
  }

  /**
   * Returns the error message.
   *
   * @param key The key.
   *
   * @return message The message corresponding to the key.
   */
  private String getErrorMessage(String key) {
    String message = key;

    if (stBundle == null) {
      try {
        stBundle = ResourceBundle.getBundle(getClass().getName());
      } catch (MissingResourceException e) {
        System.out.println(e.getMessage());
      }
    }
    try {
      if (stBundle != null) {
        message = stBundle.getString(key);
      }
    } catch (MissingResourceException e) {
      System.out.println(e.getMessage());
    }
    return message;
  }

}
