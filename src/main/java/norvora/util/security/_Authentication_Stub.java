/*
 * Client-side CORBA stub for the Authentication remote interface, letting callers run login and
 * logout either across an ORB or directly on a servant in the same ORB. Each method first checks
 * Util.isLocal. On the remote path it writes the arguments into a request stream, invokes it and
 * reads back a Principal or boolean. On the local path it gets the servant through
 * _servant_preinvoke, calls it directly, and copies results and exceptions through the ORB. Both
 * paths start the method again when the ORB asks for a remarshal or refuses a local servant.
 */
package norvora.util.security;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.Principal;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.security.auth.login.FailedLoginException;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _Authentication_Stub extends Stub implements Authentication {
    /**
     * Single repository id this stub reports as the interface type it supports.
     */
    private static final String[] _type_ids = { "RMI:norvora.util.security.Authentication:0000000000000000" };

    /**
     * Returns the static array itself rather than a copy.
     */
    public String[] _ids() {
        return _type_ids;
    }

    public Principal login(String username, String password)
            throws FailedLoginException, RemoteException {
        InputStream in = null;

        // Util.isLocal decides the path; false means the target is outside this ORB, so the call
        // is marshalled and sent.
        if (!Util.isLocal(this)) {
            try {
                try {
                    // Overloaded Java methods cannot share one IDL name, so the operation name
                    // carries the parameter types, here two wide-string value types; true asks for
                    // a reply.
                    OutputStream out = (OutputStream) _request("login__CORBA_WStringValue__CORBA_WStringValue",
                            true);
                    // Arguments are written in a fixed order that the receiving side reads back in
                    // the same order.
                    out.write_value(username);
                    out.write_value(password);
                    in = (InputStream) _invoke(out);

                    // Principal is read as an abstract interface, so the reply may hold either an
                    // object reference or a serialized value.
                    return (Principal) in.read_abstract_interface();
                } catch (ApplicationException _ex) {
                    in = (InputStream) _ex.getInputStream();

                    // An application exception reply begins with the repository id of the thrown
                    // exception, and that id decides how the rest is read.
                    String _id = in.read_string();

                    if (_id.equals(
                                "IDL:javax/security/auth/login/FailedLoginEx:1.0")) {
                        // The class is loaded once and cached in failedLoginExceptionClass, then
                        // used to read the exception value, which is rethrown as the declared
                        // checked exception.
                        throw(FailedLoginException) in.read_value((failedLoginExceptionClass != null)
                            ? failedLoginExceptionClass
                            : (failedLoginExceptionClass = loadClass(
                                "javax.security.auth.login.FailedLoginException")));
                    } else {
                        // Any other id has no declared exception to map to, so it surfaces as
                        // UnexpectedException carrying the id.
                        throw new UnexpectedException(_id);
                    }
                } catch (RemarshalException _ex) {
                    // RemarshalException means the ORB wants the request sent again, so the whole
                    // method is re-entered and isLocal is checked anew.
                    return login(username, password);
                } finally {
                    // Runs on success and failure alike; in is still null if _request or _invoke
                    // threw before a reply arrived.
                    _releaseReply(in);
                }
            } catch (SystemException ex) {
                // CORBA system exceptions become the matching RemoteException via
                // Util.mapSystemException, so callers see only the declared types.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Asks the ORB for a co-located servant under the same operation name; the Class
            // argument gives the expected interface type.
            ServantObject _so = _servant_preinvoke("login__CORBA_WStringValue__CORBA_WStringValue",
                    (authenticationClass != null) ? authenticationClass
                                                  : (authenticationClass = loadClass(
                        "norvora.util.security.Authentication")));

            // null means the servant cannot be used locally for this call, so the method restarts
            // and may take the remote path instead.
            if (_so == null) {
                return login(username, password);
            }

            try {
                Principal _arg_ret = ((Authentication) _so.servant).login(username,
                        password);

                // The result is copied through the ORB so the caller keeps value semantics, as if
                // the Principal had crossed the wire.
                return (Principal) Util.copyObject(_arg_ret, _orb());
            } catch (Throwable _ex) {
                // Exceptions are copied the same way before their type is checked.
                Throwable _ex_copy = (Throwable) Util.copyObject(_ex,
                        _orb());

                if (_ex_copy instanceof FailedLoginException) {
                    throw(FailedLoginException) _ex_copy;
                } else {
                    // Anything else is rethrown as whatever Util.wrapException produces for it.
                    throw Util.wrapException(_ex_copy);
                }
            } finally {
                // Pairs with _servant_preinvoke and runs even when the servant threw.
                _servant_postinvoke(_so);
            }
        }
    }

    /**
     * Same flow as the two-argument login, with userType sent as a third wide-string value.
     */
    public Principal login(String username, String password, String userType)
            throws FailedLoginException, RemoteException {
        InputStream in = null;

        if (!Util.isLocal(this)) {
            try {
                try {
                    // A third WStringValue in the name keeps this operation distinct from the
                    // two-argument overload.
                    OutputStream out = (OutputStream) _request("login__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue",
                            true);
                    out.write_value(username);
                    out.write_value(password);
                    out.write_value(userType);
                    in = (InputStream) _invoke(out);

                    return (Principal) in.read_abstract_interface();
                } catch (ApplicationException _ex) {
                    in = (InputStream) _ex.getInputStream();

                    String _id = in.read_string();

                    if (_id.equals(
                                "IDL:javax/security/auth/login/FailedLoginEx:1.0")) {
                        throw(FailedLoginException) in.read_value((failedLoginExceptionClass != null)
                            ? failedLoginExceptionClass
                            : (failedLoginExceptionClass = loadClass(
                                "javax.security.auth.login.FailedLoginException")));
                    } else {
                        throw new UnexpectedException(_id);
                    }
                } catch (RemarshalException _ex) {
                    return login(username, password, userType);
                } finally {
                    _releaseReply(in);
                }
            } catch (SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        } else {
            ServantObject _so = _servant_preinvoke("login__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue",
                    (authenticationClass != null) ? authenticationClass
                                                  : (authenticationClass = loadClass(
                        "norvora.util.security.Authentication")));

            if (_so == null) {
                return login(username, password, userType);
            }

            try {
                Principal _arg_ret = ((Authentication) _so.servant).login(username,
                        password, userType);

                return (Principal) Util.copyObject(_arg_ret, _orb());
            } catch (Throwable _ex) {
                Throwable _ex_copy = (Throwable) Util.copyObject(_ex,
                        _orb());

                if (_ex_copy instanceof FailedLoginException) {
                    throw(FailedLoginException) _ex_copy;
                } else {
                    throw Util.wrapException(_ex_copy);
                }
            } finally {
                _servant_postinvoke(_so);
            }
        }
    }

    /**
     * Same flow again, adding a boolean flag after the three strings.
     */
    public Principal login(String username, String password, String userType,
        boolean identityOnly) throws FailedLoginException, RemoteException {
        InputStream in = null;

        if (!Util.isLocal(this)) {
            try {
                try {
                    OutputStream out = (OutputStream) _request("login__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue__boolean",
                            true);
                    out.write_value(username);
                    out.write_value(password);
                    out.write_value(userType);
                    // The flag goes out as a plain IDL boolean, matching the trailing boolean in
                    // the operation name.
                    out.write_boolean(identityOnly);
                    in = (InputStream) _invoke(out);

                    return (Principal) in.read_abstract_interface();
                } catch (ApplicationException _ex) {
                    in = (InputStream) _ex.getInputStream();

                    String _id = in.read_string();

                    if (_id.equals(
                                "IDL:javax/security/auth/login/FailedLoginEx:1.0")) {
                        throw(FailedLoginException) in.read_value((failedLoginExceptionClass != null)
                            ? failedLoginExceptionClass
                            : (failedLoginExceptionClass = loadClass(
                                "javax.security.auth.login.FailedLoginException")));
                    } else {
                        throw new UnexpectedException(_id);
                    }
                } catch (RemarshalException _ex) {
                    return login(username, password, userType, identityOnly);
                } finally {
                    _releaseReply(in);
                }
            } catch (SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        } else {
            ServantObject _so = _servant_preinvoke("login__CORBA_WStringValue__CORBA_WStringValue__CORBA_WStringValue__boolean",
                    (authenticationClass != null) ? authenticationClass
                                                  : (authenticationClass = loadClass(
                        "norvora.util.security.Authentication")));

            if (_so == null) {
                return login(username, password, userType, identityOnly);
            }

            try {
                Principal _arg_ret = ((Authentication) _so.servant).login(username,
                        password, userType, identityOnly);

                return (Principal) Util.copyObject(_arg_ret, _orb());
            } catch (Throwable _ex) {
                Throwable _ex_copy = (Throwable) Util.copyObject(_ex,
                        _orb());

                if (_ex_copy instanceof FailedLoginException) {
                    throw(FailedLoginException) _ex_copy;
                } else {
                    throw Util.wrapException(_ex_copy);
                }
            } finally {
                _servant_postinvoke(_so);
            }
        }
    }

    /**
     * Takes no arguments and returns a primitive, so the request carries only the operation name
     * and the local result needs no copy.
     */
    public boolean logout() throws RemoteException {
        // The plain portable stream is enough here because only a boolean is read back.
        org.omg.CORBA.portable.InputStream in = null;

        if (!Util.isLocal(this)) {
            try {
                try {
                    OutputStream out = (OutputStream) _request("logout",
                            true);
                    in = _invoke(out);

                    return in.read_boolean();
                } catch (ApplicationException _ex) {
                    in = _ex.getInputStream();

                    String _id = in.read_string();
                    // logout declares no application exception, so every such reply becomes
                    // UnexpectedException.
                    throw new UnexpectedException(_id);
                } catch (RemarshalException _ex) {
                    return logout();
                } finally {
                    _releaseReply(in);
                }
            } catch (SystemException ex) {
                throw Util.mapSystemException(ex);
            }
        } else {
            ServantObject _so = _servant_preinvoke("logout",
                    (authenticationClass != null) ? authenticationClass
                                                  : (authenticationClass = loadClass(
                        "norvora.util.security.Authentication")));

            if (_so == null) {
                return logout();
            }

            try {
                // The boolean is returned directly; only a thrown exception goes through
                // copyObject.
                return ((Authentication) _so.servant).logout();
            } catch (Throwable _ex) {
                Throwable _ex_copy = (Throwable) Util.copyObject(_ex,
                        _orb());

                throw Util.wrapException(_ex_copy);
            } finally {
                _servant_postinvoke(_so);
            }
        }
    }

    /**
     * Cached Class objects, null until the first call that needs one assigns it through loadClass.
     */
    static Class authenticationClass;
    static Class failedLoginExceptionClass;

    /**
     * Loads by name with Class.forName; a missing class becomes NoClassDefFoundError, so callers
     * need not handle a checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
