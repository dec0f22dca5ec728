/*
 * A Socket that hands connect, its streams, read timeout, close, state queries, remote address,
 * port and toString to the socket given at construction, so a subclass can override connect and
 * still reach the delegate.
 */
package com.cisco.sot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A Socket that forwards to another socket, so that a subclass can wrap its connect.
 */
public class DelegatingSocket extends Socket {

    /**
     * Set once by the constructor; null is not checked, so forwarding to a null delegate fails on
     * first use.
     */
    private Socket delegate;

    /**
     * The no-argument super constructor leaves this object's own base socket unconnected, so any
     * Socket method not overridden below acts on that base socket rather than on the delegate.
     */
    public DelegatingSocket(Socket delegate) {
        this.delegate = delegate;
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        delegate.connect(endpoint, timeout);
    }

    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        delegate.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return delegate.getSoTimeout();
    }

    public void close() throws IOException {
        delegate.close();
    }

    public boolean isConnected() {
        return delegate.isConnected();
    }

    public boolean isClosed() {
        return delegate.isClosed();
    }

    public InetAddress getInetAddress() {
        return delegate.getInetAddress();
    }

    public int getPort() {
        return delegate.getPort();
    }

    public String toString() {
        return delegate.toString();
    }
}
