/*
 * Socket wrapper that puts every connect behind the limit kept by LimitXpSocketsUtil: it acquires
 * a slot, connects through the superclass, releases the slot, records wait and connect times, and
 * then rethrows any IOException from the connect.
 */
package com.cisco.sot;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * <p>Description: LimitXpSocket is a delegating socket subclass which provides the means 
 * of limiting concurrent socket connects to a set value on Windows XP.</p>
 *
 */
public class LimitXpSocket extends DelegatingSocket {
    static boolean isNeededForThisOs() {
        return LimitXpSocketsUtil.isNeededForThisOs();
    }

    LimitXpSocket( final Socket delegate ) {
        super( delegate );
    }
    
    public void connect( final SocketAddress endpoint ) throws IOException {
        // A timeout of 0 means no timeout for Socket.connect.
        connect( endpoint, 0 );
    }
    
    public void connect( final SocketAddress endpoint, final int timeout ) throws IOException {
        final long connectStartTime = System.currentTimeMillis();
        IOException exception = null;
        
        // Blocks until a slot is free; if this throws, nothing was counted and no release follows.
        final LimitXpSocketsUtil.IntHolder holder = LimitXpSocketsUtil.acquireConnectResource( endpoint, timeout );
        final long passedAcquiredTime = System.currentTimeMillis();
        try {
            super.connect( endpoint, timeout );
        }
        catch ( IOException e ) {
            if ( LimitXpSocketsUtil.db.isFinestEnabled() ) {
                LimitXpSocketsUtil.db.finest( "IOException on: " + endpoint );
                LimitXpSocketsUtil.Debug.printStackTrace( e );
            }
            exception = e;
        }
        // Runs after a failed connect as well, because the IOException is held and only rethrown
        // after the slot is released and the times are reported.
        LimitXpSocketsUtil.releaseConnectResource( holder, endpoint, timeout );
        
        final long connectEndTime = System.currentTimeMillis();
        
        LimitXpSocketsUtil.db.reportElapsedTimes( exception, connectStartTime,
                passedAcquiredTime, connectEndTime );
        
        if ( exception != null ) {
            throw exception;
        }
    }   
}
