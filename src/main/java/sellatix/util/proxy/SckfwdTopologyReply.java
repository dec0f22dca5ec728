package sellatix.util.proxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/** SCKFWD client topology reply */
class SckfwdTopologyReply extends SckfwdReply implements Comparable {
	private String _server;
	private int _usage;
	private ArrayList _clients; // list of SckfwdClient

	/**
	 * SCKFWD client topology reply
	 * @param io SCKFWD I/O
	 */
	SckfwdTopologyReply(SckfwdIo io) throws IOException{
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
		if (reserved != 0) {
			io.skip(io.available());
			throw io.protocolError("reserved byte (" +reserved+") not zero");
		}

		// address type
		int addrType = io.readByte();

		// server
		_server = io.readAddress(addrType);

		// topology version
		int version = io.readByte();
		// Only topology versions 1 and 2 are accepted; others drain buffered input and throw.
		if (version != 1 && version != 2) {
			io.skip(io.available());
			throw io.protocolError("topology version ("  +version+  ") not supported");
		}

		// usage
		_usage = io.readShort();

		// clients
		_clients = new ArrayList();
		// The header's address type is reused to read every client address.
		int clientCnt = io.readShort();
		for (int i=0; i < clientCnt; i++) {

			// subnet
			String addr = io.readAddress(addrType);
			// Version 1 entries carry no prefix length and are recorded as /32.
			int bits = 32;

			// Entry order on the wire is address, flags (1 byte), then cost (2 bytes).
			int flags = io.readByte();
			int cost = io.readShort();
			_clients.add(new SckfwdClient(addr, bits, cost, flags));
		}

		// version 2 adds clients with explicit subnet bits
		if (version == 2){
			// Version 2 appends a second list in which each entry carries a 2-byte subnet bit
			// count.
			clientCnt = io.readShort();
			for (int i=0; i < clientCnt; i++) {

				// subnet
				String addr = io.readAddress(addrType);
				int bits = io.readShort();

				int flags = io.readByte();
				int cost = io.readShort();
				_clients.add(new SckfwdClient(addr, bits, cost, flags));
			}

		}

		// sort base on comparable interface
		Collections.sort(_clients);

	}

	/**
	 * Get server
	 * @return server
	 */
	String getServer(){
		return _server;
	}

	/**
	 * Get usage
	 * @return usage
	 */
	int getUsage(){
		return _usage;
	}

	/**
	 * Get client list
	 * @return client list
	 */
	ArrayList clients(){
		// A shallow copy of the sorted list, so callers cannot reorder this reply's list; the
		// elements themselves are shared.
		return (ArrayList) _clients.clone();
	}

	public String toString(){
		StringBuffer buf = new StringBuffer();

		buf.append("#<topology");
		for (Iterator k = _clients.iterator(); k.hasNext(); ){
			buf.append(" ");
			buf.append(k.next().toString());
		}
		buf.append(">");

		return buf.toString();
	}

	// order by client lists, element by element, shorter list first
	public int compareTo(Object o){
		Iterator it = _clients.iterator();
		Iterator oit = ((SckfwdTopologyReply) o)._clients.iterator();
		int result = 0;
		while(it.hasNext() && oit.hasNext()) {
			result = ((SckfwdClient) it.next()).compareTo(oit.next());
			if (result != 0)
			   return result;
		}
		// With equal common elements, the longer list sorts after the shorter.
		if (it.hasNext())
			result = 1;
		else if (oit.hasNext())
			result = -1;
		return result;
	}

	public boolean equals(Object o){
		return compareTo(o) == 0;
	}

	public int hashCode(){
		return _clients.hashCode();
	}

}
