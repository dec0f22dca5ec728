/*
 * Adds a registered service context to outgoing client requests, chosen by the target host.
 * Callers register contexts in a static synchronized map through addServiceContext and drop them
 * with removeServiceContext. send_request decodes the host from the request's IIOP profile and
 * looks it up in that map, so a context reaches a request only when its key equals that host
 * string. init must be given the ORB before any request, since host decoding uses it. The
 * remaining interception points only print debug traces.
 */
package sellatix.util.orb;

import sellatix.util.KDebug;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IIOP.ProfileBody_1_0;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;

public class SecurityTicketInterceptor
	extends LocalObject
	implements ClientRequestInterceptor {

	/**
	 * Shared by every instance: maps a key, looked up by host name in send_request, to the one
	 * service context sent to that host.
	 */
	private static Map clients = Collections.synchronizedMap(new HashMap());

	private static SecurityTicketInterceptor _instance = null;

	private KDebug db = new KDebug("SecurityTicketInterceptor");

	private ORB orb;

	/**
	 * Replaces any context already held for the key, so a host has at most one; always returns
	 * true.
	 */
	public static boolean addServiceContext(int context_id, byte[] context_data, Object key) {
		clients.put(key, new ServiceContext(context_id, context_data));
		return true;
	}
	/**
	 * Removes by key alone, without consulting context_id or context_data. Returns false when
	 * nothing was registered for the key.
	 */
	public static boolean removeServiceContext(int context_id, byte[] context_data, Object key) {
		if (clients.containsKey(key)) {
			clients.remove(key);
			return true;
		} else
			return false;
	}

	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static SecurityTicketInterceptor instance() {
		if (_instance == null)
			_instance = new SecurityTicketInterceptor();
		return _instance;
	}

	private SecurityTicketInterceptor() {
	}

	/**
	 * Must run before send_request reaches getHost, which needs the ORB to build its streams.
	 */
	public void init(ORB orb) {
		this.orb = orb;
	}

	/**
	 * Copies the raw profile bytes into an ORB output stream and reads them back as an IIOP 1.0
	 * profile body, returning its host field.
	 */
	private String getHost(byte[] profileData) {
		OutputStream output = orb.create_output_stream();

		output.write_octet_array(profileData, 0, profileData.length);

		InputStream input = output.create_input_stream();

		ProfileBody_1_0 body = ProfileBody_1_0Helper.read(input);

		return body.host;
	}

	/**
	 * Adds the security ticket service context registered for the target host
	 * to each request sent by this client.
	 *
	 * @param ri an object that transpires details of the request being made.
	 */
	public void send_request(ClientRequestInfo ri) throws ForwardRequest {
		TaggedProfile profile = ri.effective_profile();

		if (profile.tag == org.omg.IOP.TAG_INTERNET_IOP.value) {
			String host = getHost(profile.profile_data);

			if (host != null) {
				ServiceContext context;
				context = (ServiceContext) clients.get(host);
				if (context != null) {
					try {
						// Passing false means a second context with the same id is refused with
						// BAD_INV_ORDER rather than overwritten, which the handler below resolves.
						ri.add_request_service_context(context, false);
					} catch (BAD_INV_ORDER be) {
						ServiceContext existing = ri.get_request_service_context(context.context_id);

						// Replaces the existing entry, by passing true, only when its bytes
						// differ; an identical ticket is left in place and only logged.
						if (!Arrays.equals(existing.context_data, context.context_data)) {
							if (db.isSevereEnabled()) {
								db.severe("Security ticket service context exists and has a different security ticket.");
								db.severe("context.context_data length = " + context.context_data.length);
								db.severe("context.context_data length = " + existing.context_data.length);
								KDebug.printStackTrace(be);
							}
							ri.add_request_service_context(context, true);
						} else {
							if (db.isSevereEnabled()) {
								db.severe("Security ticket has already been added");
								KDebug.printStackTrace(be);
							}
						}
					}
				} else {
					if (db.on()) {
						db.println("send_reqeust: null service context");
					}
				}
			} else {
				if (db.on()) {
					db.println("send_request: null host");
				}
			}
		} else {
			if (db.on()) {
				db.println("send_request: profile not TAG_INTERNET_IOP");
			}
		}

		// This trace runs for every request, whether or not a context was added.
		if (db.on()) {
			db.println("<<send_request>>");

			if (ri.target() instanceof ObjectImpl) {
				db.println("    target = " + ((ObjectImpl) ri.target())._ids()[0]);
			} else
				db.println("    local target = " + ri.target().toString());

			db.println("    operation = " + ri.operation());
		}
	}

	public void send_poll(ClientRequestInfo ri) {
		if (db.on()) {
			db.println("<<send_request>>");

			if (ri.target() instanceof ObjectImpl) {
				db.println("    target = " + ((ObjectImpl) ri.target())._ids()[0]);
			} else
				db.println("    local target = " + ri.target().toString());

			db.println("    operation = " + ri.operation());
		}
	}

	public void receive_reply(ClientRequestInfo ri) {
		if (db.on()) {
			db.println("<<receive_reply>>");

			if (ri.target() instanceof ObjectImpl) {
				db.println("    target = " + ((ObjectImpl) ri.target())._ids()[0]);
			} else
				db.println("    local target = " + ri.target().toString());

			db.println("    operation = " + ri.operation());
		}
  	}

	public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
		if (db.on()) {
			db.println("<<receive_exception>>");

			if (ri.target() instanceof ObjectImpl) {
				db.println("    target = " + ((ObjectImpl) ri.target())._ids()[0]);
			} else
				db.println("    local target = " + ri.target().toString());

			db.println("    operation = " + ri.operation());
		}
  	}

	public void receive_other(ClientRequestInfo ri) throws ForwardRequest {
		if (db.on()) {
			db.println("<<receive_other>>");

			if (ri.target() instanceof ObjectImpl) {
				db.println("    target = " + ((ObjectImpl) ri.target())._ids()[0]);
			} else
				db.println("    local target = " + ri.target().toString());
			db.println("    operation = " + ri.operation());
		}
  	}

	public String name() {
  		return "SecurityTicketInterceptor";
  	}

	public void destroy() {
  	}

}
