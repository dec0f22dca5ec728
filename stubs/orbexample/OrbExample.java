/*
 * Stands in for the client that the NET jar holds, in its ORB part only: a JacORB 2.3.1 ORB on a
 * loopback address, whose ORBInitializer adds this project's interceptors and hands them the ORB
 * through their init, serving one object and calling it.
 *
 *   java -cp 'target/classes:target/stubs:target/lib/*' orbexample.OrbExample <address> [IOR]
 *
 * It serves the object on <address> and prints its IOR, then calls the IOR given, or else its own
 * object, and prints the answer. With an IOR it then ends; without one it goes on serving.
 * The object answers call(long id) with the data of the request's service context id ("" when
 * the request has none) and any other operation with BAD_OPERATION.
 */
package orbexample;

import java.util.Properties;

import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import sellatix.util.orb.CallbackDebugInterceptor;
import sellatix.util.orb.ProtocolSelectionInterceptor;
import sellatix.util.orb.SecurityTicketInterceptor;

public class OrbExample extends DynamicImplementation {
    public static class Initializer extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            try {
                info.add_client_request_interceptor(ProtocolSelectionInterceptor.instance());
                info.add_client_request_interceptor(SecurityTicketInterceptor.instance());
                info.add_server_request_interceptor(new CallbackDebugInterceptor());
            } catch (Exception e) {
                throw new INITIALIZE(e.toString());
            }
        }

        public void post_init(ORBInitInfo info) {
            ORB orb = ((ORBInitInfoImpl) info).getORB();
            ProtocolSelectionInterceptor.instance().init(orb);
            SecurityTicketInterceptor.instance().init(orb);
        }
    }

    public ORB orb;
    public org.omg.CORBA.Object ref;

    /**
     * Starts the ORB on the address with the extra ORB properties given.
     */
    public OrbExample(String address, Properties props) throws Exception {
        props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
        props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + Initializer.class.getName(), "");
        props.setProperty("OAIAddr", address);
        orb = ORB.init(new String[0], props);
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        ref = poa.servant_to_reference(this);
    }

    public String[] _all_interfaces(POA poa, byte[] oid) {
        return new String[] { "IDL:orbexample/OrbExample:1.0" };
    }

    public void invoke(ServerRequest request) {
        if (!request.operation().equals("call")) throw new BAD_OPERATION(request.operation());
        NVList args = orb.create_list(1);
        Any id = orb.create_any();
        id.type(orb.get_primitive_tc(TCKind.tk_long));
        args.add_value("id", id, ARG_IN.value);
        request.arguments(args);
        String data = "";
        ServiceContext[] contexts = ((org.jacorb.orb.dsi.ServerRequest) request).getServiceContext();
        for (int i = 0; i < contexts.length; i++) {
            if (contexts[i].context_id == id.extract_long()) data = new String(contexts[i].context_data);
        }
        Any result = orb.create_any();
        result.insert_string(data);
        request.set_result(result);
    }

    /**
     * Calls operation op of the target with the id; a system exception is thrown.
     */
    public String call(org.omg.CORBA.Object target, String op, int id) throws Exception {
        Request request = target._request(op);
        request.add_in_arg().insert_long(id);
        request.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        if (request.env().exception() != null) throw request.env().exception();
        return request.return_value().extract_string();
    }

    public static void main(String[] args) throws Exception {
        OrbExample example = new OrbExample(args[0], new Properties());
        System.out.println(example.orb.object_to_string(example.ref));
        org.omg.CORBA.Object target = args.length > 1 ? example.orb.string_to_object(args[1]) : example.ref;
        System.out.println("answer: " + example.call(target, "call", 0));
        if (args.length > 1) example.orb.shutdown(true);
        else example.orb.run();
    }
}
