package com.cisco.sot;

import sellatix.util.KDebug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Opens the TL1 tunnels and hands out sockets: through the tunnel that serves the host, else plain.
 * One selector thread runs the I/O of every tunnel; selectCallback queues a tunnel for a call of
 * its selectCallback() on that thread.
 */
public class Tl1TunnelFactory implements Runnable {
    private static KDebug dbg = new KDebug("Tl1TunnelFactory");
    private static Tl1TunnelFactory _instance;

    Selector selector;
    private LinkedList tunnels = new LinkedList();
    private LinkedList callbacks = new LinkedList();

    private Tl1TunnelFactory() throws IOException {
        selector = Selector.open();
        Thread t = new Thread(this, "SoTL1 Selector");
        t.setDaemon(true);
        t.start();
    }

    public static synchronized Tl1TunnelFactory instance() {
        if (_instance == null) {
            try {
                _instance = new Tl1TunnelFactory();
            } catch (IOException ex) {
                throw new RuntimeException(ex.getMessage());
            }
        }
        return _instance;
    }

    /**
     * Opens a tunnel through the GNE of addr; it then serves the PNE address the GNE reports.
     */
    public Tl1Tunnel openTunnel(Tl1TunnelAddr addr, int timeout) throws IOException {
        Tl1Tunnel t = new Tl1Tunnel();
        t.openTunnel(addr, timeout, selector);
        synchronized (tunnels) {
            tunnels.add(t);
        }
        return t;
    }

    public void removeTl1Tunnel(Tl1Tunnel t) {
        synchronized (tunnels) {
            tunnels.remove(t);
        }
    }

    public void selectCallback(Tl1Tunnel t) {
        synchronized (callbacks) {
            if (!callbacks.contains(t))
                callbacks.add(t);
        }
        selector.wakeup();
    }

    public Socket createSocket(InetAddress host, int port, int timeout) throws IOException {
        Tl1Tunnel tunnel = null;
        synchronized (tunnels) {
            for (Iterator i = tunnels.iterator(); i.hasNext() && tunnel == null; ) {
                Tl1Tunnel t = (Tl1Tunnel) i.next();
                if (t.canTunnelFor(host))
                    tunnel = t;
            }
        }
        // Not under the lock: the connect waits on the selector thread, which may remove a tunnel
        if (tunnel != null)
            return tunnel.createSocket(host, port, timeout);
        Socket s = LimitXpSocket.isNeededForThisOs() ? new LimitXpSocket(new Socket()) : new Socket();
        s.connect(new InetSocketAddress(host, port), timeout);
        return s;
    }

    public void run() {
        while (true) {
            try {
                selector.select();
                while (true) {
                    Tl1Tunnel t;
                    synchronized (callbacks) {
                        if (callbacks.isEmpty()) break;
                        t = (Tl1Tunnel) callbacks.removeFirst();
                    }
                    t.selectCallback();
                }
                for (Iterator i = selector.selectedKeys().iterator(); i.hasNext(); ) {
                    SelectionKey key = (SelectionKey) i.next();
                    i.remove();
                    Tl1Tunnel t = (Tl1Tunnel) key.attachment();
                    if (key.isValid() && key.isReadable()) t.processRead();
                    if (key.isValid() && key.isWritable()) t.processWrite();
                }
            } catch (Exception ex) {
                dbg.printStackTrace(ex);
            }
        }
    }
}
