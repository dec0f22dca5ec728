/*
 * Accepts inbound connections for one target host and port and builds the CtcProxy routes that
 * remote sources use to reach it. The constructor listens on all interfaces and starts an
 * AcceptorV3 thread that accepts, optionally wraps in SSL, and queues each connection or failure.
 * accept(src) picks a route for a source: direct when the factory names no proxy server for it,
 * otherwise a binding through the named Sckfwd server, kept per server name and source in
 * CtcBinding tables and registered with the factory. For servers whose proxies are not reusable, a
 * bind goes over a dedicated channel and an AcceptorV5 thread waits on it and queues the one
 * resulting socket or failure. accept() takes queue entries in order, returning sockets and
 * rethrowing failures.
 */
package sellatix.util.proxy;

import sellatix.util.CtcSslFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 * CtcServerProxy.  Accepts connections on behalf of a proxy.
 */
public class CtcServerProxy {
    //
    // Attributes.
    //
    private String _targetHost;     // Host we are proxying for.
    /**
     * The port actually bound, read back after listening so a requested port of zero becomes the
     * real one.
     */
    private int _targetPort;        // Port we are proxying for.
    private ServerSocket _socket;   // Socket we are listening to.
    private boolean _expired;       // Track expiration for factory.
    /**
     * Proxy server name to CtcBinding; accept(String, String) reads and changes it only while
     * synchronized on the map.
     */
    private HashMap _bindings;      // All source bindings for this target.
    /**
     * First-in first-out entries of Socket or IOException from the acceptor threads, guarded by
     * the list's own monitor.
     */
    private ArrayList _queue;       // All sockets accepted.
    /**
     * Volatile so the acceptor threads see the null written by close; both acceptor loops run only
     * while it is non-null.
     */
    private volatile Thread _acceptor;     // Acceptor thread.
    private boolean _secure;        // If the server uses SSL.
    //
    // Returns the a CtcProxy for the target from source, creating if needed.
    //
    public CtcProxy accept(String src) throws IOException {
        // A null name means no proxy server serves the source address, so the route is direct.
        String proxyName = CtcProxyFactory.proxyFor(CtcProxyFactory.makeAddr(src));
        CtcProxy proxy;
        if (proxyName == null) {
            try {
                // If a server is found for the source itself, the route points at that server's
                // local host; if not, it points at the factory's bind address for the target, both
                // on the target port.
                Sckfwd proxyServer = CtcProxyFactory.getServer(src);
                proxy = new CtcProxy(src, _targetHost, _targetPort, null, 
                    proxyServer, proxyServer.getLocalHost(), _targetPort);
                if (CtcProxyFactory.debug()) 
                    CtcProxyFactory.println("direct accept NAT(ok): "+proxy);
            } catch (IOException e) {
                proxy = new CtcProxy(src, _targetHost, _targetPort, null, 
                    null, CtcProxyFactory.bindAddress(_targetHost), _targetPort);
                if (CtcProxyFactory.debug()) 
                    CtcProxyFactory.println("direct accept NAT(not-ok): "+proxy);
            }
            // Direct routes skip the binding tables and are only registered with the factory.
            CtcProxyFactory.addProxy(proxy);
        } else {
            proxy = accept(proxyName, src);
        }

        if (_secure) proxy.setSecure(true);
        return proxy;
    }
    
    //
    // Look up or create the proxy for src through the named proxy server.
    //
    CtcProxy accept(String proxyName, String src) throws IOException {
        CtcProxy p;
        //
        //  Any existing proxy for target with src as source?
        //
        synchronized (_bindings) {
            // A binding table is created on first use of each proxy server name.
            CtcBinding b = (CtcBinding)_bindings.get(proxyName);
            if (b == null) {
                b = new CtcBinding(proxyName);
                _bindings.put(proxyName, b);
            }
            p = b.get(src);
            // An expired route is dropped from the table so a new one is built below.
            if (p != null && p.expired()) {
                b.remove(src);
                p = null;
            }
            if (p == null) {
                Sckfwd sckfwd = CtcProxyFactory.getServer(proxyName);
                if (sckfwd.proxiesReusable()) {
                    // Any one will do, so find one if it exists.
                    p = b.any();
                    if (p == null) {
                        SckfwdRequestReply req;
                        req = sckfwd.bind(_targetHost, _targetPort);
                        p = new CtcProxy(src, _targetHost, _targetPort, 
                            null, sckfwd, req.getHost(), req.getPort());
                        if (CtcProxyFactory.debug()) 
                            CtcProxyFactory.println("proxy accept new binding: "+p);
                    } else {
                        p = new CtcProxy(src, _targetHost, _targetPort, p);
                        if (CtcProxyFactory.debug()) 
                            CtcProxyFactory.println("proxy accept old binding: "+p);
                    }
                } else {
                    // Bind over a dedicated channel, then spawn a thread to
                    // wait for the incoming connection on it.
                    SckfwdIo io = sckfwd.createIo();
                    // The bind names the server's local host and the target port; the reply read
                    // next gives the endpoint stored in the route.
                    io.writeBind(sckfwd.getLocalHost(), _targetPort);
                    SckfwdRequestReply req = new SckfwdRequestReply(io);
                    p = new CtcProxy(src, _targetHost, _targetPort,
                        io, sckfwd, req.getHost(), req.getPort());
                    // Start thread to accept connection.
                    Thread t = new Thread(new AcceptorV5(p), 
                                          "AcceptorV5:"+p);
                    t.start();
                    if (CtcProxyFactory.debug()) 
                        CtcProxyFactory.println("proxy accept binding: "+p);
                }
                // Removing src from every table before adding it to b keeps each source bound
                // through one proxy server at a time.
                Iterator it = _bindings.values().iterator();
                while (it.hasNext()) {
                    CtcBinding other = (CtcBinding)it.next();
                    other.remove(src);
                }
                b.put(src, p);
                CtcProxyFactory.addProxy(p);
            }
        }
        if (_secure) p.setSecure(true);
        return p;
    }
    
    //
    //  Enqueue response for accept()
    //
    private void enqueue(Object resp) {
        // Each enqueue adds exactly one entry, so waking a single waiter is enough.
        synchronized (_queue) {
            _queue.add(resp);
            _queue.notify();
        }
    }
    
    private Object dequeue() throws IOException {
        Object res;
        synchronized (_queue) {
            // Waiting in a loop rechecks the size after spurious wakeups or when another consumer
            // took the entry first.
            while (_queue.size() == 0) {
                try {
                    _queue.wait();
                } catch (InterruptedException e) {
                    // An interrupt while waiting reaches the caller as an IOException carrying
                    // only the message.
                    throw new IOException(e.getMessage());
                }
            }
            res = _queue.remove(0);
        }
        return res;
    }
    
    //
    // Acceptor for the listening socket.
    //
    private class AcceptorV3 implements Runnable {
        public void run() {
            if (CtcProxyFactory.debug()) 
                CtcProxyFactory.println("xxx AcceptorV3("+CtcServerProxy.this+") started");
            // Every outcome, socket or exception, is queued, so accept() also sees failures; after
            // close sets the field to null and closes the socket, the failed accept is queued and
            // the loop ends.
            while (_acceptor != null) {
                Object resp;
                try {
                    if (CtcProxyFactory.debug()) 
                        CtcProxyFactory.println("xxx AcceptorV3: waiting for connection");

                    Socket client = _socket.accept();
                    
                    if (_secure) {
                        // The peer's address text and port name the SSL peer, with autoClose true;
                        // the sckfwd ServerSocket switches such sockets to server mode before
                        // handshaking.
                        client = CtcSslFactory.getSSLSocketFactory().createSocket(
                            client, 
                            client.getInetAddress().toString(), 
                            client.getPort(), 
                            true
                        );
                    }
                    resp = client;
                    
                    if (CtcProxyFactory.debug()) 
                        CtcProxyFactory.println("xxx AcceptorV3: enqueuing "+resp);
                    // The accepted connection is given no read timeout.
                    client.setSoTimeout(0);
                } catch (IOException e) {
                    if (CtcProxyFactory.debug()) 
                        CtcProxyFactory.println("xxx AcceptorV3: enqueuing "+e);
                    resp = e;
                }
                enqueue(resp);
            }
            if (CtcProxyFactory.debug()) 
                CtcProxyFactory.println("xxx AcceptorV3("+CtcServerProxy.this+") stopped");
        }
    }
    
    //
    // One acceptor per connection.
    //
    private class AcceptorV5 implements Runnable {
        private CtcProxy _proxy;
        
        AcceptorV5(CtcProxy proxy) {
            _proxy = proxy;
        }
        
        private void fail(Exception e) {
            if (CtcProxyFactory.debug()) 
                CtcProxyFactory.println("xxx AcceptorV5: no req reply "+e);
            try {
                _proxy.getIo().close();
            } catch (IOException ioe) {
                if (CtcProxyFactory.debug()) 
                    CtcProxyFactory.println("xxx AcceptorV5: close "+ioe);
            }
        }
        
        /*
         * Read timeouts are tolerated until acceptTimeout worth of them
         * have passed; only then is the channel closed and the failure
         * handed to accept().
         */
        public void run() {
            int timeout = CtcProxyFactory.readTimeout();
            // With no read timeout, the first timeout ends the wait.
            int maxTimeouts = (timeout > 0) ? (CtcProxyFactory.acceptTimeout() / timeout) : 1;
            int curTimeouts = 0;
            
            if (CtcProxyFactory.debug()) 
                CtcProxyFactory.println("xxx AcceptorV5("+_proxy+") started");
            while (_acceptor != null) {
                Object resp;
                try {
                    if (CtcProxyFactory.debug()) 
                        CtcProxyFactory.println("xxx AcceptorV5: reading reply "+_proxy);
                    // Building the reply reads the server's answer from the channel, so this
                    // blocks until an incoming connection is reported or a read timeout raises
                    // InterruptedIOException.
                    SckfwdRequestReply req = new SckfwdRequestReply(_proxy.getIo());
                    if (CtcProxyFactory.debug()) 
                        CtcProxyFactory.println("xxx AcceptorV5: request reply "+req);
                    if (CtcProxyFactory.debug()) 
                        CtcProxyFactory.println("xxx AcceptorV5: enqueuing "+_proxy);
                    // The channel's socket, through getSocket, becomes the accepted connection,
                    // and its read timeout is cleared.
                    resp = _proxy.getSocket();
                    ((Socket)resp).setSoTimeout(0);
                } catch (InterruptedIOException e) {
                    curTimeouts++;
                    if (CtcProxyFactory.debug()) 
                        CtcProxyFactory.println("xxx AcceptorV5("+_proxy+") "
                            +curTimeouts+" of "+maxTimeouts+" timeouts");
                    // A tolerated timeout retries the read on the same channel without queuing
                    // anything.
                    if (curTimeouts < maxTimeouts) 
                        continue;
                    fail(e);
                    resp = e;
                } catch (IOException e) {
                    fail(e);
                    resp = e;
                }
                // One entry is queued and the thread ends; if close ran before the first pass,
                // nothing is queued.
                enqueue(resp);
                break;
            }
            if (CtcProxyFactory.debug()) 
                CtcProxyFactory.println("xxx AcceptorV5("+_proxy+") stopped");
        }
    }
    
    //
    //  Wait for the next accepted socket, or rethrow a queued failure.
    //
    public Socket accept() throws IOException {
        // Blocks until an acceptor thread has queued an entry.
        Object resp = dequeue();
        if (resp instanceof Socket) {
            if (CtcProxyFactory.debug()) 
                CtcProxyFactory.println("xxx accept(): got a "+resp);
            return (Socket)resp;
        } else if (resp instanceof IOException) {
            if (CtcProxyFactory.debug()) 
                CtcProxyFactory.println("xxx accept(): got an "+resp);
            throw (IOException)resp;
        } else {
            if (CtcProxyFactory.debug()) 
                CtcProxyFactory.println("xxx accept(): bad entry in queue "+resp);
            throw new IOException("Invalid type in accept queue.");
        }
    }
    
    //
    // expired()
    //
    public boolean expired() {
        return _expired;
    }
    
    //
    // expire()
    //
    public void expire() {
        _expired = true;
    }
    
    //
    // close.
    //
    public void close() throws IOException {
        // Marks expiry for the factory, clears the field so acceptor loops stop, interrupts the
        // AcceptorV3 thread, then closes the listening socket so its pending accept fails;
        // getSocket returns null afterwards.
        expire();
        Thread t = _acceptor;
        if (t != null) {
            _acceptor = null;
            t.interrupt();
        }
        _socket.close();
        _socket = null;
    }
    
    //
    // getHost.
    //
    public String getHost() {
        return _targetHost;
    }
    
    //
    // getPort.
    //
    public int getPort() {
        return _targetPort;
    }
    
    //
    // getKey.
    //
    public String getKey() {
        // The port and the secure flag, as the factory stores it; the host is not part of it.
        return Integer.toString(_targetPort) + "/" + Boolean.toString(_secure);
    }
    
    //
    // getSocket
    //
    public ServerSocket getSocket() {
        return _socket;
    }

    //
    // toString.
    //
    public String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator it = _bindings.values().iterator();
        sb.append('(');
            while (it.hasNext()) {
                CtcBinding binding = (CtcBinding)it.next();
                sb.append(binding.toString());
                if (it.hasNext()) sb.append(' ');
            }
        sb.append(") -> ");
        sb.append(CtcProxyFactory.key(_targetHost,_targetPort));
        return sb.toString();
    }

    public CtcServerProxy(String host, int port, boolean secure) 
        throws IOException, UnknownHostException 
    {
        _targetHost = host;
        _secure = secure;
        // Listens on all interfaces with a backlog of 50, whatever the target host is.
        _socket = new ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"));
        // Needed in case port zero was requested.
        _targetPort = _socket.getLocalPort();
        _expired = false;
        // Now wrap thread around accept.
        _bindings = new HashMap();
        _queue = new ArrayList();
        // _bindings and _queue must already be set: the thread name calls toString, which iterates
        // _bindings, and the thread enqueues into _queue.
        _acceptor = new Thread(new AcceptorV3(),
                               "AcceptorV3:"+this);
        _acceptor.start();
    }
}
