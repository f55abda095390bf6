/*
 * Stand-in for WebSphere's WSSecurityPropagationHelper: WebSphere is this
 * login module's host and is not rebuilt here. Plain: a token is the text of
 * a unique ID of the form user:<realm>/<id>; there is no LTPA cryptography.
 */
package com.ibm.wsspi.security.token;

import java.nio.charset.StandardCharsets;

public class WSSecurityPropagationHelper {

  private static final String kUserPrefix = "user:";

  /**
   * Returns the unique ID that the token carries; throws when it holds none.
   */
  public static String validateLTPAToken(byte[] token) throws Exception {
    String uniqueID = new String(token, StandardCharsets.UTF_8);
    int slash = uniqueID.indexOf('/');
    if (!uniqueID.startsWith(kUserPrefix) || slash < 0
      || slash == uniqueID.length() - 1) {
      throw new Exception("The token holds no unique ID");
    }
    return uniqueID;
  }

  /**
   * Returns the user part of a unique ID of the form user:<realm>/<id>.
   */
  public static String getUserFromUniqueID(String uniqueID) {
    return uniqueID.substring(uniqueID.indexOf('/') + 1);
  }
}
