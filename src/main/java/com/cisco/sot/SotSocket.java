package com.cisco.sot;

import java.net.Socket;
import java.net.SocketException;

/**
 * A Socket carried by a channel of a Tl1Tunnel.
 */
public class SotSocket extends Socket {

    SotSocket(SotSocketImpl impl) throws SocketException {
        super(impl);
    }
}
