/*
 * Implements a socket as one channel inside a Tl1Tunnel, exchanging channel messages built by Ssh.
 * connect queues an open request in SshQueue and waits on the queue's monitor until chnOpenConf
 * moves the state from OPENING to OPEN, or until a failure or close sets CLOSED. Outgoing traffic
 * is pulled: the tunnel calls collectSendPdus, which appends control messages, then window
 * adjustments from the input stream, then data from the output stream. Incoming events arrive
 * through the chn* methods. localClose marks the socket CLOSED, detaches it from the tunnel and
 * wakes blocked readers, writers and connectors.
 */
package com.cisco.sot;

import sellatix.util.KDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

public class SotSocketImpl extends SocketImpl {
    
    /**
     * 4096 bytes. It is also the window advertised in the open request and open response.
     */
    protected static final int WINDOW_SIZE = 0x1000;

    private Tl1Tunnel       tunnel;
    private SotOutputStream outputStream;
    private SotInputStream  inputStream;
    private int             locid;
    private int             remid;
    private InetSocketAddress sockAddr;
    
    static KDebug dbg = new KDebug("Ssi");
    /**
     * This is null until connect, so isClosed reports false before then.
     */
    private SsiState        state;
    /**
     * chnOpenFail sets this before localClose wakes connect, so the waiting caller can put it in
     * the exception.
     */
    private String          openFailedDesc = null;
    
    private SshQueue        sshQ;
    
    private SotSocketImpl() { }
    
    /** Creates a socket for the given tunnel and id (for transmission) */
    SotSocketImpl(Tl1Tunnel tunnel, int locid) {
        this.tunnel = tunnel;
        this.locid = locid;
        // The output stream uses WINDOW_SIZE as its starting send credit. The input stream uses it
        // as its buffer size and window, and sends an adjustment once half has been read.
        outputStream = new SotOutputStream(this, WINDOW_SIZE);
        inputStream = new SotInputStream(this, WINDOW_SIZE);
        sshQ = new SshQueue();
    }
    
    /** Returns the local channel id */
    public int getLocChnId() {
        return locid;
    }

    /** Return the tunnel remote channel id */
    public int getRemChnId() {
        return remid;
    }
    
    /** Returns the tunnel */
    public Tl1Tunnel getTunnel() {
        return tunnel;
    }
    
    /** Returns true if it is closed */
    public boolean isClosed() {
        // Only CLOSED counts as closed; OPENING, OPEN and a null state all return false.
        if( state == SsiState.CLOSED ) {
            return true;
        } else {
            return false;
        }
    }
    
    /** Moves data to a buffer */ 
    int collectSendPdus(ByteBuffer bb) {
        return sshQ.collectSendPdus(bb);
    }
    
    /** Returns the number of bytes left to read. */
    protected int available() throws IOException {
        return inputStream.available();
    }

    /** Closes the socket */
    protected void close() throws IOException {
        // Send a channels close message. 
        if( tunnel.getState() == Tl1Tunnel.OPEN && state == SsiState.OPEN ) {
            // The close message is sent only while the tunnel and the channel are open. Local
            // cleanup runs regardless.
            tunnel.sendChnClose(getRemChnId(),false);
        }
        /* Note: localClose will also unblock any blocked reader and writer. */
        localClose();
    }
    
    private void localClose() {
        if( dbg.on()) dbg.println("close state=" + state
                                  + " locid=" + Integer.toHexString(locid)
                                  + " remid=" + Integer.toHexString(remid));
        // The state must be CLOSED before unblockAll, so that writers woken in sendData and the
        // connect waiter see the socket as closed.
        state = SsiState.CLOSED;
        tunnel.removeSocket(this);
        unblockAll();
    }
    
    private void unblockAll() {
        inputStream.dispose();
        outputStream.dispose();
        // The connect waiter sleeps on sshQ's monitor, so it has to be woken separately from the
        // streams.
        synchronized( sshQ ) { sshQ.notifyAll(); }
    }
    
    /** Returns the input stream for this socket. */
    public InputStream getInputStream(){
        return inputStream;
    }
    
    /** Returns the output stream for this socket. */
    public OutputStream getOutputStream(){
        return outputStream;
    }
    
    /** Connects to a host. */
    protected void connect(SocketAddress addr, int timeout)
     throws IOException {
        if( addr instanceof InetSocketAddress ) {
            sockAddr = (InetSocketAddress) addr;
            port = sockAddr.getPort();
            address = sockAddr.getAddress(); 
        } else {
            throw new IOException("Unsupported SocketAddress class");
        }
        
        state = SsiState.OPENING;
        // The request is only queued; the tunnel writes it the next time it calls collectSendPdus.
        sshQ.sendConnectRq(sockAddr);
        if( dbg.on()) dbg.println("connect " + sockAddr + " timeout=" + timeout);
        synchronized( sshQ ) {
            while( state == SsiState.OPENING ) {
                try {
                    // One wait decides the outcome: if the state is still OPENING afterwards, the
                    // connect counts as timed out and the socket is closed. A timeout of 0 waits
                    // until notified.
                    sshQ.wait(timeout);
                    if( state == SsiState.OPENING ) {
                        localClose();
                        throw new IOException("Connect timed out");
                    } else if( state == SsiState.CLOSED ) {
                        throw new IOException(
                            "Connect failed:" + (openFailedDesc == null ? "Unspecified reason"
                                                      : openFailedDesc));
                    }
                } catch( InterruptedException ee) {
                    // socket may have been disposed...
                }
            }
        }
    }

    protected void connect(String host, int port) throws IOException {
        connect(InetAddress.getByName(host),port);
    }
    
    protected void connect(InetAddress host, int port) throws IOException {
        connect(new InetSocketAddress(host,port),5000);
    }
    
    protected void accept(SocketImpl socket) throws IOException {
        throw new IOException("accept not supported on SoTL1 sockets");
    }
    
    protected void bind(InetAddress addr, int port) throws IOException {
        throw new IOException("bind not supported on SoTL1 sockets");
    }
    
    protected void listen(int backlog) throws IOException {
        throw new IOException("listen not supported on SoTL1 sockets");
    }

    protected void create(boolean stream) throws IOException {
        if( !stream ) throw new IOException("create datagram not supported");        
    }
    
    /**
     * Every option read fails, including the options that setOption accepts.
     */
    public Object getOption(int optID) throws SocketException {
	// Unknown/not supported options return SocketException
	throw new SocketException("getOption not supported");
    }

    public void setOption(int optID, Object value)
      throws SocketException {
        switch(optID) {
            case SocketOptions.SO_KEEPALIVE:
                // ignore
                break;
            // Bounds how long a read blocks without data; when it expires, the read throws
            // InterruptedIOException unless the stream is closed.
            case SocketOptions.SO_TIMEOUT:
                if( value instanceof Integer ) {
                    int timeout = ((Integer) value).intValue();
                    inputStream.setTimeout(timeout);
                } else
                    dbg.println("Unexpected object type for SO_TIMEOUT:" + value);
                break;
            case SocketOptions.TCP_NODELAY:
                // ignore
                break;                
            default:
                dbg.println("setOption unsupported id=" + optID + " obj=" + value);
        }
    }
    
    protected void sendUrgentData(int data) throws IOException {
        throw new IOException("sendUrgentData not supported");
    }
    
    public void chnOpenConf(int remid, int initWindowSize, int maxPacketSize)
      throws ClosedChannelException, IOException {
        // If the remote id still belongs to a stale socket in the tunnel, the whole tunnel is
        // disposed instead of this channel being opened.
        if ( tunnel.getStaleSocket(remid) != null ) {
            dbg.println("Forcing a tunnel reset");
            tunnel.dispose();
        } else {
            if( state == SsiState.OPENING ) {
                state = SsiState.OPEN;
            }else {
                dbg.println("chnOpenConf invalid state:" + state);
            }   
            this.remid = remid;
            if( dbg.on()) dbg.println("connect-cf remid=" + Integer.toHexString(this.remid));
            synchronized( sshQ ) { sshQ.notifyAll(); }
        }
    }
    
    public void chnOpenFail(int reasonCode, String errDesc) {
        openFailedDesc = errDesc;
        // In OPEN the failure is only logged; the socket is closed in every state.
        if( state == SsiState.OPEN ) {
            dbg.println("chnOpenFail invalid state:" + state);
        }
        localClose();
    }
    
    public void chnWndAdjust(int amount)
      throws ClosedChannelException, IOException {
        outputStream.addCredit(amount);
    }
    
    public void chnData(int len, ByteBuffer bb) {
        // Data arriving when the channel is not OPEN is skipped by advancing the position by len,
        // so the next message in the shared buffer is read from the right place.
        if( state == SsiState.OPEN ) {
            try {
                inputStream.addData(bb, len);
            } catch(BufferOverflowException ee) {
                KDebug.printStackTrace(ee);
                // An overflowing receive buffer closes the socket, which also sends a channel
                // close if the channel is still open.
                try { close(); } catch(IOException ioe) {}
            }
        } else {
            // We ignore the receive data
            bb.position(bb.position() + len);
        }        
    }
    
    public void chnClose() {
        // The peer's close is answered with a close of our own, passing true, whereas close()
        // passes false.
        tunnel.sendChnClose(remid, true);
        localClose();
    }
    
    /**
     * Holds this socket's pending control messages and merges them with stream traffic for
     * collectSendPdus; connect also waits on its monitor.
     */
    class SshQueue {
        public SshQueue() { }

        /** Connect request if not null */
        private InetSocketAddress      pendingConnect = null;
        /** True if we should send a connect reponse */
        private boolean           pendingConnectRs = false;
        
        /** Prepares a connect request */
        void sendConnectRq(InetSocketAddress addr)
          throws ClosedChannelException, IOException {
            pendingConnect = addr;
            tunnel.setWritable();
        }
        
        /** Prepares a connect response */
        void sendConnectRs()
          throws ClosedChannelException, IOException {
            pendingConnectRs = true;
            tunnel.setWritable();
        }
        
        /** Appends any pdus to the buffer */
        int collectSendPdus(ByteBuffer bb) {
            int result = 0; // result code
            // Prepare pending connect requests 
            if( pendingConnect != null ) {
                // An open request goes out alone: the method returns 1 at once with no stream
                // PDUs, or -1 when fewer than OPEN_CHANNEL_SIZE bytes remain.
                if( bb.remaining() >= Ssh.OPEN_CHANNEL_SIZE ) {
                    Ssh.openChannelRq(bb, locid, WINDOW_SIZE, 0,
                                      pendingConnect.getAddress().getHostAddress(),
                                      pendingConnect.getPort());
                    // The actual remid is set on channel open confirmation
                    pendingConnect = null;
                    return 1;
                } else { 
                    return -1;
                }
            } else if( pendingConnectRs ) {
                if( bb.remaining() >= Ssh.OPEN_CHANNEL_RS_SIZE ) {
                    // Reached only when no open request is pending. Like the request, the response
                    // goes out alone.
                    Ssh.openChannelRs(bb, getRemChnId(), getLocChnId(),
                                      WINDOW_SIZE, 0);
                    pendingConnectRs = false;
                    return 1;
                } else {
                    return -1;
                }
            }
            // Append any pending input PDUs
            int sendResult;
            sendResult = inputStream.collectSendPdus(bb);
            // If the window adjustment does not fit, data is not tried either.
            if( sendResult < 0 ) {
                return -1;
            } else {
                result += sendResult;
            }
            // Append any pending output PDUs
            sendResult = outputStream.collectSendPdus(bb);
            // The result counts appended PDUs: 0, 1 or 2. Example: the window adjustment fits (1)
            // but the data does not (-1), so 1 is returned and the data waits for the next call.
            if( sendResult < 0 ) {
                if( result == 0 ) {
                    return -1;
                } else {
                    return result;
                }
            } else {
                result += sendResult;
            }
            return result;
        }
        
        /** Dumps out debugging information */
        public void dump() {
            if( pendingConnect != null ) {
                dbg.println("*   pendingConnect=" + pendingConnect);
            }
            inputStream.dump(dbg);
            outputStream.dump(dbg);            
        }
    }
    
    public void dump() {
        dbg.println("--- Socket " + sockAddr + " ST=" + 
                        state + " locid=" + Integer.toHexString(locid) + 
                        " remid=" + Integer.toHexString(remid));
        sshQ.dump();
    }
}
