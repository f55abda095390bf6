/*
 * Stand-in for WebSphere's naming, which hands out narrowed EJB stubs:
 * narrows a CORBA reference of the Authentication repository ID to
 * Authentication (an _Authentication_Stub); other objects pass unchanged.
 */
package norvora.util.security;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;
import javax.rmi.PortableRemoteObject;

public class AuthenticationObjectFactory implements ObjectFactory {

  private static final String kRepositoryId =
    "RMI:norvora.util.security.Authentication:0000000000000000";

  public Object getObjectInstance(Object obj, Name name, Context nameCtx,
    Hashtable<?, ?> environment) {
    if (obj instanceof org.omg.CORBA.Object
      && ((org.omg.CORBA.Object) obj)._is_a(kRepositoryId)) {
      return PortableRemoteObject.narrow(obj, Authentication.class);
    }
    return null;
  }
}
