/*
 * Stand-in for WebSphere's WSServletRequestCallback: WebSphere is this login
 * module's host and is not rebuilt here. Holds the HTTP request that the
 * host's callback handler sets.
 */
package com.ibm.wsspi.security.auth.callback;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

public class WSServletRequestCallback implements Callback {

  private HttpServletRequest request;

  public WSServletRequestCallback(String prompt) {
  }

  public HttpServletRequest getHttpServletRequest() {
    return request;
  }

  public void setHttpServletRequest(HttpServletRequest request) {
    this.request = request;
  }
}
