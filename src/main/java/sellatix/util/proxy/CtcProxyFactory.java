/*
 * Creates, caches and expires the proxies that carry CTC traffic, and the Sckfwd proxy servers on
 * port 1080 that they go through. Public calls such as connect, bind, getServer, setClients and
 * reset resolve the host to dotted notation and run a Getter subclass under a OnePerKey lock, so
 * only one lookup per host runs at a time. Each getter reads a static HashMap cache and, on a
 * miss, creates and registers a new object. Servers that fail to open are blocked for the timeout
 * period, and expiring a server drops every proxy that uses it. A small daemon worker pool runs
 * background discovery and validation jobs, and the nested Debug class prints all of this state.
 */
package sellatix.util.proxy;

import sellatix.util.CtcRuntime;
import sellatix.util.IDebugDiag;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * All state is static and the constructor is private. Each cache map is guarded by synchronizing
 * on the map object itself, except _failedServers, which is always read and written under the
 * _sckfwdServers lock.
 */
public class CtcProxyFactory {

    /**
     * Preference section that holds every setting read in this class, such as timeout, connect,
     * read, accept, bindAddress, defaultCost, workerThreads, designatedgnes and sockethistory.
     */
    private static final String PROXY_PREF = "ctc.proxy";
    private static final String PROXY_DESGNE = "designatedgnes";
    private static final String SOCKET_HISTORY = "sockethistory";

    /**
     * The socket-history report counts a socket as CTC to NE when this text appears in the message
     * of the exception recorded for it.
     */
    static final String CTC_NE_DIR = "ctc->ne";

    /**
     * Used only as a label in the report. The NE to CTC count is derived as total sockets minus
     * the CTC to NE ones.
     */
    static final String NE_CTC_DIR = "ne->ctc";

    /**
     * Diagnostic commands for the proxy layer. They print the recorded socket history, the two
     * proxy caches and the known, failed and designated servers, and they can expire every known
     * server.
     */
    public static class Debug extends KDebug implements IDebugDiag {
	/**
	 * Starts from ctc.proxy.sockethistory, which defaults to false. enableSocketHistory and
	 * disableSocketHistory change it at run time, and the static isSocketHistoryEnabled at the
	 * bottom of the class reads it.
	 */
	private boolean socketHistory = Preferences.instance().getBoolean(PROXY_PREF, SOCKET_HISTORY, false);

	public Debug(String name) {
	    super(name);
	}

	public final void sockets() {
	    sockets(true);
	}

	public final void sockets(boolean connectedOnly) {
	    sockets(connectedOnly, false);
	}

	/**
	 * Walks the map from CtcProxy.getSockets, where each socket maps to an Exception whose message
	 * names the direction and whose stack trace shows where the socket was made. When
	 * connectedOnly is true, sockets that are closed are skipped, but the totals printed at the
	 * end still use the size of the whole map.
	 */
	public final void sockets(boolean connectedOnly, boolean withStackTrace) {
	    if (socketHistory) {
		println("CtcProxy socket history: ");
		Map socketMap = CtcProxy.getSockets();
		Set sockets = socketMap.keySet();
		int n = 0;
		int n_nctc = 0;
		int nsockets = sockets.size();

		if (connectedOnly) {
		    println("list of connected sockets");
		} else {
		    println("list of sockets in any state");
		}

		for (Iterator si = sockets.iterator(); si.hasNext();) {
		    Socket s = (Socket)si.next();
		    Exception e = (Exception)socketMap.get(s);
		    // Here "connected" means only "not closed", so a socket that never connected still
		    // counts toward n.
		    boolean connected = s.isClosed() == false;
		    if (connected) {
			n++;
		    }
		    else if (connectedOnly) {
			continue;
		    }
		    String state = "UNCONNECTED";
		    // Checks run in priority order: a closed socket reads CLOSED even if it once
		    // connected, and INPUT CLOSED beats CONNECTED. Only a socket that is open, has its
		    // input open and is not connected stays UNCONNECTED.
		    state = s.isClosed()  ? "CLOSED" : s.isInputShutdown() ?  "INPUT CLOSED" : s.isConnected() ? "CONNECTED" : state;

		    print("socket on port " + s.getLocalPort() + " in " +  state + " state;");

		    String explanation = e.getMessage();
		    // Only sockets that reach this point are counted, so with connectedOnly the CTC to NE
		    // count covers only the sockets that were not skipped.
		    if (explanation.indexOf(CTC_NE_DIR) >= 0){
			n_nctc++;
		    }
		    println(" " + explanation + " with type " + s.getClass().getName() );

		    if (withStackTrace) {
			StackTraceElement[] stackTrace = e.getStackTrace();
			for (int i=0; i<stackTrace.length; i++) {
			    println("  " + stackTrace[i]);
			}
		    }
		}
		println("# of " + CTC_NE_DIR + " sockets in any state: " + n_nctc);
		println("# of " + NE_CTC_DIR  + " sockets in any state: " + (nsockets - n_nctc));
		println("# of connected sockets in either direction: " + n);
		println("# of sockets in any state: " + nsockets);
	    } else {
		println("CtcProxy socket history collection disabled. Try ssetting CTC preference: " + PROXY_PREF + "." + SOCKET_HISTORY+  "=true ");
	    }
	}

	public final void proxies() {
	    println("CtcProxy list (CTC->NE connection): ");
	    // The cache lock is held for the whole listing so that connect or expire cannot change the
	    // map while it is iterated. The server-proxy cache is then locked separately.
	    synchronized (_proxies) {
		Iterator i = _proxies.entrySet().iterator();
		while (i.hasNext()) {
		    Map.Entry entry = (Map.Entry)i.next();
		    String key = (String)entry.getKey();
		    CtcProxy proxy = (CtcProxy)entry.getValue();
		    println("  " + key + " " + proxy);
		}
	    }

	    println("CtcServerProxy list (NE->CTC connection): ");
	    synchronized (_serverProxies) {
		Iterator j = _serverProxies.entrySet().iterator();
		while (j.hasNext()) {
		    Map.Entry entry = (Map.Entry)j.next();
		    String key = (String)entry.getKey();
		    CtcServerProxy proxy = (CtcServerProxy)entry.getValue();
		    println("  " + key + " " + proxy);
		}
	    }
	}

	public final void enableSocketHistory (){
	    socketHistory = true;
	}

	public final void disableSocketHistory (){
	    socketHistory = false;
	}

	public final void socketHistoryEnabled (){
	    println (Boolean.toString(socketHistory));
	}

	public boolean isSocketHistoryEnabled() {
	    return socketHistory;
	}

	public final void clearSocketHistory(){
	    CtcProxy.clearSocketHistory();
	}

	/**
	 * Expires every known Sckfwd server, which also drops every cached proxy that routes through
	 * it.
	 */
	public final void flush() {
	    HashSet s = null;
	    // Copies the values under the lock and expires them after releasing it, because expire
	    // takes the _proxies and _sckfwdServers locks itself.
	    synchronized (_sckfwdServers) {
		s = new HashSet(_sckfwdServers.values());
	    }
	    for (Iterator i = s.iterator(); i.hasNext();) {
		Sckfwd server = (Sckfwd)i.next();
		expire(server);
            }
	}

	public final void dumpDiag () {
	    // The current debug flag is saved, the flag is turned off for the dump, and the finally
	    // block restores it even if printing throws.
	    boolean on = on();
	    StringBuffer buff = new StringBuffer();

	    try {
		set(false);

		HashSet s = null;
		synchronized (_sckfwdServers) {
		    s = new HashSet(_sckfwdServers.values());
		}
		for (Iterator i = s.iterator(); i.hasNext();) {
		    Sckfwd server = (Sckfwd)i.next();
		    buff.append(server.toString());
		    buff.append(": ");
		    buff.append(server.toClientString());
		    println(buff.toString());
		    buff.setLength(0);
		}

		println("Failed servers:");
		// _failedServers has no lock of its own; every access in this class goes through the
		// _sckfwdServers lock.
		synchronized (_sckfwdServers) {
		    long now = System.currentTimeMillis();
		    for (Iterator i = _failedServers.keySet().iterator(); i.hasNext();) {
			String key= (String) i.next();
			long expires = ((Long) _failedServers.get(key)).longValue();
			// The stored value is the failure time plus timeout(). For example, with a 60000 ms
			// timeout, an entry that failed 75 s ago has len = -15000, so timeout() - len = 75000
			// and "75 sec. ago" is printed. A positive len is the time left before retry is
			// allowed.
			long len = expires - now;
			if (len < 0) {
			    println("   " + key + " expired (last accessed " + ((timeout() - len)/1000) + " sec. ago)");
			} else {
			    println("   " + key + " TTL=" + len + " ms");
			}
		    }
		}

		println("Designated GNEs:");
		if (_designatedGnes != null) {
		    for (Iterator i = getDesignatedGnes().iterator(); i.hasNext();) {
			Object obj = i.next();
			println("   " + obj);
		    }
		}

		// permGne is null until setPermGne is called.
		println("Permanent GNE:" + CtcProxyFactory.permGne);
	    } finally {
		set(on);
	    }
	}
    }

    /**
     * Debug flag
     */
    public static boolean debug() {
	// Delegates to the shared Debug instance, so the flag can change while the program runs.
	return _debug.on();
    }

    /**
     * Print debug message
     */
    public static void println(String msg) {
	_debug.println(msg);
    }


    /**
     * Global timeout value (in ms)
     */
    private static final long _timeout = Preferences.instance().getInt(PROXY_PREF, "timeout", 60000);

    /**
     * How long, in ms, a server that failed to open is refused (default 60000). It is also used to
     * measure the age of entries in dumpDiag.
     */
    static long timeout() {
	return _timeout;
    }


    /**
     * Default connection timeout
     */
    private static final int _connectTimeout = Preferences.instance().getInt(PROXY_PREF, "connect", 5000);

    /**
     * Read from ctc.proxy.connect, default 5000 ms. The value is fixed when the class loads.
     */
    public static int connectTimeout() {
	return _connectTimeout;
    }


    /**
     * Default read timeout
     */
    private static final int _readTimeout = Preferences.instance().getInt(PROXY_PREF, "read", 60000);

    /**
     * Read from ctc.proxy.read, default 60000 ms.
     */
    public static int readTimeout() {
	return _readTimeout;
    }


    /**
     * Default accept timeout
     */
    private static final int _acceptTimeout = Preferences.instance().getInt(PROXY_PREF, "accept", 120000);

    /**
     * Read from ctc.proxy.accept, default 120000 ms.
     */
    static int acceptTimeout() {
	return _acceptTimeout;
    }


    /**
     * Preferred bind address
     */
    private static final String _bindAddress = Preferences.instance().getProperty(PROXY_PREF, "bindAddress", null);

    /**
     * Returns the configured ctc.proxy.bindAddress when one is set, otherwise the caller's host
     * unchanged.
     */
    static String bindAddress (String host) {
	return _bindAddress != null ? _bindAddress: host;
    }


    /**
     * Default cost
     */
    private static final int _defaultCost = Preferences.instance().getInt(PROXY_PREF, "defaultCost", 500);

    /**
     * Read from ctc.proxy.defaultCost, default 500.
     */
    static int defaultCost() {
	return _defaultCost;
    }

    /**
     * Default ports
     */
    public static final int SCKFWD_PORT = 1080;

    /**
     * Common runnable with names.
     */
    private static abstract class NamedRunnable implements Runnable {

	/**
	 * Semaphore
	 */
	private boolean _running = true;

        /**
         * The worker uses this as the thread name while the job runs, so thread dumps show which
         * host each job is serving.
         */
        public abstract String getName();

        /**
         * Called when run is completed. This wakes up anyone
         * blocked by join below.
         */
	protected synchronized void done() {
	    // The worker loop calls this in a finally block after run, so waiters are released even
	    // when the job throws.
	    _running = false;
	    notify();
	}

        /**
         * Called to wait for completion.
         */
	public synchronized void join() {
	    // Waits until done has run. Interrupts are swallowed and waiting continues, so a job that
	    // is never given to a worker blocks this forever.
	    while (_running) {
		try {
		    wait();
		} catch (InterruptedException e) {
		}
	    }
	}
    }

    /**
     * Worker thread management
     */
    private static class Workers {

        /**
         * State
         */
        private boolean _active = true;

	/**
	 * Pending jobs
	 */
	private LinkedList _jobs = new LinkedList();

	/**
	 * Current worker threads
	 */
	private LinkedList _workers = new LinkedList();

        /**
         * Starts nThreads daemon threads right away. All of them share the one job queue and this
         * object's monitor.
         */
        public Workers(String name, int nThreads) {
	    for (int i=0; i<nThreads; i++) {
		Thread th = new Thread(new Worker(), workerName(name, i));
		th.setDaemon(true);
		_workers.add(th);
		th.start();
	    }
        }

        /**
         * Clears _active and interrupts every thread. An interrupt reaches a thread blocked in
         * next, and that thread then sees _active false and leaves its loop. A thread running a
         * job finishes the job first.
         */
        public void destroy() {
            _active = false;
            for (Iterator i = _workers.iterator(); i.hasNext();) {
                Thread th = (Thread) i.next();
                th.interrupt();
            }
        }

        /**
         * Pads the index with zeros to three digits. For example, ("CtcProxy worker", 7) gives
         * "CtcProxy worker007: idle" and index 12 gives "...012: idle". Indexes of four digits or
         * more are not padded.
         */
        private String workerName(String name, int i) {
            StringBuffer bfr = new StringBuffer();
            String number = Integer.toString(i);
            bfr.append(name);
            for (int j=number.length(); j<3; j++) {
                bfr.append('0');
            }
            bfr.append(number);
            bfr.append(": idle");
            return bfr.toString();
        }

	/**
	 * Jobs run in FIFO order. One notify wakes one idle worker for each job added.
	 */
	public synchronized void submit(NamedRunnable run) {
	    _jobs.add(run);
	    notify();
	}

	/**
	 * Waits on the Workers monitor while the queue is empty. wait releases the monitor, so submit
	 * can add a job meanwhile.
	 */
	private synchronized NamedRunnable next()
	    throws InterruptedException
	{
	    while (true) {
		try {
		    return (NamedRunnable) _jobs.removeFirst();
		} catch (NoSuchElementException e) {
		    wait();
		}
	    }
	}

	private class Worker implements Runnable {

	    /**
	     * The outer catch and finally only log. The loop itself catches every Throwable per job,
	     * so one failing job does not end the thread.
	     */
	    public void run() {
		try {
		    final Thread self = Thread.currentThread();
		    while (_active) {
			try {
			    NamedRunnable w = next();
			    String name = self.getName();
			    try {
				// The original "...: idle" name is saved before the job and restored in finally.
				self.setName(w.getName());
				w.run();
			    } catch (Throwable e) {
				_debug.println("Worker job exception: " + e);
				Debug.printStackTrace(e);
			    } finally {
				w.done();
				self.setName(name);
			    }
			} catch (InterruptedException e) {
			    // Reached when destroy interrupts a thread waiting in next. The while condition
			    // then decides whether the thread exits.
			    _debug.println("Worker interrupted: " + e);
			} catch (Throwable e) {
			    _debug.println("Worker loop exception: " + e);
			    Debug.printStackTrace(e);
			}
		    }
		}
		catch (Throwable e) {
		    _debug.println("Worker run exception: " + e);
		    Debug.printStackTrace(e);
		}
                finally {
		    _debug.println("Worker exiting: _active=" + _active);
		}
	    }
	}
    }


    /**
     * Reference count.
     */
    private static class RefCount {

	/**
	 * Reference key
	 */
	private String _key;

	/**
	 * Current reference count
	 */
	private int _count;

	/**
	 * Counts how many threads are currently waiting on or running a getter for one key in
	 * OnePerKey. The count starts at zero.
	 */
	public RefCount(String key) {
	    _key = key;
	    _count = 0;
	}

	public int count() { return _count; }

	public void reference() {
	    _count++;
	}

	/**
	 * Returns the new count so the caller can remove the entry when it reaches zero.
	 */
	public int dereference() {
	    _count--;
	    return _count;
	}

	public String toString() {
	    StringBuffer b = new StringBuffer();
	    b.append("#<");
	    b.append(_key);
	    b.append(", ");
	    b.append(_count);
	    b.append(">");
	    return b.toString();
	}
    }


    /**
     * Base class for proxy server and proxy getters.
     */
    private static abstract class Getter {

        /**
         * The server host name (IP dot notation)
         */
        private String _host;

        /**
         * The server's port
         */
        private int _port;

        /**
         * The host is the dotted IP string produced by the public entry points.
         */
        public Getter(String host, int port) {
            _host = host;
            _port = port;
        }

	public String getHost() {
	    return _host;
	}

	public int getPort() {
	    return _port;
	}

        /**
         * Does the cache lookup or creation and keeps the result in the subclass for the caller to
         * read once run returns.
         */
        public abstract void run() throws IOException;
    }


    /**
     * Ensures that only one getter of the same type is running for
     * the same key.
     */
    private static class OnePerKey {

	/**
	 * Hold reference counts per lock key
	 */
	private final HashMap _locks = new HashMap();

	public OnePerKey() {
	}

	/**
	 * Keeps one RefCount per key in use. A caller joins or creates the entry under _locks, then
	 * runs the getter while holding the RefCount's monitor, so getters for the same key run one
	 * after another while different keys run in parallel. The key is the host alone, so different
	 * ports on one host are also serialized.
	 */
	public void run(String key, Getter getter)
	    throws IOException
	{
	    RefCount ref;
	    synchronized (_locks) {
		ref = (RefCount) _locks.get(key);
		if (ref == null) {
		    ref = new RefCount(key);
		    _locks.put(key, ref);
		}
		// The reference is taken before _locks is released, so a thread that is finishing cannot
		// remove this entry while a newcomer is about to wait on it.
		ref.reference();
	    }

	    try {
		synchronized (ref) {
		    getter.run();
		}
	    } finally {
		synchronized (_locks) {
		    if (ref.dereference() == 0) {
			_locks.remove(key);
		    }
		}
	    }
	}
    }

    /**
     * Captures the code used to get a proxy server.
     */
    private static class SckfwdGetter extends Getter {

        private Sckfwd _server = null;

        public SckfwdGetter(String host, int port) {
	    super(host, port);
        }

	/**
	 * A cached server is returned without checking for failures. On a miss, a failure entry that
	 * has expired is cleared. The host is refused while it is still marked failed or when it is
	 * not a designated GNE. Otherwise a new Sckfwd is created and cached, and if creation throws,
	 * the host is marked failed for timeout() ms.
	 */
	public void run() throws IOException {
	    String key = key(getHost(), getPort());
	    Long expiry;
	    synchronized (_sckfwdServers) {
		_server = (Sckfwd) _sckfwdServers.get(key);

		/**
		 * Check if previously failed
		 */
		expiry = (Long) _failedServers.get(key);
	    }

	    if (_server == null) {
                // A failure recorded at time t with the default timeout blocks the host until t +
                // 60000. The first call after that removes the entry and tries again.
                if ((expiry != null) && (System.currentTimeMillis() > expiry.longValue())) {
                    synchronized (_sckfwdServers) {
                        _failedServers.remove(key);
                        expiry = null;
                    }
                }

		/**
		 * Don't get another server that's recently failed
		 */
		if (expiry != null) {
		    if (debug() == true) {
			println("SOCKS server unavailable: " + key);
		    }
		    throw new IOException("SOCKS server unavailable");
		}

                /**
                 * Check the designated GNEs.
                 */
                if (isDesignatedGne(getHost()) == false) {
                    // This refusal records no failure entry, so the designated check runs again on
                    // every call.
                    throw new IOException("Not a designated GNE: " + getHost());
                }

		try {
		    // The Sckfwd is built outside the cache lock. Other calls for the same host already
		    // wait in OnePerKey, so this does not create a duplicate.
		    _server = new Sckfwd(getHost(), getPort());
		    synchronized (_sckfwdServers) {
			if (debug() == true) {
			    println("adding proxy server: " + _server);
			}
			/**
			 * Add the proxy server to the global list
			 */
			_sckfwdServers.put(key, _server);
		    }
		} catch (IOException e) {
		    /**
		     * Don't try again to talk to this guy for a while
		     */
		    Long expires = new Long(System.currentTimeMillis() + timeout());
		    synchronized (_sckfwdServers) {
			// Any IOException from the constructor blocks this host:port key for the next
			// timeout() ms.
			_failedServers.put(key, expires);
		    }
		    throw e;
		}
	    }
	}

	/**
	 * Null if run threw before a server was found or created.
	 */
	public Sckfwd getServer() {
	    return _server;
	}
    }


    /**
     * Used to talk to the server to set the list of clients.
     */
    private static class SckfwdClientGetter extends SckfwdGetter {

        private Collection _clients;

        public SckfwdClientGetter(String host, int port, Collection clients) {
	    super(host, port);
            _clients = clients;
        }

	/**
	 * Runs the normal server lookup first. A failure there propagates and setClients is never
	 * sent.
	 */
	public void run()
	    throws IOException
	{
	    super.run();
	    Sckfwd server = getServer();
	    if (server != null) {
		try {
		    server.setClients(_clients);
		} catch (IOException e) {
		    // Expires the server so that proxies through it are dropped; the server leaves the
		    // known list only after more than 15 failures.
		    expire(server);
		    throw e;
		}
	    }
	}
    }


    /**
     * Used to talk to the server to process the reset command
     */
    private static class SckfwdReset extends SckfwdGetter {

        private String _username;
        private String _password;
        private String _ene;
        private int _cost;

        public SckfwdReset(String host, int port, String username, String password, String ene, int cost) {
	    super(host, port);
            _username = username;
            _password = password;
            _ene = ene;
            _cost = cost;
        }

	/**
	 * Same pattern as the clients getter: the server is found or created first, and if the reset
	 * fails, the server is expired and the exception is passed on.
	 */
	public void run()
	    throws IOException
	{
	    super.run();
	    Sckfwd server = getServer();
	    if (server != null) {
		try {
		    server.reset(_username, _password, _ene, _cost);
		} catch (IOException e) {
		    expire(server);
		    throw e;
		}
	    }
	}
    }


    /**
     * Class used to ensure single threaded access to the proxy cache.
     */
    private static class ProxyGetter extends Getter {

        private CtcProxy _proxy = null;

        public ProxyGetter(String host, int port) {
            super(host, port);
        }

	public void run() throws IOException {
	    String key = key(getHost(), getPort());
	    synchronized (_proxies) {
		_proxy = (CtcProxy) _proxies.get(key);
		if ((_proxy != null) && (_proxy.expired() == true)) {
		    expire(_proxy);
		    _proxy = null;
		}
		if (debug() == true) {
		    println("getProxy(" + key + "): " + _proxy);
		}
	    }
	    if (_proxy == null) {
		// Created outside the cache lock. Calls for the same host wait in OnePerKey, and addProxy
		// then registers the proxy and counts its server usage.
		_proxy = new CtcProxy(getHost(), getPort());
		addProxy(key, _proxy);
	    }
	}

	public CtcProxy getProxy() {
	    return _proxy;
	}
    }


    /**
     * Class used to ensure single threaded access to the server proxy cache.
     */
    private static class ServerProxyGetter extends Getter {

        private CtcServerProxy _proxy = null;
	private boolean _secure;

        public ServerProxyGetter(String host, int port, boolean secure) {
            super(host, port);
	    _secure = secure;
        }

	/**
	 * The key leaves the host out, so binds on different local addresses with the same port and
	 * secure flag share one entry. For example, port 8443 with secure true gives "8443/true".
	 */
	public void run() throws IOException {
	    String key = Integer.toString(getPort()) + "/" + Boolean.toString(_secure);
	    synchronized (_serverProxies) {
		_proxy = (CtcServerProxy) _serverProxies.get(key);
		if ((_proxy != null) && (_proxy.expired() == true)) {
		    expire(_proxy);
		    _proxy = null;
		}
		if (debug() == true) {
		    println("getServerProxy(" + key + "): " + _proxy);
		}
	    }
	    if (_proxy == null) {
		_proxy = new CtcServerProxy(getHost(), getPort(), _secure);
		synchronized (_serverProxies) {
		    if (debug() == true) {
			println("creating: " + _proxy);
		    }
		    // Port 0 lets the server proxy pick its port, so the entry is stored under the real
		    // port. No entry is ever stored under "0/...", which means each bind with port 0
		    // creates a new server proxy.
		    if (getPort() == 0) {
			key = Integer.toString(_proxy.getPort()) + "/" + Boolean.toString(_secure);
		    }
		    _serverProxies.put(key, _proxy);
		}
	    }
	}

	public CtcServerProxy getProxy() {
	    return _proxy;
	}
    }


    /**
     * Debug instance
     */
    private static final Debug _debug = new Debug("CtcProxyFactory");

    /**
     * Number of worker threads
     */
    private static final int _numWorkerThreads =
	Preferences.instance().getInt(PROXY_PREF, "workerThreads", CtcRuntime.isWindows() == true ? 5 : 16);

    /**
     * Worker threads
     */
    private static Workers _workers = new Workers("CtcProxy worker", _numWorkerThreads);

    /**
     * Known proxy servers
     */
    private static HashMap _sckfwdServers = new HashMap();

    /**
     * Failed proxy servers
     */
    private static HashMap _failedServers = new HashMap();

    /**
     * Sckfwd server getter lock
     */
    private static OnePerKey _serverGetters = new OnePerKey();

    /**
     * Proxy cache
     */
    private static HashMap _proxies = new HashMap();

    /**
     * Server proxy cache
     */
    private static HashMap _serverProxies = new HashMap();

    /**
     * Proxy getter lock
     */
    private static OnePerKey _proxyGetters = new OnePerKey();

    /**
     * The designated GNEs
     */
    private static HashSet _designatedGnes = new HashSet();

    /**
     * The permanantly designated GNE
     */
    private static InetAddress permGne = null;

    /**
     * Initialize designated GNEs.
     */
    static {
	// Static initializers run in the order they appear, so _debug, the caches and _designatedGnes
	// already exist here. Names that cannot be resolved are reported and left out; if none
	// resolve, the set stays empty and every host counts as designated.
	String dgnes[] = getDesignatedGnesFromPrefs();
	for (int i=0; i<dgnes.length; i++) {
	    String host = dgnes[i];
	    try {
		InetAddress addr = InetAddress.getByName(host);
		_designatedGnes.add(addr);
		if (_debug.on() == true) {
		    println("Adding designated GNE "  + addr);
		}
	    } catch (UnknownHostException e) {
		println("Designated GNE is invalid: " + host);
	    }
	}
    }

    /**
     * There is no instance of this class
     */
    private CtcProxyFactory() {
    }

    /**
     * Set the list of designated GNEs.
     */
    public static void setDesignatedGnes(String[] gnes, boolean store)
	throws IOException
    {
	// Names are resolved before the lock is taken, and names that cannot be resolved are dropped.
	// The set is then replaced under the lock, so readers see either the old set or the new one.
	HashSet newHash = new HashSet();
	if (gnes != null) {
	    for(int i = 0; i < gnes.length; i++) {
		String gne = gnes[i];
		try {
		    InetAddress addr = InetAddress.getByName(gne);
		    newHash.add(addr);
		} catch (UnknownHostException e) {
		    Debug.printStackTrace(e);
		}
	    }
	}
	synchronized (_designatedGnes) {
	    _designatedGnes.clear();
	    _designatedGnes.addAll(newHash);
	    if (store == true) {
		// The raw names are what get stored, including any that failed to resolve. A null or empty
		// array removes the preference, which after a restart leaves the set empty.
		if ((gnes == null) || (gnes.length == 0)){
		    Preferences.instance().removeProperty(PROXY_PREF, PROXY_DESGNE);
		} else {
		    Preferences.instance().setPropertyArray(PROXY_PREF, PROXY_DESGNE, gnes);
		}
		Preferences.instance().store();
	    }
	}
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    public static Collection getDesignatedGnes() {
	synchronized (_designatedGnes) {
	    return new HashSet(_designatedGnes);
	}
    }

    /**
     * Returns an empty array when the preference is absent.
     */
    public static String[] getDesignatedGnesFromPrefs() {
	return Preferences.instance().getPropertyArray(PROXY_PREF, PROXY_DESGNE, new String[0]);
    }

    /**
     * Throws before changing permGne if the host cannot be resolved.
     */
    public static void setPermGne(String host) throws UnknownHostException {
	permGne = InetAddress.getByName(host);
    }

    /**
     * Check if a host is designated.
     */
    public static boolean isDesignatedGne(InetAddress addr) {
	boolean dg;
	synchronized (_designatedGnes) {
	    // An empty set accepts every address. permGne is accepted even when it is not in the set.
	    // When permGne is null, addr.equals(null) is false.
	    dg = _designatedGnes.isEmpty() || _designatedGnes.contains(addr) || addr.equals(permGne);
	    if (_debug.isFinestEnabled()) {
		_debug.println("   isDesignatedGne " + addr + "=" + dg);
	    }
	}
	return dg;
    }

    /**
     * Check if a host is designated.
     */
    public static boolean isDesignatedGne(String host) {
	try {
	    InetAddress addr = InetAddress.getByName(host);
	    return isDesignatedGne(addr);
	} catch (UnknownHostException e) {
	    // A host that cannot be resolved is treated as designated.
	    return true;
	}
    }

    /**
     * Get a server.
     */
    public static Sckfwd getServer(String host) throws IOException {
	// Resolves the name first so that all callers share one dotted key, and the server is always
	// reached on port 1080. Throws UnknownHostException for an unknown name, or the getter's
	// IOException.
	InetAddress addr = InetAddress.getByName(host);
	SckfwdGetter getter = new SckfwdGetter(addr.getHostAddress(), SCKFWD_PORT);
	_serverGetters.run(addr.getHostAddress(), getter);
	return getter.getServer();
    }


    /**
     * Delete a proxy from the proxy cache
     */
    static void expire(CtcProxy proxy) {
	// Removes the proxy under its own key and, if it was proxying, undoes the incrementUsage done
	// by addProxy.
	synchronized (_proxies) {
	    proxy.expire();
	    _proxies.remove(proxy.getKey());
	    if (proxy.isProxying() == true) {
		Sckfwd server = proxy.getProxy();
		if (server != null) {
		    server.decrementUsage();
		}
	    }
	    if (debug() == true) {
		println("expire-proxy-deleting: " + proxy);
	    }
	}
    }


    /**
     * Delete a server proxy from the server proxy cache
     */
    static void expire(CtcServerProxy proxy) {
	synchronized (_serverProxies) {
	    proxy.expire();
	    _serverProxies.remove(proxy.getKey());
	    if (debug() == true) {
		println("expire-server-deleting: " + proxy);
	    }
	}
    }


    /**
     * Expire all proxies using a proxy server, and drop the server
     * from the list of known servers once it has failed too often
     */
    static void expire(Sckfwd server) {
	// Removes through the iterator each cached proxy whose server is this exact instance,
	// releasing usage for proxies that were proxying. The server itself stays known until
	// getFailures() exceeds 15, so 16 or more failures are needed. The two locks are taken one
	// after the other, never nested.
	synchronized (_proxies) {
	    for (Iterator i = _proxies.values().iterator(); i.hasNext();) {
		CtcProxy proxy = (CtcProxy) i.next();
		if (proxy.getProxy() == server) {
		    proxy.expire();
		    i.remove();
		    if (proxy.isProxying() == true) {
			server.decrementUsage();
		    }
		    if (debug() == true) {
			println("expire-sckfwd-deleting: " + proxy);
		    }
		}
	    }
	    if (debug() == true) {
		println("expiring proxy server: " + server);
	    }
	}
	synchronized (_sckfwdServers) {
	    if (server.getFailures() > 15) {
		_sckfwdServers.remove(key(server.getHost(), server.getPort()));
		if (debug() == true) {
		    println("removing proxy server: " + server);
		}
	    }
	}
    }


    /**
     * Validate a server. If validation fails, the server is expired.
     */
    private static class Validator extends NamedRunnable {

	private Sckfwd _server;

	/**
	 * Given to the worker pool by proxyFor(int). join on it returns after validate completes or
	 * fails.
	 */
	Validator(Sckfwd server) {
	    _server = server;
	}

	/**
	 * A failed validation expires the server and its proxies. The exception is not passed to the
	 * thread that waits.
	 */
	public void run() {
	    try {
		_server.validate();
	    } catch (IOException e) {
		expire(_server);
	    }
	}

	public String getName() {
	    StringBuffer b = new StringBuffer();
	    b.append("CtcProxy validator for ");
	    b.append(_server.getHost());
	    b.append(":");
	    b.append(_server.getPort());
	    return b.toString();
	}
    }


    /**
     * Find out which proxy server will proxy traffic for this address
     * out of a given list.
     */
    private static String proxyFor(HashSet servers, int addr) {
	// Picks the bid that compareTo ranks lowest among the servers in the set. Servers that return
	// a null bid are never chosen over a real one. Returns null when no server bids or the set is
	// empty.
	SckfwdBid lowest = null;
	for (Iterator j = servers.iterator(); j.hasNext();) {
	    Sckfwd server = (Sckfwd) j.next();
	    SckfwdBid bid = server.willProxyFor(addr);
	    // The first bid is taken even if it is null; a later non-null bid then replaces it,
	    // because lowest is still null.
	    if (lowest == null) {
		lowest = bid;
	    } else if ((bid != null) && (bid.compareTo(lowest) < 0)) {
		lowest = bid;
	    }
	}
	if (lowest != null) {
	    return lowest.getHost();
	}
	return null;
    }


    /**
     * Get the IP address of the proxy that will proxy
     * traffic for the given address. The known server with
     * the lowest bid is selected. If none bids, all servers
     * are validated and asked again.
     */
    static String proxyFor(int addr) {

	/**
	 * Get a copy of the list
	 */
	HashSet servers = null;
	// The lookup works on a copy so that the bidding, and any validation below, does not hold the
	// cache lock.
	synchronized (_sckfwdServers) {
	    servers = new HashSet(_sckfwdServers.values());
	}

	/**
	 * Find the lowest cost server
	 */
	String host = proxyFor(servers, addr);

	/**
	 * If no server was available, validate them all and then
	 * try again.
	 */
	if (host == null) {

	    /**
	     * Validate all servers. Failing ones are expired.
	     */
	    ArrayList validators = new ArrayList();
	    // One Validator per server goes to the pool so that validations run in parallel, bounded
	    // by the number of worker threads.
	    for (Iterator i = servers.iterator(); i.hasNext();) {
		Validator run = new Validator((Sckfwd)i.next());
		_workers.submit(run);
		validators.add(run);
	    }

	    /**
	     * Now, wait for all validations to complete
	     */
	    for (Iterator i = validators.iterator(); i.hasNext();) {
		Validator run = (Validator) i.next();
		// Waits for every validation. The total wait is roughly the slowest validation plus any
		// time spent queued behind other jobs.
		run.join();
	    }

	    // The second round asks the same copied set again, including servers that validation just
	    // expired.
	    host = proxyFor(servers, addr);
	}

	/**
	 * Return resulting proxy address (if any)
	 */
	return host;
    }


    /**
     * Looks up the proxy server on a host in the background.
     */
    private static class Discoverer extends NamedRunnable {

	private String _host;

	Discoverer(String host) {
	    _host = host;
	}

	/**
	 * Only warms the server cache; the result is discarded. SckfwdGetter records the failures that
	 * stop retries for timeout().
	 */
	public void run() {
	    try {
		getServer(_host);
	    } catch (IOException e) {
		// failures are recorded by the server getter
	    }
	}

	public String getName() {
	    StringBuffer b = new StringBuffer();
	    b.append("CtcProxy discoverer for ");
	    b.append(_host);
	    b.append(":");
	    b.append(SCKFWD_PORT);
	    return b.toString();
	}
    }


    /**
     * Start discovering the proxy servers on the given hosts.
     */
    static void discover(Collection hosts) {
	// Returns at once. Each host becomes one queued job, and none of them is awaited.
	for (Iterator i = hosts.iterator(); i.hasNext();) {
	    _workers.submit(new Discoverer((String) i.next()));
	}
    }


    /**
     * Checks if an address will be proxied.
     */
    static boolean willProxyFor(Sckfwd proxy, int addr) {
	// Validates before asking for a bid. On failure the server is expired and false is returned
	// instead of an exception.
	try {
	    proxy.validate();
	    return (proxy.willProxyFor(addr) != null);
	} catch (IOException e) {
	    expire(proxy);
	}
	return false;
    }


    /**
     * Add a proxy under a given key.
     */
    private static void addProxy(String name, CtcProxy proxy) {
	// Stores the proxy under the given key, and if it is proxying, counts one use on its server;
	// expire later undoes that count.
	synchronized (_proxies) {
	    _proxies.put(name, proxy);
	    if (proxy.isProxying() == true) {
		Sckfwd server = proxy.getProxy();
		if (server != null) {
		    server.incrementUsage();
		}
	    }
	    if (debug() == true) {
		println("creating: " + proxy);
	    }
	}
    }


    /**
     * Add a proxy under its own key.
     */
    static void addProxy(CtcProxy proxy) {
	// Registers a proxy built outside ProxyGetter under the key it reports itself.
	addProxy(proxy.getKey(), proxy);
    }


    /**
     * Connects to a given host and port.
     */
    public static CtcProxy connect(String host, int port)
	throws IOException
    {
	// Returns the cached proxy for the resolved host and port, or a new one. Calls for the same
	// host are serialized with one another and with bind calls through _proxyGetters.
	CtcProxy proxy = null;

	if (debug() == true) {
	    println(" ctcProxy connect(" + host + ", " + port + "): enter");
	}
	try {

	    /**
	     * IP Dot notation
	     */
	    InetAddress base = InetAddress.getByName(host);
	    String dotnot = base.getHostAddress();

	    ProxyGetter p = new ProxyGetter(dotnot, port);
	    // The lock key is the host only, so connect calls to different ports on one host also wait
	    // for each other.
	    _proxyGetters.run(dotnot, p);
	    proxy = p.getProxy();

	} catch (Throwable e) {

	    /**
	     * Report Exceptions
	     */
	    if (debug() == true) {
		println("Throwable Exception in connect " + e.getMessage());
	    }
	    if (e instanceof IOException) {
		throw (IOException) e;
	    }
	    // Any other Throwable, including an Error, is rethrown as an IOException that keeps only
	    // the message.
	    throw new IOException(e.getMessage());
	} finally {

	    if (debug() == true) {
		println("connect(" + host + ", " + port + "): exit with, " + proxy);
	    }
	}
	return proxy;
    }

    /**
     * Connects to a given host and port and marks the proxy secure.
     */
    public static CtcProxy sslConnect(String host, int port)
	throws IOException
    {
	// The cache key has no secure flag, so this marks whichever proxy connect returned, whether
	// cached or new.
	CtcProxy proxy = connect(host, port);
	proxy.setSecure(true);
	return proxy;
    }


    /**
     * Binds to a local host and port.
     */
    public static CtcServerProxy bind(String host, int port)
	throws IOException
    {
	// Same as bind with secure false.
	return bind(host, port, false);
    }


    /**
     * Binds to a local host and port.
     */
    public static CtcServerProxy bind(String host, int port, boolean secure)
	throws IOException
    {
	// Returns a server proxy from the cache keyed by port and secure flag, or a new one.
	// Exceptions are mapped as in connect.
	if (debug() == true) {
	    println("bind(" + host + ", " + port + ", " + secure + "): enter");
	}
	try {

	    /**
	     * IP Dot notation
	     */
	    InetAddress base = InetAddress.getByName(host);
	    String dotnot = base.getHostAddress();

	    ServerProxyGetter p = new ServerProxyGetter(dotnot, port, secure);
	    // Shares the _proxyGetters lock with connect, using the resolved bind host as the key.
	    _proxyGetters.run(dotnot, p);
	    return p.getProxy();
	} catch (Throwable e) {

	    /**
	     * Report Exceptions
	     */
	    if (debug() == true) {
		println("Throwable Exception in connect " + e.getMessage());
	    }
	    if (e instanceof IOException) {
		throw (IOException) e;
	    }
	    throw new IOException(e.getMessage());
	} finally {

	    if (debug() == true) {
		println("bind(" + host + ", " + port + ", " + secure + "): exit");
	    }
	}
    }


    /**
     * Accept a connection on a server port.
     */
    public static CtcProxy accept(String host, int port, String clientname)
	throws IOException
    {
	// Same as accept with secure false.
	return accept(host, port, clientname, false);
    }


    /**
     * Accept a connection on a server port.
     */
    public static CtcProxy accept(String host, int port, String clientname, boolean secure)
	throws IOException
    {
	if (debug() == true) {
	    println("accept(" + host + ", " + port + ", " + clientname + ", " + secure + "): enter");
	}
	try {
	    // The bound server proxy stays in the cache after accept returns, so later accepts on the
	    // same port reuse it.
	    return bind(host, port, secure).accept(clientname);
	} finally {
	    if (debug() == true) {
		println("accept(" + host + ", " + port + ", " + clientname + ", " + secure + "): exit");
	    }
	}
    }


    /**
     * Get the peers that are known by the designated server.
     */
    public static Collection getClients(String host)
	throws IOException
    {
	if (debug() == true) {
	    println("getClients(" + host + "): enter");
	}
	try {
	    // A failure to find or create the server passes straight up. Only a failure in the
	    // getClients request expires the server.
	    Sckfwd server = getServer(host);
	    if (debug() == true) {
		println("getClients(" + host + "): server=" + server);
	    }
	    try {
		return server.getClients();
	    } catch (IOException e) {
		// Expiring drops the proxies that route through this server before the error is passed on.
		expire(server);
		throw e;
	    }
	} finally {
	    if (debug() == true) {
		println("getClients(" + host + "): exit");
	    }
	}
    }


    /**
     * Set the list of peers for the designated server.
     */
    public static void setClients(String host, Collection clients)
	throws IOException
    {
	// Sends the list while holding the per-host server lock, so it cannot interleave with another
	// lookup, setClients or reset for the same address.
	if (debug() == true) {
	    println("setClients(" + host + "): enter");
	}

	try {

	    /**
	     * IP Dot notation
	     */
	    InetAddress base = InetAddress.getByName(host);
	    String dotnot = base.getHostAddress();

	    /**
	     * Get a proxy server getter
	     */
	    SckfwdClientGetter c = new SckfwdClientGetter(dotnot, SCKFWD_PORT, clients);
	    // Errors from finding the server or sending the list pass through after the exit message
	    // is logged.
	    _serverGetters.run(dotnot, c);
	} finally {
	    if (debug() == true) {
		println("setClients(" + host + "): exit");
	    }
	}
    }


    /**
     * Reset the server's cached information.
     */
    public static void reset(String host, String username,
			     String password, String ene, int cost)
	throws IOException
    {
	if (debug() == true) {
	    // The password is left out of the log line.
	    println("reset(" + host + ", " + username + ", " + ene + ", " + cost + "): enter");
	}

	try {

	    /**
	     * IP Dot notation
	     */
	    InetAddress base = InetAddress.getByName(host);
	    String dotnot = base.getHostAddress();

	    /**
	     * Get a proxy server getter
	     */
	    SckfwdReset r = new SckfwdReset(dotnot, SCKFWD_PORT, username, password, ene, cost);
	    // Runs under the same per-host lock as getServer and setClients.
	    _serverGetters.run(dotnot, r);
	} finally {
	    if (debug() == true) {
		println("reset(" + host + ", " + username + ", " + ene + ", " + cost + "): exit");
	    }
	}
    }

    /**
     * Make a hash key.
     */
    static String key(String host, int port) {
	StringBuffer bfr = new StringBuffer();
	bfr.append(host);
	bfr.append(":");
	bfr.append(port);
	return bfr.toString();
    }


    /**
     * Convert a host into an integer
     */
    static int makeAddr(String host) {
	int n = 0;
	try {
	    InetAddress address = InetAddress.getByName(host);
	    byte parts[] = address.getAddress();
	    n = (((parts[0] & 0xff) << 24) |
		 ((parts[1] & 0xff) << 16) |
		 ((parts[2] & 0xff) << 8) |
		 ((parts[3] & 0xff)));
	} catch (UnknownHostException e) {
	    println("cannot convert " + host);
	}
	return n;
    }


    /**
     * Make a subnet mask
     */
    static int makeMask(int len) {
	// Sets the top len bits. For example, makeMask(24) gives 0xFFFFFF00, and len 0 gives 0. Values
	// from 0 to 32 give the usual prefix masks.
	int mask = 0;
	for (int i=0; i<len; i++) {
	    mask |= (1 << (31 - i));
	}
	return mask;
    }

    /**
     * Reads the runtime flag on the shared Debug instance, which may differ from the preference
     * after enableSocketHistory or disableSocketHistory.
     */
    static boolean isSocketHistoryEnabled() {
	return _debug.isSocketHistoryEnabled();
    }
}
