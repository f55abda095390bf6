/*
 * Tie of the LoginBean stand-in (the Norvora server can't be had here),
 * written from _Authentication_Stub's side of the wire: it dispatches the
 * operations that the stub sends and answers in the form that it reads.
 */
package norvora.util.security;

import java.rmi.Remote;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.security.auth.login.FailedLoginException;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public class _LoginBean_Tie extends Servant implements Tie {

  private static final String[] _type_ids = {
    "RMI:norvora.util.security.Authentication:0000000000000000" };

  private static final String kFailedLoginId =
    "IDL:javax/security/auth/login/FailedLoginEx:1.0";

  private LoginBean target;

  public void setTarget(Remote target) {
    this.target = (LoginBean) target;
  }

  public Remote getTarget() {
    return target;
  }

  public org.omg.CORBA.Object thisObject() {
    return _this_object();
  }

  public void deactivate() {
    try {
      _poa().deactivate_object(_poa().servant_to_id(this));
    } catch (Exception e) {
      throw new UnknownException(e);
    }
  }

  public ORB orb() {
    return _orb();
  }

  public void orb(ORB orb) {
    ((org.omg.CORBA_2_3.ORB) orb).set_delegate(this);
  }

  public String[] _all_interfaces(POA poa, byte[] objectId) {
    return _type_ids.clone();
  }

  public org.omg.CORBA.portable.OutputStream _invoke(String method,
    org.omg.CORBA.portable.InputStream _in, ResponseHandler reply)
    throws SystemException {
    InputStream in = (InputStream) _in;
    try {
      Object result;
      switch (method) {
      case "logout":
        OutputStream out = (OutputStream) reply.createReply();
        out.write_boolean(target.logout());
        return out;
      case "login__CORBA_WStringValue__CORBA_WStringValue":
        result = target.login(read(in), read(in));
        break;
      case "login__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue":
        result = target.login(read(in), read(in), read(in));
        break;
      case "login__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue__boolean":
        result = target.login(read(in), read(in), read(in), in.read_boolean());
        break;
      default:
        throw new BAD_OPERATION(method);
      }
      OutputStream out = (OutputStream) reply.createReply();
      Util.writeAbstractObject(out, result);
      return out;
    } catch (FailedLoginException e) {
      OutputStream out = (OutputStream) reply.createExceptionReply();
      out.write_string(kFailedLoginId);
      out.write_value(e, FailedLoginException.class);
      return out;
    } catch (SystemException e) {
      throw e;
    } catch (Throwable e) {
      throw new UnknownException(e);
    }
  }

  private static String read(InputStream in) {
    return (String) in.read_value(String.class);
  }
}
