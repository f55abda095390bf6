package norvora.util.security;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.Remote;
import javax.security.auth.login.FailedLoginException;

/**
 * Interface to the methods provided by the <code>LoginBean</code> session
 * bean.
 */
@Remote
public interface Authentication extends java.rmi.Remote {

  /** Default internal user type */
  public static final String kInternalUserType = "INTERNAL";

  /** Default external user type */
  public static final String kExternalUserType = "EXTERNAL";

  /**
   * LoginBean's login method
   * 
   * @param username
   * 
   * @param password
   * 
   * @param userType
   * 
   * @return login status
   * 
   * @throws FailedLoginException
   * 
   * @throws RemoteException
   */
  public Principal login(String username, String password,
    String userType) throws FailedLoginException, RemoteException;

  /**
   * LoginBean's login method
   * 
   * @param username
   * 
   * @param password
   * 
   * @param userType
   *
   * @param identityOnly
   *
   * @return login status
   * 
   * @throws FailedLoginException
   * 
   * @throws RemoteException
   */
  public Principal login(String username, String password,
    String userType, boolean identityOnly) throws FailedLoginException,
    RemoteException;

  /**
   * LoginBean's login method
   * 
   * @param username
   * 
   * @param password
   * 
   * @return login status
   * 
   * @throws FailedLoginException
   * 
   * @throws RemoteException
   */
  public Principal login(String username, String password)
    throws FailedLoginException, RemoteException;

  /**
   * LoginBean's logout method
   * 
   * @return logout status
   * 
   * @throws RemoteException
   */
  public boolean logout() throws RemoteException;
}
