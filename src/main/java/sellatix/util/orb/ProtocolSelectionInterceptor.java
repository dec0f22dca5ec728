package sellatix.util.orb;

import sellatix.launcher.CtcHttpRetriever;
import sellatix.util.KDebug;

import org.jacorb.orb.ORBConstants;
import org.jacorb.orb.iiop.IIOPProfile;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.InvalidPolicies;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.RTCORBA.Protocol;
import org.omg.RTCORBA.RTORB;
import org.omg.RTCORBA.RTORBHelper;

/** 
 * ProtocolSelectionInterceptor switches requests to SSLIOP for secure nodes
 * and back to plain IIOP for the others.
 */

public class ProtocolSelectionInterceptor extends LocalObject implements ClientRequestInterceptor {
	/**
	 * One instance
	 */
	private static ProtocolSelectionInterceptor _instance = null;

	/**
	 * Debug object
	 */
	private KDebug db = new KDebug("ProtocolSelectionInterceptor");

	/**
	 * Client protocol policies for SSLIOP and for plain IIOP
	 */
	private Policy[] ssliopPolicies, iiopPolicies;

	/**
	 * Only one available
	 */
	public static ProtocolSelectionInterceptor instance() {
		if (_instance == null)
			_instance = new ProtocolSelectionInterceptor();
		return _instance;
	}

	/**
	 * Private constructor
	 */
	private ProtocolSelectionInterceptor() {
	}

	/** 
	 * Creates the protocol policies and sets plain IIOP as the ORB default
	 */
	public void init(ORB orb) {
		// Must run before any request reaches send_request, which reads both policy arrays. Making
		// IIOP the ORB-wide override means every request starts plain and only secure-listed hosts
		// are forwarded.
		try {
			RTORB rtorb = RTORBHelper.narrow(orb.resolve_initial_references("RTORB"));

			Protocol ssl = new Protocol();
			ssl.protocol_type = ORBConstants.JAC_SSL_PROFILE_ID;
			ssliopPolicies = new Policy[] { rtorb.create_client_protocol_policy(new Protocol[] { ssl }) };

			Protocol iiop = new Protocol();
			iiop.protocol_type = ORBConstants.JAC_NOSSL_PROFILE_ID;
			iiopPolicies = new Policy[] { rtorb.create_client_protocol_policy(new Protocol[] { iiop }) };

			// default to IIOP without TLS
			PolicyManagerHelper.narrow(orb.resolve_initial_references("ORBPolicyManager")).set_policy_overrides(iiopPolicies, SetOverrideType.SET_OVERRIDE);
		}
		catch (InvalidPolicies ie) {
			// Both failures become INITIALIZE, an unchecked CORBA system exception, and the
			// original is kept as its cause.
			INITIALIZE x = new INITIALIZE("Caught InvalidPolicies");
			x.initCause(ie);
			throw x;
		}
		catch (InvalidName ie) {
			INITIALIZE x = new INITIALIZE("Caught InvalidName");
			x.initCause(ie);
			throw x;
		}
	}

	/**
	 * Forwards the request with the SSLIOP policy if the target host is a
	 * secure node reached without SSL, or with the IIOP policy if the host is
	 * not a secure node but the profile uses SSL on port 0.
	 *
	 * @param info an object that transpires details of the request being made.
	 *
	 * @exception org.omg.PortableInterceptor.ForwardRequest if the request
	 * has to be retried with the other protocol.
	 */
	public void send_request(ClientRequestInfo info) throws ForwardRequest {
		TaggedProfile profile = info.effective_profile();
		// Profiles with any other tag pass through with no policy change.
		if (profile.tag == org.omg.IOP.TAG_INTERNET_IOP.value) {
			IIOPProfile internetProfile = new IIOPProfile(
				profile.profile_data);

			String host = ((org.jacorb.orb.iiop.IIOPAddress) internetProfile.getAddress()).getIP();

			// A secure-listed host reached through a profile without an SSL component gets the
			// SSLIOP policy. The ForwardRequest to the reference that carries it makes the ORB
			// reissue the call under it.
			if ((CtcHttpRetriever.getSecureNodes().contains(host)) && (internetProfile.getSSL() == null)) {
				org.omg.CORBA.Object target = info.effective_target()._set_policy_override(ssliopPolicies, SetOverrideType.SET_OVERRIDE);
				db.finest("Setting " + ((ObjectImpl) info.target())._ids()[0] + " to secure for " + host);
				throw new ForwardRequest("Switch to SSLIOP Profile", target);
			} else if ((!CtcHttpRetriever.getSecureNodes().contains(host)) && 
				(internetProfile.getSSL() != null) && 
				(((org.jacorb.orb.iiop.IIOPAddress) internetProfile.getAddress()).getPort() == 0)) {
				// Going back to IIOP needs all three conditions: the host is not secure-listed,
				// the profile has an SSL component, and its plain port is 0. A nonzero port is
				// left alone.
				org.omg.CORBA.Object target = info.effective_target()._set_policy_override(iiopPolicies, SetOverrideType.SET_OVERRIDE);
				db.finest("Setting " + ((ObjectImpl) info.target())._ids()[0] + " to non-secure for " + host);
				throw new ForwardRequest("Switch to IIOP Profile", target);
			}
		} else
			db.finest("Not using Tag INTERNET_IOP, using " + profile.tag);
	}

	public void send_poll(ClientRequestInfo info) {
	}

	public void receive_exception(ClientRequestInfo info) throws ForwardRequest {
	}

	public void receive_reply(ClientRequestInfo info) {
	}

	public void receive_other(ClientRequestInfo info) throws ForwardRequest {
	}

	/**
	 * Returns an identifying name for this <code>ClientRequestInterceptor</code>.
	 *
	 * @return a string containing this interceptors identifying name.
	 */
	public String name() {
  		return "ProtocolSelectionInterceptor";
  	}

	public void destroy() {
  	}

}
