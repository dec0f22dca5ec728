package sellatix.util.proxy;

import java.io.IOException;

/** SCKFWD method reply */
class SckfwdMethodReply extends SckfwdReply {
	private int _method;
	private int _version;

	/**
	 * SCKFWD method reply
	 * @param io SCKFWD I/O
	 * @param methods authentication methods
	 */
	SckfwdMethodReply(SckfwdIo io, int[] methods) throws IOException{
		// version
		_version = readVersion(io);

		// The version read here is pushed into io before the method is validated, so it sticks
		// even if the method is rejected.
		if (CtcProxyFactory.debug())
			CtcProxyFactory.println("auth-method reply version="+_version);

		// reset version
		io.setVersion(_version);

		// method
		_method = io.readByte();
		// validate
		int i = 0;
		// The server's chosen method must be one of the methods offered; anything else fails the
		// constructor.
		while (i < methods.length && _method != methods[i])
			i++;
		if (i >= methods.length)
		   throw authException(_method);
	}

	/**
	 * Get method
	 * @return method
	 */
	int getMethod(){
		return _method;
	}

	/**
	 * Get version
	 * @return version
	 */
	int getVersion(){
		return _version;
	}

	/**
	 * Get adjusted auth-exception
	 * @param type auth-exception type
	 */
	private IOException authException(int type){
		String msg;
		switch (type) {
		// Codes 1 and 2 get specific messages; any other code gets a generic one.
		case Sckfwd.SCKFWD_GSSAPI:
			msg = "SCKFWD GSSAPI authentication not supported";
			break;
		case Sckfwd.SCKFWD_UIDPWD:
			msg = "SCKFWD username/password authentication not supported";
			break;
		default:
			msg = "SCKFWD authentication type " + type + " not supported";
			break;
		}
		return new IOException(msg);
	}

	public String toString(){
		return Integer.toString(_method);
	}

	/**
	 * Ordered by method alone; o must be a SckfwdMethodReply or a ClassCastException is thrown.
	 */
	public int compareTo(Object o){
		SckfwdMethodReply r = (SckfwdMethodReply) o;
		int result = 0;
		if (_method < r._method)
			result = -1;
		else if (_method > r._method)
			result = 1;
		return result;
	}

	public boolean equals(Object o){
		return compareTo(o) == 0;
	}

	public int hashCode(){
		return _method;
	}

}
