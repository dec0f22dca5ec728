package sellatix.util.orb;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import orbexample.OrbExample;

/**
 * Replies other than normal ones from the example ORB's object on 127.0.0.72.
 */
public class CallbackDebugInterceptorIT {
    /**
     * Created once in the BeforeClass method and shared by the interceptor, which forwards to its
     * ref.
     */
    private static OrbExample example;
    /**
     * When true, the next incoming request is forwarded; receive_request clears it.
     */
    private static boolean forward;

    /**
     * Forwards the next request, once, to the object itself.
     */
    public static class Forwarder extends LocalObject implements ORBInitializer, ServerRequestInterceptor {
        /**
         * pre_init cannot throw checked exceptions, so a registration failure is rethrown
         * unchecked.
         */
        public void pre_init(ORBInitInfo info) {
            try {
                info.add_server_request_interceptor(this);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void post_init(ORBInitInfo info) {
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
        }

        public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
            // Cleared before throwing so the retried request to the same object passes through
            // instead of being forwarded again.
            if (forward) {
                forward = false;
                throw new ForwardRequest(example.ref);
            }
        }

        public void send_reply(ServerRequestInfo ri) {
        }

        public void send_exception(ServerRequestInfo ri) {
        }

        public void send_other(ServerRequestInfo ri) {
        }

        public String name() {
            return "Forwarder";
        }

        public void destroy() {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Properties props = new Properties();
        // A property named ORBInitializerClass followed by the class name registers the
        // initializer; its value is not used.
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + Forwarder.class.getName(), "");
        example = new OrbExample("127.0.0.72", props);
    }

    @AfterClass
    public static void stop() {
        example.orb.shutdown(true);
    }

    @Test
    public void serverExceptionAndForwardAreTraced() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            try {
                // The object has no "nosuch" operation, so the call must fail with BAD_OPERATION;
                // fail() catches a normal return.
                example.call(example.ref, "nosuch", 0);
                fail();
            } catch (BAD_OPERATION e) {
            }
            // Set just before the call so only this request is forwarded.
            forward = true;
            example.call(example.ref, "call", 0);
        } finally {
            System.setOut(stdout);
        }
        String text = out.toString();
        // "> 0" requires the operation to follow something on the trace line rather than open the
        // text.
        assertTrue(text, text.indexOf("send_exception: id=") >= 0 && text.indexOf(" op=nosuch") > 0);
        assertTrue(text, text.indexOf("send_other: id=") >= 0 && text.indexOf(" op=call") > 0);
    }
}
