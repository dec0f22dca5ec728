package sellatix.util.proxy;

import java.io.IOException;

/** SCKFWD status reply */
class SckfwdStatusReply extends SckfwdReply {
	private int _status;
	private int _version;

	/** 
	 * SCKFWD status reply
	 * @param io SCKFWD I/O
	 */
	SckfwdStatusReply(SckfwdIo io) throws IOException{
		// version
		_version = readVersion(io);

		// status
		_status = io.readByte();
		// Any non-zero status fails, so a constructed reply always has status 0.
		if (_status != 0)
			throw authException(_status);
	}
	
	/**
	 * Get status
	 * @return status
	 */
	int getStatus(){
		return _status;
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
	 * @param status status
	 */
	private IOException authException(int status){
		// Example: status 1 gives "1 - authorization failed".
		return new IOException(Integer.toString(status)+" - authorization failed");
	}
	
	public String toString(){
		return Integer.toString(_status);
	}
	
	/**
	 * Ordered by status alone; o must be a SckfwdStatusReply.
	 */
	public int compareTo(Object o){
		SckfwdStatusReply r = (SckfwdStatusReply) o;
		int result = 0;
		if (_status < r._status)
			result = -1;
		else if (_status > r._status)
			result = 1;
		return result;
	}
	
	public boolean equals(Object o){
		return compareTo(o) == 0;
	}

	public int hashCode(){
		return _status;
	}
}
