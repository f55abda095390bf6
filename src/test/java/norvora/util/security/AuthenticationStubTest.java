package norvora.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.naming.InitialContext;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExtHelper;

class AuthenticationStubTest {

  private static String encrypt(String text) throws Exception {
    return EncryptionAdmin.encryptText(text.toCharArray());
  }

  @Test
  void callsTheLoginBeanRemotelyAndLocally() throws Exception {
    ORB serverOrb = NorvoraServer.start();
    // The module's own lookup: the JNDI settings reach the server from another ORB.
    InitialContext context = new InitialContext();
    try {
      // The lookup already yields an _Authentication_Stub, so no narrow is needed here.
      Authentication remote = (Authentication) context.lookup(NorvoraLoginModule.kLoginHomeLookup);
      assertEquals(_Authentication_Stub.class, remote.getClass());
      assertFalse(Util.isLocal((_Authentication_Stub) remote));

      assertEquals("jsmith", remote.login("jsmith", encrypt("password1")).getName());
      assertEquals("acitizen", remote.login("acitizen", encrypt("password3"), "EXTERNAL").getName());
      // With identityOnly true, mjones gets in with a null password; between them these three
      // calls use each login overload once.
      assertEquals("mjones", remote.login("mjones", null, "INTERNAL", true).getName());
      assertTrue(remote.logout());
      assertThrows(FailedLoginException.class,
        () -> remote.login("jsmith", encrypt("wrong"), "INTERNAL", false));
      // An unknown user fails whatever the password, null included.
      assertThrows(FailedLoginException.class, () -> remote.login("nobody", null));
    } finally {
      context.close();
    }

    // The server's own ORB: the call takes the stub's local path.
    Authentication local = (Authentication) PortableRemoteObject.narrow(
      NamingContextExtHelper.narrow(serverOrb.resolve_initial_references("NameService"))
        .resolve_str(NorvoraLoginModule.kLoginHomeLookup), Authentication.class);
    // Narrowing a reference from the server ORB gives a stub that reports itself local, which the
    // server ORB's local optimization setting allows.
    assertTrue(Util.isLocal((_Authentication_Stub) local));
    assertEquals("jsmith", local.login("jsmith", encrypt("password1")).getName());
    assertThrows(FailedLoginException.class,
      () -> local.login("acitizen", encrypt("wrong"), "EXTERNAL"));
    assertTrue(local.logout());
  }
}
