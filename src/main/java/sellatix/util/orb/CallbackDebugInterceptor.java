/*
 * Server-side interceptor that logs through the debug object only when a reply is not a normal
 * one. send_exception records the request id, the operation and the exception being returned, and
 * send_other records the id and the operation. All other interception points do nothing.
 */
package sellatix.util.orb;

import sellatix.util.KDebug;

import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class CallbackDebugInterceptor
	extends LocalObject
	implements ServerRequestInterceptor {

	/**
	 * One debug channel per interceptor instance, named after the class and used by both logging
	 * points.
	 */
	KDebug db = new KDebug("CallbackDebugInterceptor");

	public void receive_request_service_contexts(ServerRequestInfo info)
    	throws ForwardRequest {
  	}

	public void receive_request(ServerRequestInfo info)
    	throws ForwardRequest {
  	}

  	public void send_reply(ServerRequestInfo info) {
	}

  	public void send_exception(ServerRequestInfo info)
    	throws ForwardRequest {

		db.println("send_exception: id=" + info.request_id()
			+ " op=" + info.operation()
			+ " exception=" + info.sending_exception()
		);
  	}

	public void send_other(ServerRequestInfo info)
		throws ForwardRequest {

		db.println("send_other: id=" + info.request_id()
			+ " op=" + info.operation()
		);
  	}

  	public String name() {
  		return "CallbackDebugInterceptor";
  	}

	public void destroy() {
  	}

}
