/*
 * Parses a reset reply with the same header as a request reply, but discards the address and keeps
 * the final two-byte field. Comparison, equality and hashing all use only that value.
 */
package sellatix.util.proxy;

import java.io.IOException;

/** SCKFWD reset reply */
class SckfwdResetReply extends SckfwdReply {
	/**
	 * Read by readShort as two big-endian bytes, so it lies in 0..65535.
	 */
	private int _reset;

	/**
	 * SCKFWD reset reply
	 * @param io SCKFWD I/O
	 */
	SckfwdResetReply(SckfwdIo io) throws IOException{
		// version
		readVersion(io);

		// reply
		int reply = io.readByte();
		if (reply != Sckfwd.SCKFWD_SUCCEEDED) {
			io.skip(io.available());
			throw io.requestException(reply);
		}

		// reserved
		int reserved = io.readByte();
		// The reserved byte must be zero, and any leftover input is skipped before the error is
		// raised.
		if (reserved != 0) {
			io.skip(io.available());
			throw io.protocolError("reserved byte (" +reserved+") not zero");
		}

		// address type
		int addrType = io.readByte();

		// address
		io.readAddress(addrType);

		// reset
		_reset = io.readShort();
	}


	/**
	 * Get reset
	 * @return reset
	 */
	int getReset(){
		return _reset;
	}

	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append(_reset);
		return buf.toString();
	}


	public int compareTo(Object o){
		SckfwdResetReply r = (SckfwdResetReply) o;
		int result = 0;
		if (_reset < r._reset)
			result = -1;
		else if (_reset > r._reset)
			result = 1;
		return result;
	}

	public boolean equals(Object o){
		return compareTo(o) == 0;
	}

	public int hashCode(){
		return _reset;
	}

}
