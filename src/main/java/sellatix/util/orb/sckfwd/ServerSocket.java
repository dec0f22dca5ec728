/*
 * Presents a proxied listener through the standard server-socket API. The constructor briefly
 * binds the requested port through the superclass, releases it, and then asks CtcProxyFactory to
 * bind a CtcServerProxy for the same address, port and security flag. Accept, address, port and
 * timeout calls go to that proxy and its listening socket. In secure mode each accepted SSL socket
 * is switched to server mode and handshaken before it is returned.
 */
package sellatix.util.orb.sckfwd;

import sellatix.util.proxy.CtcProxyFactory;
import sellatix.util.proxy.CtcServerProxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

class ServerSocket extends java.net.ServerSocket {
    private CtcServerProxy proxy;
    private boolean secure;
    
    public ServerSocket(int port) throws IOException { 
        this(port, 50, null, false);
    }
    
    public ServerSocket(int port, boolean secure) throws IOException {
        this(port, 50, null, secure);
    }
    
    public ServerSocket(int port, int backlog) throws IOException { 
        this(port, backlog, null, false);
    }
    
    public ServerSocket(int port, int backlog, boolean secure) 
        throws IOException 
    {
        this(port, backlog, null, secure);
    }
    
    public ServerSocket(int port, int backlog, InetAddress addr) 
        throws IOException 
    {
        this(port, backlog, addr, false);
    }
    
    /**
     * If the superclass cannot bind, the error is thrown here before any proxy exists; a null addr
     * becomes the local host's address for the proxy binding.
     */
    public ServerSocket(int port, int backlog, InetAddress addr, boolean secure) 
        throws IOException 
    {
        super(port, backlog, addr);
        // The real listening is done by the proxy, so release the native socket.
        super.close();
        
        this.secure = secure;
        if (addr == null) addr = InetAddress.getLocalHost();
        proxy = CtcProxyFactory.bind(addr.getHostAddress(), port, secure);
    }
    
    public InetAddress getInetAddress() {
        return proxy.getSocket().getInetAddress();
    }
    
    public int getLocalPort() {
        return proxy.getSocket().getLocalPort();
    }
    
    public Socket accept() throws IOException {
        java.net.Socket sock = proxy.accept();
        // Layered SSL sockets start in client mode, so server mode is set before the handshake; a
        // failed handshake closes the socket before the error is rethrown.
        if (secure && sock instanceof SSLSocket) {
            ((SSLSocket)sock).setUseClientMode(false);
            try {
                ((SSLSocket)sock).startHandshake();
            } catch (IOException e) {
                sock.close();
                throw e;
            }
        }
        return sock;
    }
    
    public void close() throws IOException {
        // The proxy is still null if close runs before the constructor assigns it, as when the
        // superclass constructor fails to bind.
        if (proxy != null) proxy.close();    
    }
    
    public void setSoTimeout(int time) throws SocketException {
        proxy.getSocket().setSoTimeout(time);
    }
    
    public int getSoTimeout() throws IOException {
        return proxy.getSocket().getSoTimeout();
    }
    
    public boolean isSecure() { return secure; }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("sckfwd.ServerSocket[");
        sb.append(proxy.toString());
        sb.append("]");
        return sb.toString();
    }
}
