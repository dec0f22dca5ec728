package sellatix.util.proxy;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A binding holds, for one proxy server, the proxies keyed by the
 * host they are bound for.
 */
public class CtcBinding {
    //
    // Private attributes.
    //
    private String _proxyName;
    /**
     * Bind host string to CtcProxy; one proxy per host, and a put replaces the old one.
     */
    private HashMap _bindings;

    //
    // Get the proxy for a bind host.
    //
    public CtcProxy get(String bindHost) {
        return (CtcProxy)_bindings.get(bindHost);
    }

    //
    // Add the proxy for a bind host.
    //
    public void put(String bindHost, CtcProxy proxy) {
        _bindings.put(bindHost, proxy);
    }

    //
    // Remove the proxy for a bind host.
    //
    public Object remove(String bindHost) {
        return _bindings.remove(bindHost);
    }
    
    //
    // Return any unexpired proxy, dropping expired ones.
    //
    public CtcProxy any() {
        CtcProxy res = null;
        
        // Expired proxies are removed through the iterator, the only way to drop entries mid-loop
        // without a ConcurrentModificationException.
        Iterator it = _bindings.values().iterator();
        while (it.hasNext()) {
            CtcProxy proxy;
            proxy = (CtcProxy)it.next();
            if (proxy.expired()) {
                it.remove();
                proxy = null;
            }
            // The last unexpired proxy in HashMap order wins, so which one is returned is
            // unspecified; null when empty or all expired.
            if (proxy != null) res = proxy;
        }
        return res;
    }

    //
    // CtcBinding (proxy server name)
    //
    public CtcBinding(String proxyName) {
        _proxyName = proxyName;
        _bindings = new HashMap();
    }

    //
    // toString ().
    //
    public String toString() {
        StringBuffer sb;
        sb = new StringBuffer();
        // All bind hosts are joined with '+', but only the last proxy iterated supplies the target
        // after "->".
        Iterator it = _bindings.values().iterator();
        CtcProxy proxy = null;
        // Just use last one for now.
        while (it.hasNext()) {
            proxy = (CtcProxy)it.next();
            sb.append(proxy.getBindHost());
            if (it.hasNext()) sb.append('+');
        }
        sb.append("->");
        if (proxy != null) 
            sb.append(proxy.proxyString());
        else
            sb.append(_proxyName);
        return sb.toString();
    }
}
