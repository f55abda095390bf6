/*
 * Stand-in for WebSphere's WSCredTokenCallbackImpl: WebSphere is this login
 * module's host and is not rebuilt here. Holds the propagated credential
 * token that the host's callback handler sets.
 */
package com.ibm.websphere.security.auth.callback;

import javax.security.auth.callback.Callback;

public class WSCredTokenCallbackImpl implements Callback {

  private byte[] credToken;

  public WSCredTokenCallbackImpl(String prompt) {
  }

  public byte[] getCredToken() {
    return credToken;
  }

  public void setCredToken(byte[] credToken) {
    this.credToken = credToken;
  }
}
