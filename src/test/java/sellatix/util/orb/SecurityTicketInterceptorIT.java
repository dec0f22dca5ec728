package sellatix.util.orb;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

import orbexample.OrbExample;

/**
 * Tickets for 127.0.0.71, where the example ORB serves its object, which answers with the ticket
 * it received.
 */
public class SecurityTicketInterceptorIT {
    private static final String HOST = "127.0.0.71";
    private static final int ID = 0x43544301;
    private static OrbExample example;
    private static byte[] old;

    /**
     * Puts the old ticket on each request while one is set; its name sorts it before the
     * interceptors of the example.
     */
    public static class OldTicket extends LocalObject implements ORBInitializer, ClientRequestInterceptor {
        public void pre_init(ORBInitInfo info) {
            try {
                info.add_client_request_interceptor(this);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void post_init(ORBInitInfo info) {
        }

        public void send_request(ClientRequestInfo ri) {
            if (old != null) ri.add_request_service_context(new ServiceContext(ID, old), false);
        }

        public void send_poll(ClientRequestInfo ri) {
        }

        public void receive_reply(ClientRequestInfo ri) {
        }

        public void receive_exception(ClientRequestInfo ri) {
        }

        public void receive_other(ClientRequestInfo ri) {
        }

        public String name() {
            return "OldTicket";
        }

        public void destroy() {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Properties props = new Properties();
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + OldTicket.class.getName(), "");
        example = new OrbExample(HOST, props);
    }

    @AfterClass
    public static void stop() {
        example.orb.shutdown(true);
    }

    @Test
    public void ticketTravelsToItsHostIsReplacedWhenChangedAndStopsWhenRemoved() throws Exception {
        SecurityTicketInterceptor.addServiceContext(ID, "first".getBytes(), HOST);
        assertEquals("first", example.call(example.ref, "call", ID));
        assertEquals("first", example.call(example.ref, "call", ID));

        // a changed ticket replaces the old one that the request already carries
        SecurityTicketInterceptor.addServiceContext(ID, "second".getBytes(), HOST);
        old = "first".getBytes();
        assertEquals("second", example.call(example.ref, "call", ID));
        old = null;

        // removed, and a ticket for another host is not sent here
        SecurityTicketInterceptor.removeServiceContext(ID, null, HOST);
        SecurityTicketInterceptor.addServiceContext(ID, "other".getBytes(), "127.0.0.79");
        assertEquals("", example.call(example.ref, "call", ID));
    }
}
