package sellatix.util.proxy;

import java.io.IOException;

/** SCKFWD reply */
class SckfwdReply {

	/**
	 * Read reply version
	 * @param io SCKFWD I/O
	 * @return reply version
	 */
	int readVersion(SckfwdIo io) throws IOException{
		int version = io.readByte();
		// A reply may carry a higher version than its request, never a lower one.
		if (version < io.getVersion()) {
			int code = io.readByte();
			int avail = io.available();
			io.skip(avail);
			throw io.protocolError(io.getVersion(), version, code, avail);
		}
		return version;
	}
}
