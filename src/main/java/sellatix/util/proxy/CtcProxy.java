/*
 * Describes one route to a target host and port, either outbound (no bind host) or accepted for a
 * source bind host, and hands out sockets that reach the target along it. The outbound constructor
 * asks CtcProxyFactory which proxy server serves the target; with none the proxy endpoint is the
 * target itself, otherwise a connect request through that Sckfwd server supplies it, over a
 * dedicated SckfwdIo channel when the server's proxies are not reusable. getSocket takes the
 * channel's socket or opens a new connection, can layer SSL, and can record the socket in a shared
 * weak history map.
 */
package sellatix.util.proxy;

import sellatix.util.CtcSslFactory;

import com.cisco.sot.SotSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/*
 * CtcProxy.  Control proxy for interchassis proxy.
 */
public class CtcProxy {

    private static final SimpleDateFormat sdf = 
        new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");    

    /**
     * Socket history: each socket maps to an Exception whose stack trace shows where it was handed
     * out; weak keys let entries go once a socket is unreachable, and every access synchronizes on
     * the map.
     */
    private static WeakHashMap sockets = new WeakHashMap();
    
    //
    //  Instance variables.
    //
    private String _bindHost;
    private String _targetHost;
    private int _targetPort;
    /**
     * Value from makeAddr of the target host for outbound routes and of the bind host for accepted
     * ones; it is what proxyFor and willProxyFor are asked about.
     */
    private int _addr;
    
    private boolean _expired;
    
    //
    // Actual proxy host and port.
    //
    private SckfwdIo _sckfwdIo;
    
    private Sckfwd _proxy;
    private String _proxyHost;
    private int _proxyPort;
    
    private long _created;
    
    private boolean _secure;
    
    private static SotSocketFactory _socketFactory = new SotSocketFactory();

    //
    // Outbound proxy to the target host and port.
    //
    CtcProxy(String host, int port) throws IOException {
        _bindHost = null;
        _targetHost = host;
        _targetPort = port;
        _addr = CtcProxyFactory.makeAddr(_targetHost);
        
        _expired = false;
        _sckfwdIo = null;
        _secure = false;
        
        try {
            // A failure to find a server for the target is only logged; the route is still chosen
            // by proxyFor below.
            CtcProxyFactory.getServer(host); 
        } catch (IOException e) {
            if (CtcProxyFactory.debug()) CtcProxyFactory.println(host + ": no SOCKS server");
        }
        
        //
        // If no proxy for host, it proxies for itself.
        //
        String proxyName;
        proxyName = CtcProxyFactory.proxyFor(_addr);
        // With no proxy server the route is direct, so isProxying reports false for it.
        if (proxyName == null) {
            _proxy = null;
            _proxyHost = host;
            _proxyPort = port;
        } else {
            _proxy = CtcProxyFactory.getServer(proxyName);
            SckfwdRequestReply req;
            if (_proxy.proxiesReusable()) {
                req = _proxy.connect(host, port);
            } else {
                //
                // Proxies are not reusable: connect over a dedicated channel
                // and mark this expired so it is not shared.
                _sckfwdIo = _proxy.createIo();
                _sckfwdIo.writeConnect(host, port);
                req = new SckfwdRequestReply(_sckfwdIo);
                _expired = true;
            }
            // The reply's host and port become the endpoint openSocket connects to and that
            // getHost, getPort and toString report.
            _proxyHost = req.getHost();
            _proxyPort = req.getPort();
        }
        _created = System.currentTimeMillis();
    }
    
    CtcProxy(String bindHost, String host, int port, SckfwdIo io,
             Sckfwd proxy, String proxyHost, int proxyPort)
    {
	_bindHost = bindHost;
        _targetHost = host;
        _targetPort = port;
        
        _addr = CtcProxyFactory.makeAddr(_bindHost);
        
	// Only routes built with a dedicated channel start expired, so they are handed out once and
	// not shared.
	_expired = (io != null);
	_sckfwdIo = io;
	_proxy = proxy;
	_proxyHost = proxyHost;
	_proxyPort = proxyPort;
        _created = System.currentTimeMillis();
        
        _secure = false;
    }

    CtcProxy(String bindHost, String host, int port, CtcProxy p)
    {
	// Copies p's server and endpoint but not its channel, so the new route starts unexpired and
	// shares the forwarded endpoint under a new bind host.
	this(bindHost, host, port, null, p._proxy, p._proxyHost, p._proxyPort);
    }
    
    public boolean secured() {
        return _secure;
    }
    
    public void setSecure(boolean val) {
        _secure = val;
    }
    
    //
    //  expired.
    //
    public boolean expired() {
        // Once set, the flag is never cleared and neither check runs again. Example: with a
        // factory timeout of 60000 ms, a direct route created 60001 ms ago becomes expired here.
        if (!_expired) {
            if (_proxy == null) {
                _expired = System.currentTimeMillis() - _created > 
                    CtcProxyFactory.timeout();
            } else {
                _expired = !CtcProxyFactory.willProxyFor(_proxy, _addr);
            }
        }
        return _expired;
    }
    
    //
    //  expire 
    //
    public void expire() {
        _expired = true;
    }
    
    //
    //  getKey 
    //
    public String getKey() {
        // Outbound keys are the factory key of target host and port; accepted keys put the bind
        // host and "->" in front of it.
        if (_bindHost == null) return CtcProxyFactory.key(_targetHost,_targetPort);
        StringBuffer sb = new StringBuffer();
        sb.append(_bindHost); sb.append("->");
        sb.append(CtcProxyFactory.key(_targetHost,_targetPort));
        return sb.toString();
    }
    
    //
    // getHost
    //
    public String getHost() {
	return _proxyHost;
    }

    //
    //  getPort
    //
    public int getPort() {
	return _proxyPort;
    }
    
    //
    // getProxy
    //
    Sckfwd getProxy() {
	return _proxy;
    }
    
    SckfwdIo getIo() {
	return _sckfwdIo;
    }

    //
    //  proxying
    //
    public boolean isProxying() {
        // True when either host or port differs from the target; a direct route sets both equal,
        // giving false.
        return (!_proxyHost.equals(_targetHost)) || _proxyPort != _targetPort;
    }

    private Socket openSocket(InetAddress local, int port) throws IOException {
        Socket sock;
        // With a local address the socket is bound to it and the port before connecting, using
        // readTimeout as the connect timeout, and is closed if either step fails.
        if (local != null) {
            sock = new Socket();
            try {
                sock.bind(new InetSocketAddress(local, port));
                sock.connect(new InetSocketAddress(_proxyHost, _proxyPort),
                        CtcProxyFactory.readTimeout());
            } catch (IOException e) {
                sock.close();
                throw e;
            }
        } else {
            sock = _socketFactory.createSocket(_proxyHost, _proxyPort, 
                    CtcProxyFactory.readTimeout());
        }
        return sock;
    }

    public static Map getSockets() {
        HashMap res = null;
        synchronized (sockets) {
            // Copies under the lock so callers can iterate without holding it; the copy keeps its
            // sockets strongly reachable.
            res = new HashMap(sockets);
        }
        return res;
    }
    
    public static void clearSocketHistory() {
        synchronized (sockets) {
            sockets.clear();
        }
    }
    
    //
    //  getSocket
    //
    public Socket getSocket(InetAddress local, int port) throws IOException {
        Socket res = null;
        // A channel route hands out the channel's own socket instead of connecting to the proxy
        // endpoint again.
        if (_sckfwdIo != null) {
            res = _sckfwdIo.getSocket();
        } else {
            res = openSocket(local, port);
        }
        
        if (_secure) {
            // SSL is layered over the plain socket with the target host and port as peer;
            // autoClose true means closing the SSL socket also closes the one beneath.
            res = CtcSslFactory.getSSLSocketFactory().createSocket(res, 
                    _targetHost, _targetPort, true);
        }

        if (CtcProxyFactory.isSocketHistoryEnabled()) {
            Date now = new Date();
            sdf.format(now);
            String direction = getBindHost() == null ? CtcProxyFactory.CTC_NE_DIR : CtcProxyFactory.NE_CTC_DIR;
            synchronized (sockets) {
                sockets.put(res, new Exception("for " + direction + " proxy: " + toString(false) + " created " + now));
            }
        }
        
        return res;
    }
    
    //
    //  getSocket
    //
    public Socket getSocket() throws IOException, UnknownHostException {
	return getSocket(null, -1);
    }
    
    public String toString() {
        return toString(true);
    }
    
    public String toString(boolean details) {
        StringBuffer sb = new StringBuffer();
        // Produces [bind host->]proxy key->target key, with no-proxy in place of the proxy key for
        // direct routes; details add the age in ms for direct routes or the server's text, plus an
        // expired marker.
        if (_bindHost == null) {
            if (isProxying()) {
                sb.append(CtcProxyFactory.key(_proxyHost,_proxyPort));
            } else {
                sb.append("no-proxy");
            }
        } else {
            if (isProxying()) {
                sb.append(_bindHost); 
                sb.append("->");
                sb.append(CtcProxyFactory.key(_proxyHost,_proxyPort));
            } else {
                sb.append("no-proxy(");
                sb.append(_bindHost);
                sb.append(")");
            }
        }
        sb.append("->");
        sb.append(CtcProxyFactory.key(_targetHost,_targetPort));
        if (details) {
            if (_proxy == null) {
                sb.append(" (");
                sb.append(System.currentTimeMillis() - _created);
                sb.append("ms)");
            } else {
                sb.append(" (");
                sb.append(_proxy.toString());
                sb.append(")");
            }
            if (_expired) sb.append(" (expired)");
        }
        return sb.toString();
    }
    
    String getBindHost() {
        return _bindHost;
    }
    
    String proxyString() {
        return CtcProxyFactory.key(_proxyHost,_proxyPort);
    }
}
