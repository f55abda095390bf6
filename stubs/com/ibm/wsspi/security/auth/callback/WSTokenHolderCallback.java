/*
 * Stand-in for WebSphere's WSTokenHolderCallback: WebSphere is this login
 * module's host and is not rebuilt here. Holds whether the host requires a
 * login, as the host's callback handler sets it.
 */
package com.ibm.wsspi.security.auth.callback;

import javax.security.auth.callback.Callback;

public class WSTokenHolderCallback implements Callback {

  private boolean requiresLogin = true;

  public WSTokenHolderCallback(String prompt) {
  }

  public boolean getRequiresLogin() {
    return requiresLogin;
  }

  public void setRequiresLogin(boolean requiresLogin) {
    this.requiresLogin = requiresLogin;
  }
}
