/*
 * Each method builds this package's own ServerSocket with the same port, backlog and bind address
 * it was given, and returns it as a java.net.ServerSocket, which that class must therefore extend.
 */
package sellatix.util.orb.sckfwd;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The ORB's server socket factory (jacorb.net.server_socket_factory): its listeners accept
 * through CtcProxyFactory.bind.
 */
public class ServerSocketFactory implements org.jacorb.orb.factory.ServerSocketFactory {

    public java.net.ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }

    public java.net.ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new ServerSocket(port, backlog);
    }

    public java.net.ServerSocket createServerSocket(int port, int backlog, InetAddress addr)
        throws IOException
    {
        return new ServerSocket(port, backlog, addr);
    }
}
