/*
 * Parses a server's clients reply: version, status, a reserved zero byte, an address type, the
 * server address, a 16-bit count and that many client addresses, all sharing one type. It builds a
 * sorted list of SckfwdClient, and two replies compare by walking both lists in order.
 */
package sellatix.util.proxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

class SckfwdClientsReply extends SckfwdReply implements Comparable {
    private String _server;
    private ArrayList _clients;

    SckfwdClientsReply(SckfwdIo io) throws IOException {
        readVersion(io);
        int status = io.readByte();
        if (status != Sckfwd.SCKFWD_SUCCEEDED) {
            // The readable bytes are discarded before throwing, so the failed reply's remaining
            // data is not read by the next request.
            io.skip(io.available());
            throw io.requestException(status);
        }
        int reserved = io.readByte();
        if (reserved != 0) {
            io.skip(io.available());
            throw io.protocolError("reserved byte (" + reserved + ") not zero");
        }
        int atyp = io.readByte();
        _server = io.readAddress(atyp);
        int numClients = io.readShort();
        _clients = new ArrayList();
        int cost = CtcProxyFactory.defaultCost();
        for (int i = 0; i < numClients; i++) {
            String client = io.readAddress(atyp);
            // A client whose address equals the server address gets cost 0; every other client
            // gets the default cost.
            if (client.equals(_server)) {
                // local client always has 0 cost
                _clients.add(new SckfwdClient(client, 0));
            } else {
                _clients.add(new SckfwdClient(client, cost));
            }
        }
        // Sorted by SckfwdClient ordering, so two replies with the same clients compare as equal
        // whatever order they arrived in.
        Collections.sort(_clients);
    }

    String getServer() {
        return _server;
    }

    ArrayList clients() {
        return (ArrayList) _clients.clone();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("#<clients");
        for (Iterator it = _clients.iterator(); it.hasNext();) {
            SckfwdClient client = (SckfwdClient) it.next();
            buf.append(" ");
            buf.append(client.toString());
        }
        buf.append(">");
        return buf.toString();
    }


    public int compareTo(Object o) {
        int outcome = 0;
        Iterator it = _clients.iterator();
        Iterator oit = ((SckfwdClientsReply) o)._clients.iterator();
        while (it.hasNext() && oit.hasNext()) {
            SckfwdClient client = (SckfwdClient) it.next();
            outcome = client.compareTo(oit.next());
            if (outcome != 0) {
                return outcome;
            }
        }
        // When one list is a prefix of the other, the longer one sorts first; for example, three
        // clients against two gives -1.
        if (it.hasNext()) {
            outcome = -1;
        } else if (oit.hasNext()) {
            outcome = 1;
        }
        return outcome;
    }

    public boolean equals(Object o) {
        return compareTo(o) == 0;
    }

    public int hashCode() {
        int sum = _clients.size();
        for (Iterator it = _clients.iterator(); it.hasNext();) {
            sum ^= ((SckfwdClient) it.next()).hashCode();
        }
        return sum;
    }
}
