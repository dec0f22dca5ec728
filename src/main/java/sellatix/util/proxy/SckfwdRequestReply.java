/*
 * Reads a request reply from SckfwdIo in wire order: version, reply code, reserved byte, address
 * type, address and a two-byte big-endian port. A failure code or a nonzero reserved byte drains
 * the available input and throws; ordering is by host, then port.
 */
package sellatix.util.proxy;

import java.io.IOException;

/** SCKFWD request reply */
class SckfwdRequestReply extends SckfwdReply  implements Comparable {
	private String _host;
	private int _port;

	/**
	 * SCKFWD request reply
	 * @param io SCKFWD I/O
	 */
	SckfwdRequestReply(SckfwdIo io) throws IOException{
		// version
		readVersion(io);

		// reply
		int reply = io.readByte();
		if (reply != Sckfwd.SCKFWD_SUCCEEDED) {
			// Drop bytes already buffered from this reply before throwing, so they are not parsed
			// as the next reply.
			io.skip(io.available());
			throw io.requestException(reply);
		}

		// reserved
		int reserved = io.readByte();
		if (reserved != 0) {
			io.skip(io.available());
			throw io.protocolError("reserved byte (" +reserved+") not zero");
		}

		// address type
		int addrType = io.readByte();

		// address
		_host = io.readAddress(addrType);

		// port
		_port = io.readShort();
	}

	/**
	 * Get host
	 * @return host
	 */
	String getHost(){
		return _host;
	}

	/**
	 * Get port
	 * @return port
	 */
	int getPort(){
		return _port;
	}

	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append(_host);
		buf.append(":");
		buf.append(_port);
		return buf.toString();
	}

	public int compareTo(Object o){
		SckfwdRequestReply r = (SckfwdRequestReply) o;
		int result = _host.compareTo(r._host);
		if (result == 0)
			result = _port - r._port;
		return result;
	}

	public boolean equals(Object o){
		return compareTo(o) == 0;
	}

	public int hashCode(){
		return _host.hashCode() ^ _port;
	}

}
