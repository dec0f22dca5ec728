/*
 * Creates sockets that connect through a tunnel. Connecting variants without a local address go to
 * Tl1TunnelFactory's shared instance, while requests naming a local address get an ordinary
 * java.net.Socket.
 */
package com.cisco.sot;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class SotSocketFactory extends SocketFactory {
    
    /**
     * Returns a new factory on each call rather than a shared one.
     */
    public static SocketFactory getDefault() {
        return new SotSocketFactory();
    }
    
    /**
     * The unconnected socket is a plain java.net.Socket.
     */
    public Socket createSocket() throws IOException {
        return new Socket();
    }

    public Socket createSocket(String host,
                               int port)
         throws IOException, UnknownHostException {
        return createSocket(InetAddress.getByName(host),port);
    }
   
    public Socket createSocket(String host,
                               int port,
                               int connTimeout)
         throws IOException, UnknownHostException {
        return createSocket(InetAddress.getByName(host),port,connTimeout);
    }

    
    public Socket createSocket(InetAddress host,
                               int port) throws IOException {
        // Passes 0 as the connect timeout.
        return createSocket(host, port, 0);        
    }
    
    public Socket createSocket(InetAddress host,
                               int port,
                               int connTimeout) throws IOException {
        return Tl1TunnelFactory.instance().createSocket(host, port, connTimeout);
    }

    public Socket createSocket(String host,
                               int port,
                               InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        // A null local address falls back to the tunneled path and ignores localPort. Otherwise
        // the result is a plain socket bound locally.
        if (localHost == null)
            return createSocket(host, port);
        else
            return new Socket(host,port,localHost,localPort);
    }
    
    public Socket createSocket(InetAddress host,
                               int port,
                               InetAddress localHost,
                               int localPort) throws IOException {
        if (localHost == null)
            return createSocket(host, port);
        else
            return new Socket(host, port, localHost, localPort);
    }
    

}
