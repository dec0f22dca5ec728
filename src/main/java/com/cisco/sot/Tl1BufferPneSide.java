/*
 * A Tl1Buffer used on the PNE side that rejects any address not using LV framing.
 */
package com.cisco.sot;

import java.nio.channels.SocketChannel;

public class Tl1BufferPneSide extends Tl1Buffer {

    Tl1BufferPneSide(SocketChannel channel, Tl1TunnelAddr addr) {
        super(channel, addr);

        if (!addr.isLV()) {
            throw new IllegalArgumentException("Only LV Codec supported");            
        }
        
    }
}
