package com.cisco.sot;

import sellatix.util.KDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Receive side of a channel. addData fills a circular buffer sized to the window. Bytes the reader
 * consumes accumulate in heldCredit. Once half the window has been consumed, that credit is
 * granted back to the peer through collectSendPdus.
 */
public class SotInputStream extends InputStream {
    
    private SotSocketImpl    socket;
    private int              windowSize;
    private int              heldCredit = 0;
    private CircularBuffer   cbb = null;
    private boolean          closed = false;
    private Object           readLock = new Object();
    private byte []          singleRead = new byte[1];
    private int              lockCount = 0;

    private int timeout = 0;
    
    protected SotInputStream(SotSocketImpl socket, int initialWindowSize) {
        this.socket = socket;
        this.windowSize = initialWindowSize;
        cbb = new CircularBuffer(initialWindowSize,1024);
    }
    
    /** Returns the number of bytes that can be read without blocking */
    public int available() throws IOException {
        return cbb.available();
    }
    
    /** Closes the socket */
    public void close() throws IOException {
        socket.close();
    }
    
    /** Closes the stream without telling the server */
    protected void dispose() {
        closed = true;
        synchronized( readLock ) {
            readLock.notifyAll();
        }
    }
    
    /** Reads a single byte from the stream. Returns -1 if the socket closes */
    public int read() throws IOException {
        if( read( singleRead, 0, 1) == -1 ) {
            return -1;
        } else {
            return singleRead[0] & 0xff;
        }
    }
    
    /** Reads into a buffer */
    public int read(byte[] data, int start, int length)
     throws IOException, InterruptedIOException {
        // dispose sets closed and then notifies, so a blocked reader wakes and returns -1 once
        // the data received before the close has been read.
        if( closed && cbb.available() == 0 ) return -1;
        int toGet = 0;
        synchronized( readLock ) {
            // A length of 0 returns 0 without blocking.
            if( length > 0 ) {
                /* This is inside the lock so that only one thread at a time
                 * tries to access the circular buffer.  */
                lockCount++;
                // wait data avaliable or stream closed.
                while( true ) {
                    if( cbb.available() != 0 ) {
                        lockCount--;
                        toGet = length;
                        if( toGet > cbb.available() ) {
                            toGet = cbb.available();
                        }
                        cbb.read(data, start, toGet);
                        break;
                    }
                    else {
                        try {
                            // A timeout of 0 waits until notified. A single wakeup with no data
                            // ends the call: it returns -1 if the stream is closed, and otherwise
                            // throws InterruptedIOException. This is how SO_TIMEOUT reaches the
                            // caller.
                            readLock.wait(timeout);
                        } catch (InterruptedException ee) {
                            // keep going .. 
                        }
                        if( cbb.available() != 0 ) {
                            continue;
                        } else {
                            // we were notified but we didn't get anything ....
                            break;
                        }
                    }
                }
                if ( toGet == 0 ) {
                    // nothing was read (we got notified but just didn't see anything for us)
                    lockCount--;
                    if (closed) {
                        return -1;
                    } else {
                        throw new InterruptedIOException();
                    }
                }                
            }            
            heldCredit += toGet;
        }
        // With a 4096-byte window, the tunnel is woken once 2048 consumed bytes are held, so the
        // window adjust can be sent.
        if( heldCredit >= windowSize/2 ) {
            socket.getTunnel().setWritable();
        }
        return toGet;
    }
    
    /** Skips data */
    public long skip(long count) throws IOException {
        long skipped;
        synchronized( readLock ) {
            skipped = cbb.skip(count);
            heldCredit += (int) skipped;
        }
        if( heldCredit >= windowSize/2 ) {
            socket.getTunnel().setWritable();
        }
        return skipped;
    }
    
    /** Adds data to the buffer. */
    public void addData(ByteBuffer bb, int length)
     throws BufferOverflowException {
        synchronized( readLock ) {
            // Data beyond the buffer's room raises BufferOverflowException. SotSocketImpl.chnData
            // closes the socket when that happens.
            cbb.write(bb, length);
            readLock.notifyAll();
        }
    }
 
    /** Collects data into the buffer for sending.
     *  Returns: 0 if there's nothing to collect,
     *           -1 if there's not enough room, 
     *           1 if it returned data
      */
    public int collectSendPdus(ByteBuffer bb) {
        // See if there's a reason to send any credit back to the server
        if( heldCredit < windowSize/2 ) {
            // nothing to report
            return 0;
        }
        // Try to send it
        if( bb.remaining() - Ssh.WINDOW_ADJ_SIZE > 0 ) {
            // Needs more than 9 bytes of room. Otherwise it returns -1 so the caller can retry
            // with an emptier buffer.
            synchronized( readLock ) {
                Ssh.chnWndAdjRq(bb, socket.getLocChnId(),socket.getRemChnId(), heldCredit);
                // The reset is done under readLock, so credit added by a concurrent read() is not
                // lost between building the message and clearing the counter.
                heldCredit = 0;
            }
            return 1;
        } else {
            return -1;
        }
        
    }  
    
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    /** Dumps input for debugging purposes */
    public void dump(KDebug kd) {
        StringBuffer sb = new StringBuffer();
        sb.append("    InputStream  ");
        if( lockCount > 0 ) {
            sb.append(" blocked reader=" + lockCount );
        }
        int toRead = cbb.available();
        if( toRead > 0 ) {
            sb.append(" toread=" + toRead);
            // A leading '*' marks streams that have unread data.
            sb.setCharAt(0, '*');
        }
        sb.append(" heldcredit=" + heldCredit);
        if( closed ) { sb.append("closed"); }
        kd.println(sb.toString());        
    }
}
