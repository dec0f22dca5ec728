package sellatix.util.orb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.jacorb.orb.Delegate;
import org.jacorb.orb.ParsedIOR;
import org.jacorb.orb.iiop.IIOPAddress;
import org.jacorb.orb.iiop.IIOPProfile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.RTCORBA.CLIENT_PROTOCOL_POLICY_TYPE;
import org.omg.RTCORBA.ClientProtocolPolicy;
import org.omg.SSLIOP.SSL;
import org.omg.SSLIOP.SSLHelper;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;

import orbexample.OrbExample;
import sellatix.launcher.CtcHttpRetriever;

/**
 * Requests through the example ORB on 127.0.0.70 to objects whose IORs hold a plain profile and
 * then one with an SSL component, both reaching the served object.
 */
public class ProtocolSelectionInterceptorIT {
    private static final String NODE = "127.0.0.70";
    private static final int SSLIOP = 0x4a430000, IIOP = 0x4a430001;
    private static OrbExample example;

    @BeforeClass
    public static void start() throws Exception {
        example = new OrbExample(NODE, new Properties());
    }

    @AfterClass
    public static void stop() {
        example.orb.shutdown(true);
    }

    private static Delegate delegate(org.omg.CORBA.Object o) {
        return (Delegate) ((ObjectImpl) o)._get_delegate();
    }

    /**
     * The served object's IOR, its plain profile followed by one with an SSL component.
     */
    private static org.omg.CORBA.Object object(int sslProfilePort) {
        IIOPProfile plain = (IIOPProfile) delegate(example.ref).getParsedIOR().getEffectiveProfile();
        IIOPProfile ssl = new IIOPProfile(new IIOPAddress(NODE, sslProfilePort), plain.get_object_key(), 2);
        ssl.addComponent(TAG_SSL_SEC_TRANS.value, new SSL((short) 0x66, (short) 0x66, (short) 1), SSLHelper.class);
        org.jacorb.orb.ORB orb = (org.jacorb.orb.ORB) example.orb;
        return orb._getObject(new ParsedIOR(orb, ParsedIOR.createObjectIOR(new IIOPProfile[] { plain, ssl })));
    }

    private static Policy policy(org.omg.CORBA.Object o) {
        return delegate(o).get_client_policy(CLIENT_PROTOCOL_POLICY_TYPE.value);
    }

    private static SSL effectiveSsl(org.omg.CORBA.Object o) {
        return ((IIOPProfile) delegate(o).getParsedIOR().getEffectiveProfile()).getSSL();
    }

    @Test
    public void requestsSwitchToSslForSecureNodesAndBackForPlainPortZero() throws Exception {
        int port = ((IIOPAddress) ((IIOPProfile) delegate(example.ref).getParsedIOR().getEffectiveProfile()).getAddress()).getPort();
        org.omg.CORBA.Object o = object(port);
        // neither: a non-secure node through its plain profile stays on IIOP
        example.call(o, "call", 0);
        assertEquals(IIOP, ((ClientProtocolPolicy) policy(o)).protocols()[0].protocol_type);
        assertNull(effectiveSsl(o));

        // a secure node reached through a profile without SSL is forwarded with SSLIOP
        CtcHttpRetriever.addSecureNode(NODE);
        try {
            example.call(o, "call", 0);
        } finally {
            CtcHttpRetriever.removeSecureNode(NODE);
        }
        assertEquals(SSLIOP, ((ClientProtocolPolicy) policy(o)).protocols()[0].protocol_type);
        assertNotNull(effectiveSsl(o));

        // a non-secure node reached with SSL on plain port 0 is forwarded with IIOP
        org.omg.CORBA.Object z = object(0);
        z._set_policy_override(new Policy[] { policy(o) }, SetOverrideType.SET_OVERRIDE);
        example.call(z, "call", 0);
        assertEquals(IIOP, ((ClientProtocolPolicy) policy(z)).protocols()[0].protocol_type);
        assertNull(effectiveSsl(z));
    }
}
