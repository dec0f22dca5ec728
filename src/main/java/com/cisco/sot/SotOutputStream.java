/*
 * Sends written bytes as channel data PDUs, limited by a credit window. A write parks the caller's
 * array in outByteArray, marks the tunnel writable and blocks on writeLock. The tunnel side then
 * calls collectSendPdus, which copies chunks into the outgoing buffer as credit and room allow,
 * and wakes the writer once everything has been taken. addCredit grows the window when the peer
 * adjusts it, and dispose wakes blocked writers so that they fail with an IOException.
 */
package com.cisco.sot;

import sellatix.util.KDebug;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

public class SotOutputStream extends OutputStream {

    private SotSocketImpl socket;
    private boolean       closed = false;
    private Object        writeLock = new Object();
    private byte []       singleByteArray = new byte[1];
    /**
     * Holds a reference to the caller's array, not a copy. It is non-null while a write is in
     * progress, and outOffset/outLen track the part not yet sent.
     */
    private byte []       outByteArray = null;
    private int           outLen = 0;
    private int           outOffset = 0;
    private int           lockCount = 0;
    /**
     * The number of bytes the peer still allows. It starts at the constructor's window, drops by
     * each chunk sent and rises in addCredit.
     */
    private int           credit;

    private static final int MAX_DATA_SIZE = 1024;

    protected SotOutputStream(SotSocketImpl socket, int initialCredit) {
        this.socket = socket;
        this.credit = initialCredit;
    }
    
    /** Closes the socket */
    public void close() throws IOException {
        socket.close();
    }
    
    /** Closes the stream without telling the server */
    protected void dispose() {
        closed = true;
        synchronized( writeLock ) {
            writeLock.notifyAll();
        }
    }
    
    /** Writes data */
    public synchronized void write(byte[] data, int offset, int len)
     throws IOException {
        if( closed ) throw new IOException("Socket closed");
        if( len > 0 ) {
            synchronized( writeLock ) {
                lockCount++;
                // A second writer waits here until sendData has cleared outByteArray and notified.
                while( outByteArray != null ) {
                    try { 
                        writeLock.wait();
                    } catch(InterruptedException ee) { }
                    if( closed ) {
                        lockCount--;
                        throw new IOException("Socket closed");
                    }
                }            
                // write does not return until collectSendPdus has copied out every byte, so the
                // caller may reuse the array afterwards.
                outByteArray = data;
                outLen = len;
                outOffset = offset;
                sendData();
                lockCount--;
            }
            socket.getTunnel().addTx(len);
        }
    }
    
    /** Write a single byte */
    public synchronized void write(int singleByte)
     throws IOException {
        if( closed ) throw new IOException("Socket closed");
        synchronized( writeLock ) {
            while( outByteArray != null ) {
                try {
                    writeLock.wait();
                } catch(InterruptedException ee) { }
                if( closed ) {
                    throw new IOException("Socket closed");
                }
            }
            singleByteArray[0] = (byte) singleByte;
            outByteArray = singleByteArray;
            outLen = 1;
            outOffset = 0;
            sendData();
        }
        socket.getTunnel().addTx(1);
    }
    
    private void sendData() throws ClosedChannelException, IOException {
        // With no credit the tunnel is not scheduled here; addCredit schedules it once the peer
        // opens the window.
        if( credit > 0 ) {
            socket.getTunnel().setWritable();
        }
        
        // wait data sent or socket closed
        int toWrite = outLen;
        // wait() releases writeLock so that collectSendPdus can make progress. Each wakeup checks
        // the socket, so a close ends the wait with an exception.
        while( outLen > 0) {        	
            try { 
                writeLock.wait();
            } catch(InterruptedException ee) { }
            
            if( socket.isClosed() ) {
                throw new IOException("Socket is closed");
            }
        }
        
        // Clearing the slot and notifying lets the next writer waiting in write proceed.
        outByteArray = null;
        writeLock.notifyAll();
    }
 
    /** Collects data for sending.
     *  Returns: 0 if there's nothing to collect,
     *           -1 if there's not enough room, 
     *           1 if it returned data
      */
    public int collectSendPdus(ByteBuffer bb) {
        // Calculate room in the buffer
        int roomLeft = bb.remaining() - Ssh.DATA_HDR_SIZE;
        
        /* Try to return some data if possible. */
        if( ( outByteArray != null ) && (outLen > 0) && (credit > 0) ) {
            if( roomLeft > 0 ) {
                // The chunk is the smallest of credit, pending bytes, MAX_DATA_SIZE and the room
                // left after the header. Example: credit 4096, outLen 3000 and roomLeft 2000 give
                // 1024; outOffset then advances by 1024 and outLen drops to 1976.
                int toSend = credit;
                if( toSend > outLen ) toSend = outLen;
                if( toSend > MAX_DATA_SIZE ) toSend = MAX_DATA_SIZE;
                if( toSend > roomLeft ) toSend = roomLeft;
                Ssh.chnDataRq(bb, socket.getLocChnId(),socket.getRemChnId(),
                              outByteArray, outOffset, toSend);
                // Update internal state
                outOffset += toSend;
                outLen -= toSend;
                credit -= toSend;
                if( outLen == 0 ) {
                    synchronized( writeLock ) {
                        writeLock.notifyAll();
                    }
                }
                return 1;
            } else {
                // Data and credit are waiting, but the buffer has no room beyond the header.
                return -1;
            }
        } else {
            // Either nothing is pending or no credit is left; the data stays until addCredit.
            return 0;
        }
    }
    
    /** Adds credit available for writing.
     *  The socket might be also be waiting for this credit from
     *  a write call, so it readds to the ready list if necessary.
     */
    public void addCredit(int amount)
     throws ClosedChannelException, IOException {
        // Add to credit and reschedule
        credit += amount;
        // Pending data may have been held back for lack of credit, so the tunnel is rescheduled.
        if( outLen > 0) { socket.getTunnel().setReadWriteByNio(); }
    }
    
    /** Dumps input for debugging purposes */
    public void dump(KDebug kd) {
        StringBuffer sb = new StringBuffer();
        sb.append("    OutputStream ");
        if( lockCount > 0 ) {
            sb.append(" blocked writer=" + lockCount );
        }
        if( outLen > 0) {
            sb.append(" tosend=" + outLen);
            sb.setCharAt(0, '*');            
        }
        sb.append(" credit=" + credit);
        if( closed ) { sb.append("closed"); }
        kd.println(sb.toString());
    }
}
