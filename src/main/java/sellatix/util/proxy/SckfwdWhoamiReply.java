package sellatix.util.proxy;

import java.io.IOException;

/** SCKFWD whoami reply: laid out as a request reply, the address is this client as the server sees it */
class SckfwdWhoamiReply extends SckfwdRequestReply {

	/**
	 * SCKFWD whoami reply
	 * @param io SCKFWD I/O
	 */
	SckfwdWhoamiReply(SckfwdIo io) throws IOException{
		super(io);
	}
}
