/*
 * Tracks one proxy server: it opens a SckfwdIo connection, negotiates a no-auth method, asks
 * who-am-I, and then loads the client list, either from the server or from a collection the caller
 * supplies. The cached data ages against CtcProxyFactory.timeout(), and validate() re-reads it
 * once expired, reconnecting if the connection was dropped. The connection stays open only when
 * the negotiated version equals SCKFWD_VER; otherwise it is closed and nulled after each exchange.
 * willProxyFor turns the client list into a bid, and connect and bind send requests over the
 * shared connection, so most methods synchronize on the instance.
 */
package sellatix.util.proxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Manages a SCKFWD server.
 */

public class Sckfwd {
    /**
     * Version used to open each SckfwdIo here; proxiesReusable compares the negotiated version
     * with it.
     */
    static final int SCKFWD_VER = 3;   // VERSION 3 !

    static final int SCKFWD_V5 = 5;
    /**
     * hasProxiesWithCost treats any negotiated version at or above this as able to answer the
     * topology request.
     */
    static final int SCKFWD_V6 = 6;    // version with topology & costs

    static final int SCKFWD_NO_AUTH = 0;
    static final int SCKFWD_GSSAPI = 1;
    static final int SCKFWD_UIDPWD = 2;
    static final int SCKFWD_CISCO_NOAUTH = 3;
    static final int SCKFWD_NONE = 255;

    static final int SCKFWD_CONNECT = 1;
    static final int SCKFWD_BIND = 2;
    static final int SCKFWD_UDP = 3;

    static final int SCKFWD_WHOAMI = 4;
    static final int SCKFWD_CLIENTS = 5;

    static final int SCKFWD_TOPOLOGY = 6;

    static final int SCKFWD_SUPPORTED = 7;
    static final int SCKFWD_RESET = 8;    // RESET 8

    static final int SCKFWD_IPV4 = 1;
    static final int SCKFWD_NAME = 3;
    static final int SCKFWD_IPV6 = 4;

    static final int SCKFWD_SUCCEEDED = 0;
    static final int SCKFWD_FAILED = 1;
    static final int SCKFWD_DISALLOWED = 2;
    static final int SCKFWD_UNREACHABLE_NET = 3;
    static final int SCKFWD_UNREACHABLE_HOST = 4;
    static final int SCKFWD_REFUSED = 5;
    static final int SCKFWD_EXPIRED = 6;
    static final int SCKFWD_UNSUPPORTED_COMMAND = 7;
    static final int SCKFWD_UNSUPPORTED_ADDRESS = 8;

    private String _host;
    private int _port;
    private SckfwdIo _io;
    private SckfwdMethodReply _authMethod;
    private SckfwdWhoamiReply _whoami;
    /**
     * Holds SckfwdClient objects; validate replaces it only when the new list differs, and expire
     * empties it in place.
     */
    private ArrayList _clients;
    /**
     * Millisecond timestamp of the last refresh; expire sets it to 0 so the age becomes the whole
     * current time.
     */
    private long _lastUpdated;
    /**
     * Reset to 0 on every successful refresh or setClients; only getFailures raises it.
     */
    private int _failures;

    /**
     * Seeded from a topology reply, then adjusted by incrementUsage and decrementUsage, and sent
     * in every bid as the tie-breaker.
     */
    private int _usage;

    private static final String ERR = "Argument to setClients() must be a String or a SckfwdClient.";


    /**
     * Looks up proxy server information by making requests to
     * the proxy to ascertain its attributes.
     * 
     * @param host proxy host name
     * @param port proxy port number
     */
    public Sckfwd(String host, int port) throws IOException {
        _host = host;
        _port = port;
        // Opened before the try, so a failure here propagates with nothing to close.
        _io = new SckfwdIo(SCKFWD_VER, getHost(), getPort());
        // Method negotiation must come first on the connection, because whoami and clients are
        // sent after it; any IOException closes the connection before rethrowing.
        try {
            _authMethod = authMethod();
            _whoami = whoami();
            _clients = clients();
        } catch (IOException e) {
            _io.close();
            throw e;
        }
        // Runs only after all data is read, since a non-reusable connection is nulled here.
        closeIfNotReusable();
        _lastUpdated = System.currentTimeMillis();
        _failures = 0;
        _usage = 0;
        if (CtcProxyFactory.debug()) {
            CtcProxyFactory.println(toString() + " changed");
        }
    }

    /**
     * Uses the proxy attributes provided to do client/server matching
     * without having to inquire of the proxy server.
     * 
     * @param host proxy host name
     * @param port proxy port number
     * @param clients collection of client requests
     */
    public Sckfwd(String host, int port, Collection clients) throws IOException {
        _host = host;
        _port = port;
        _io = new SckfwdIo(SCKFWD_VER, getHost(), getPort());
        try {
            _authMethod = authMethod();
            _whoami = whoami();
            // The supplied entries are used instead of asking the server, so neither clients() nor
            // CtcProxyFactory.discover runs on this path.
            _clients = toSckfwdClients(clients);
        } catch (IOException e) {
            _io.close();
            throw e;
        }
        closeIfNotReusable();
        _lastUpdated = System.currentTimeMillis();
        _failures = 0;
        _usage = 0;
        if (CtcProxyFactory.debug()) {
            CtcProxyFactory.println(toString() + " changed");
        }
    }

    private synchronized SckfwdMethodReply authMethod() throws IOException {
        // The offered list is passed to SckfwdMethodReply along with the connection it reads.
        int[] methods = new int[] { SCKFWD_NO_AUTH, SCKFWD_CISCO_NOAUTH };
        _io.writeMethods(methods);
        return new SckfwdMethodReply(_io, methods);
    }

    private synchronized SckfwdWhoamiReply whoami() throws IOException {
        _io.writeWhoami();
        return new SckfwdWhoamiReply(_io);
    }

    // Throws an IllegalArgumentException if an object except a
    // String or a SckfwdClient is in the collection.
    private ArrayList toSckfwdClients(Collection clients) {
        ArrayList sList = new ArrayList();
        for (Iterator cit = clients.iterator(); cit.hasNext();) {
            Object aC = cit.next();
            SckfwdClient sC;
            if (aC instanceof String) {
                // Plain strings become single-host clients carrying the factory's default cost.
                sC = new SckfwdClient((String) aC, CtcProxyFactory.defaultCost());
            } else if (aC instanceof SckfwdClient) {
                // Existing clients are copied, so the stored list holds new instances rather than
                // the caller's objects.
                sC = new SckfwdClient((SckfwdClient) aC);
            } else {
                // Thrown before anything is returned, so a caller that assigns the result keeps
                // its old list.
                throw new IllegalArgumentException(ERR);
            }
            sList.add(sC);
        }
        return sList;
    }


    /**
     * Collects the host strings of clients that qualify as potential servers, for
     * CtcProxyFactory.discover.
     */
    private Collection potentialServers(Collection clients) {
        ArrayList sList = new ArrayList();
        for (Iterator cit = clients.iterator(); cit.hasNext();) {
            SckfwdClient c = (SckfwdClient) cit.next();
            if (c.isPotentialServer()) {
                sList.add(c.getHost());
            }
        }
        return sList;
    }

    private synchronized ArrayList clients() throws IOException {
        ArrayList a;
        // Versions 6 and up try the topology request first and fall back to the plain clients
        // request when the server reports an unsupported command; _usage is updated only on the
        // topology path.
        if (hasProxiesWithCost()) {
            try {
                _io.writeTopology();
                SckfwdTopologyReply tr = new SckfwdTopologyReply(_io);
                a = tr.clients();
                _usage = tr.getUsage();
            } catch (SckfwdUnsupportedCommandException e) {
                _io.writeClients();
                a = new SckfwdClientsReply(_io).clients();
            }
        } else {
            _io.writeClients();
            a = new SckfwdClientsReply(_io).clients();
        }
        // Every successful read from the server passes its potential servers to discovery before
        // returning.
        CtcProxyFactory.discover(potentialServers(a));
        return a;
    }

    private synchronized void closeIfNotReusable() {
        if (!proxiesReusable()) {
            // A close error is only logged in debug mode, because the data has already been read;
            // validate later sees the null and reconnects.
            try {
                _io.close();
            } catch (IOException e) {
                if (CtcProxyFactory.debug()) {
                    CtcProxyFactory.println("closeIfNotReusable: " + e);
                }
            }
            _io = null;
        }
    }


    String getHost() {
        return _host;
    }

    int getPort() {
        return _port;
    }

    String getLocalHost() {
        return _whoami.getHost();
    }

    int getFailures() {
        // Pre-increment: each call records one more failure and returns the new total, so the
        // first call after a refresh returns 1.
        return ++_failures;
    }

    int getUsage() {
        return _usage;
    }

    void incrementUsage() {
        _usage++;
    }

    void decrementUsage() {
        _usage--;
    }

    // immediately mark sckfwd as expired
    void expire() {
        clearClients();
        _lastUpdated = 0;
    }

    // answer true if it's necessary to re-read data from server
    boolean expired() {
        // Strictly greater than the timeout, so an age exactly equal to it still counts as fresh.
        return System.currentTimeMillis()-_lastUpdated>CtcProxyFactory.timeout();
    }

    // answer true if any client was added/removed/changed
    // throws exception if unable to re-read an expired server
    synchronized boolean validate() throws IOException {
        boolean changed = false;
        if (expired()) {
            SckfwdWhoamiReply newWhoami;
            ArrayList newClients;
            try {
                // A connection that is still open skips renegotiation; a closed one is reopened
                // and negotiated again before any request.
                if (_io==null) {
                    _io = new SckfwdIo(SCKFWD_VER, getHost(), getPort());
                    _authMethod = authMethod();
                }
                newWhoami = whoami();
                newClients = clients();
            } catch (IOException e) {
                // The connection is dropped so the next call starts fresh, and the old whoami,
                // clients and timestamp are kept, so the data stays expired.
                if (_io!=null) {
                    _io.close();
                    _io = null;
                }
                throw e;
            }
            // A new whoami replaces the old one but does not count as a change.
            if (!_whoami.equals(newWhoami)) {
                _whoami = newWhoami;
            }
            // The lists are compared element by element in order, using SckfwdClient.equals on
            // host, mask length, cost and flags.
            if (!_clients.equals(newClients)) {
                _clients = newClients;
                changed = true;
            }
            closeIfNotReusable();
            _lastUpdated = System.currentTimeMillis();
            _failures = 0;
            if (CtcProxyFactory.debug()) {
                CtcProxyFactory.println(toString()+(changed?" changed":" no change"));
            }
        }
        return changed;
    }

    // If this proxy will handle the given address (by matching one of
    // its clients), returns the bid.  The matching client with lowest cost
    // is used.  If no client matches, answer null.
    // If the data has expired, also answer null.
    synchronized SckfwdBid willProxyFor(int address) {
        // Stale data yields no bid, so a caller has to validate first to take part.
        if (expired()) {
            return null;
        }
        SckfwdClient matchClient = null;
        for (Iterator it = _clients.iterator(); it.hasNext();) {
            SckfwdClient client = (SckfwdClient) it.next();
            if (client.matches(address)) {
                // Keeps the cheapest match; with matching costs 5 then 2, the second wins, and on
                // equal cost the earlier entry in the list stays.
                if (matchClient == null) {
                    matchClient = client;
                } else if (client.getCost() < matchClient.getCost()) {
                    matchClient = client;
                }
            }
        }
        if (matchClient != null) {
            // The bid carries this proxy's host, the chosen client's cost and the current usage.
            return new SckfwdBid(getHost(), matchClient.getCost(), _usage);
        }
        return null;
    }

    synchronized int reset(String username, String password, String host, int port) throws IOException {
        SckfwdIo io = null;
        try {
            // Uses its own short-lived connection, separate from _io, which the finally block
            // always closes.
            io = new SckfwdIo(SCKFWD_VER, getHost(), getPort());
            // negotiate authentication method with the server
            int[] methods = new int[] { SCKFWD_UIDPWD, SCKFWD_CISCO_NOAUTH };
            io.writeMethods(methods);
            new SckfwdMethodReply(io, methods);
            // uid/pwd is sent with io version 1
            int version = io.getVersion();
            io.setVersion(1);
            // authenticate with the server
            io.writeUidPwd(username, password);
            // Building the reply reads the server's answer to the credentials; the object itself
            // is discarded.
            new SckfwdStatusReply(io);
            // reset version to whatever was set before
            io.setVersion(version);
            // ask the server to reset client
            io.writeReset(host, port);
            // The result comes from the reset reply on the same connection.
            return new SckfwdResetReply(io).getReset();
        } finally {
            if (io != null) {
                io.close();
            }
        }
    }

    boolean proxiesReusable() {
        // For example, a negotiated version of 5 or 6 does not match 3, so closeIfNotReusable
        // drops the connection after each exchange.
        return _authMethod.getVersion() == SCKFWD_VER;
    }

    boolean hasProxiesWithCost() {
        return _authMethod.getVersion() >= SCKFWD_V6;
    }

    SckfwdIo createIo() throws IOException {
        // The new connection uses the negotiated version rather than SCKFWD_VER and negotiates
        // no-auth itself; the caller owns it and must close it.
        SckfwdIo io = new SckfwdIo(_authMethod.getVersion(), getHost(), getPort());
        int[] methods = new int[] { SCKFWD_NO_AUTH, SCKFWD_CISCO_NOAUTH };
        io.writeMethods(methods);
        new SckfwdMethodReply(io, methods);
        return io;
    }

    synchronized Collection getClients() throws IOException {
        // expire zeroes the timestamp so validate always re-reads; because expire also empties the
        // list, a failed read leaves the list empty.
        expire();
        validate();
        // Returns copies, so callers cannot alter the stored clients.
        ArrayList cCopy = new ArrayList();
        for (Iterator it = _clients.iterator(); it.hasNext();) {
            SckfwdClient client = (SckfwdClient) it.next();
            cCopy.add(new SckfwdClient(client));
        }
        return cCopy;
    }

    // replaces current clients with given clients
    // if invalid client data is passed to this routine,
    // this proxy does nothing
    synchronized void setClients(Collection clients) throws IOException {
        _clients = toSckfwdClients(clients);
        // Stamping the time keeps the supplied list from being overwritten by validate until the
        // timeout passes.
        _lastUpdated = System.currentTimeMillis();
        _failures = 0;
        if (CtcProxyFactory.debug()) {
            CtcProxyFactory.println(toString()+" changed");
        }
    }

    synchronized void clearClients() {
        // Emptied in place, so the next validate treats any non-empty server list as a change.
        _clients.clear();
        _lastUpdated = System.currentTimeMillis();
        _failures = 0;
        if (CtcProxyFactory.debug()) {
            CtcProxyFactory.println(toString()+" changed");
        }
    }

    //TODO: don't reuse _io when it isn't reusable
    synchronized SckfwdRequestReply connect(String host, int port) throws IOException {
        // The request and its reply both go over the shared connection while holding the lock, so
        // they cannot interleave with a refresh.
        _io.writeConnect(host, port);
        return new SckfwdRequestReply(_io);
    }

    synchronized SckfwdRequestReply bind(String host, int port) throws IOException {
        // Sends the local address from whoami, not the host argument, together with the given
        // port.
        _io.writeBind(_whoami.getHost(), port);
        return new SckfwdRequestReply(_io);
    }

    public String toString() {
        // Reported as a=, the age in milliseconds since the last refresh.
        long diff = System.currentTimeMillis()-_lastUpdated;
        StringBuffer buf = new StringBuffer();
        buf.append(getHost());
        buf.append(":");
        buf.append(getPort());
        buf.append(" f=");
        buf.append(_failures);
        buf.append(" u=");
        buf.append(_usage);
        buf.append(" w=");
        buf.append(_whoami.getHost());
        buf.append(" a=");
        buf.append(diff);
        buf.append("ms");
        return buf.toString();
    }

    public String toClientString() {
        StringBuffer buf = new StringBuffer();
        // Joins the clients with single spaces, and returns an empty string when there are none.
        Iterator cit = _clients.iterator();
        if (cit.hasNext()) {
            buf.append(cit.next().toString());
            while (cit.hasNext()) {
                buf.append(" ");
                buf.append(cit.next().toString());
            }
        }
        return buf.toString();
    }

} // class Sckfwd
