package sellatix.util.orb.sckfwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

import org.jacorb.orb.Delegate;
import org.jacorb.orb.iiop.IIOPAddress;
import org.jacorb.orb.iiop.IIOPProfile;
import org.junit.Test;
import org.omg.CORBA.portable.ObjectImpl;

import orbexample.OrbExample;
import sellatix.util.proxy.CtcProxyFactory;

/**
 * The example ORB on 127.0.0.75 with this factory, called from another example ORB in its own
 * process (within one JVM JacORB would call itself without TCP).
 */
public class ServerSocketFactoryIT {
    @Test
    public void orbListenerAcceptsThroughCtcProxyFactory() throws Exception {
        Properties props = new Properties();
        // The property names the class JacORB uses to create its listening sockets.
        props.setProperty("jacorb.net.server_socket_factory", ServerSocketFactory.class.getName());
        OrbExample example = new OrbExample("127.0.0.75", props);
        try {
            // The effective profile's address holds the port the ORB listens on.
            IIOPProfile profile = (IIOPProfile) ((Delegate) ((ObjectImpl) example.ref)._get_delegate()).getParsedIOR().getEffectiveProfile();
            int port = ((IIOPAddress) profile.getAddress()).getPort();
            // the port is the listener that CtcProxyFactory.bind made (a second bind finds it)
            assertEquals(port, CtcProxyFactory.bind("127.0.0.75", port).getSocket().getLocalPort());

            // The child uses the same java binary and class path as the test; stderr is merged so
            // a single stream carries all its output.
            Process client = new ProcessBuilder(new String[] {
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "orbexample.OrbExample", "127.0.0.76", example.orb.object_to_string(example.ref) }).redirectErrorStream(true).start();
            StringBuffer out = new StringBuffer();
            BufferedReader r = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // All output is read until the child closes it before waitFor, so a full pipe cannot
            // stall the child.
            for (String line; (line = r.readLine()) != null;)
                out.append(line).append('\n');
            assertEquals(out.toString(), 0, client.waitFor());
            // The answer line follows another line and carries an empty answer.
            assertTrue(out.toString(), out.indexOf("\nanswer: \n") >= 0);
        } finally {
            example.orb.shutdown(true);
        }
    }
}
