/*
 * Stand-in for the Norvora server that hosts the LoginBean: the Norvora
 * server can't be had here. Starts a server ORB on this machine (port from
 * the norvora.server.port setting, default 2809), hosts a transient name
 * service and binds the LoginBean under NorvoraLoginModule.kLoginHomeLookup.
 */
package norvora.util.security;

import java.util.Properties;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class NorvoraServer {

  private static ORB orb;

  /**
   * Starts the server once; returns its ORB.
   */
  public static synchronized ORB start() throws Exception {
    if (orb == null) {
      Properties props = new Properties();
      props.setProperty("com.sun.corba.ee.ORBServerHost", "localhost");
      props.setProperty("com.sun.corba.ee.ORBServerPort",
        Integer.getInteger("norvora.server.port", 2809).toString());
      props.setProperty("com.sun.corba.ee.ORBAllowLocalOptimization", "true");
      ORB serverOrb = ORB.init(new String[0], props);
      POA rootPOA = POAHelper.narrow(serverOrb.resolve_initial_references("RootPOA"));
      rootPOA.the_POAManager().activate();
      TransientNameService names = new TransientNameService(
        (com.sun.corba.ee.spi.orb.ORB) serverOrb, "NameService");
      NamingContextExt root = NamingContextExtHelper.narrow(names.initialNamingContext());

      _LoginBean_Tie tie = new _LoginBean_Tie();
      tie.setTarget(new LoginBean());
      NameComponent[] name = root.to_name(NorvoraLoginModule.kLoginHomeLookup);
      NamingContext context = root;
      for (int i = 0; i < name.length - 1; i++) {
        context = context.bind_new_context(new NameComponent[] { name[i] });
      }
      context.rebind(new NameComponent[] { name[name.length - 1] },
        rootPOA.servant_to_reference(tie));
      orb = serverOrb;
    }
    return orb;
  }
}
