package com.cisco.sot;

import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Observable;

///////////////////////////////////////////////////////////////////////////////////////
//
// Tl1Tunnel:
//
// A "bind" and "connect"  on a SotSocket will send a CHANNEL OPEN REQ.  A default
// tunnel is opened to the PNE when an ORB accepts or connects within the constraints of
// how to associate the ORB connection to a GNE
///////////////////////////////////////////////////////////////////////////////////////
public class Tl1Tunnel extends java.util.Observable 
{
	public static final boolean LOOPBACK = false;
	
	private static final int MUX_BUFFER_SIZE = 1280;
	private static final int MAX_CHANNELS = 32; 
	private static final int FIRST_RETRY_INTERVAL = 2000; 
	private static final int RETRY_INTERVAL = 20000; 
	

	// Special chnId used to receive errors unrelated to a particular channel
	private static final int TUNNEL_RESET_ID = -1;
	
	private static KDebug dbg = new KDebug("Tl1Tunnel");
	private static int maxmux=0;
	
	
    
    private Tl1TunnelAddr address;
    private int openTunnelTimeout; // millisec
    private Socket socket;
    private SocketChannel channel;
    private InetAddress pneIp; // Physical IP address of the PNE
    private SelectionKey selKey; // Key used in the Selector callback structure
    private Tl1Buffer tl1Buffer;
    private int selKeyReqFlags = 0;
    private Selector selector; // Selector shared with other tunnels

    private final SotSocketImpl[] channels = new SotSocketImpl[MAX_CHANNELS];
    private int nbChannels = 0;
    
    private int rrIndex = 0; // Round robin index used in muxing channels
    private long totSockCount = 0; // stats, gne socket id counter

    private ByteBuffer muxbb; // byte buffer used to multiplex tx data from all channels
    
    private TtState state = NOTINITED;
    private String failDesc = null; // summary of the failure cause
    private boolean acceptorTunnel = false; // returns whether this tunnel accepts incoming connections
    private boolean wfActUserReply = false;
    private String actUserReply = null; // reply to the ACT-USER sent to the GNE
    private IOException lastIoExc = null; // Last IOException generated either in channel write/read

    private boolean closedByUser;
    private TunnelReOpener reOpener; // the one reopener thread that may retry
    private int retries = 0;
    private long rxBytes;
    private long txBytes;
    
    // Tunnel passive payload size probing
    private static final int MIN_TX_PAYLOAD_SIZE = 256; // Starting tx payload size before probing
    private static final int TX_PAYLOAD_PROBE_DELTA = 256; // Used when passive probing is enabled
    private int maxTxPayloadSize;  // Largest unfragmented Tx Payload size supported by the GNE->PNE path
    private static final int ID_DATA_ECHO = -320017172;
    private int nextPayloadProbeSize; // When set, causes the next call to processWrite to send an echo req
    private static final String PREFS_PREFIX = "ctc.sotl1";
    private static final String PREFS_TX_PAYLOAD_SZ = "payloadsize";

    /* Queue of chnIds to have their channel shutdown; typically used for future or terminated chnIds. */
    private LinkedList closeRqPending = new LinkedList();

    /**
         Protected constructor
    */
    protected Tl1Tunnel()
    {
        muxbb = ByteBuffer.allocate(MUX_BUFFER_SIZE);
    } 

    protected SocketChannel getChannel()
    {
        return channel;
    }
    
	////////////////////////////////////////////////////////////////////////
	//
	//  Methods Exposed to the PNEs (i.e. the java applications)
	//
	////////////////////////////////////////////////////////////////////////
	
    public Tl1TunnelAddr getAddress()
    {
        return address;
    } 

    protected Socket createSocket(InetAddress address, int port) throws IOException
    {
        return createSocket(address, port, 0);
    } 
    
    protected Socket createSocket(InetAddress address, int port, int timeout) throws IOException
    {
        
        if (state != OPEN)
        {
            throw new IOException("The tunnel is not in the OPEN state:" + state.toString() + ".");
        } 

        SotSocketImpl impl = null;
        synchronized(channels)
        {
            for(int i=0; i<channels.length; i++)
            {
                if (channels[i] != null) continue;
                int gneChnId = (int)((++totSockCount << 16) + i + 1);
                impl = new SotSocketImpl(this, gneChnId);
                channels[i] = impl;
                nbChannels++;
                break;
            }
        }

        if (impl == null)
        {
            throw new IOException("The maximum number of sockets for this tunnel, " + channels.length + ", has been reached.");
        } 

        
        Socket sock = new SotSocket(impl);
 
        // Block until the open conf or fail is received.
        sock.connect(new java.net.InetSocketAddress(address, port), timeout);

        sendUpdates();
        
        return sock;
    } 

    public void close()
    {
        closedByUser = true;
        dispose();
    }

    
    /**
       Closes all sockets of the tunnel and schedules the tunnel to be shut down
       by the selector. Invoked by the user or when a tunnel reset is received.
     */
    protected void dispose()
    {
        dbg.println("Tunnel closing...");
        setState(CLOSING);
            
        // Close open sockets
        synchronized (channels)
        {
            for(int i=0; i<channels.length; i++)
            {
                SotSocketImpl impl = channels[i];
                if (impl != null) 
                {
                    try { impl.close(); } catch (IOException e) {}
                } 

            }
            nbChannels = 0;
        } 
        
        // Schedule this tunnel to be shutdown by selector
        Tl1TunnelFactory.instance().selectCallback(this);
    }

    public InetAddress getPneIp()
    {
        return pneIp;
    } 
    
    /**
       Used by the Incoming SotL1 connection to match any destination IP addresses to 
       a default tunnel on which number of PNEs are accessible.
    */
    public boolean canTunnelFor(InetAddress pneIpAddr)
    {
        return !acceptorTunnel && pneIp != null && pneIp.equals(pneIpAddr); 
    }
       

    
	////////////////////////////////////////////////////////////////////////
	//
	//  Tl1 Tunnel Methods used by the Tl1TunnelFactory
	//
	////////////////////////////////////////////////////////////////////////

    protected synchronized void openTunnel(Tl1TunnelAddr address, int openTunnelTimeout, Selector selector) throws IOException
    {
        this.address = address;
        this.openTunnelTimeout = openTunnelTimeout;
        this.selector = selector;
        openTunnel(false);
    }
    
    private synchronized void openTunnel(boolean reopening) throws IOException
    {
        channel = SocketChannel.open();
        socket = channel.socket();
        channel.configureBlocking(false);


        lastIoExc = null;
        
        // Make the connection
        InetSocketAddress remoteAddr = new InetSocketAddress(address.ip, address.getPort());

        // This selector is used by this method only
        Selector openSel = Selector.open();
        
        
        traceActivity("Connecting to " + remoteAddr);
        
        // *******************************************************************
        // Acquire the connect resource on OSes that limit concurrent connects
        // *******************************************************************
        LimitXpSocketsUtil.IntHolder token = null;
        IOException connectEx = null;
        if (LimitXpSocketsUtil.isNeededForThisOs())
            token = LimitXpSocketsUtil.acquireConnectResource(remoteAddr, openTunnelTimeout);

        try
        {
            if (!channel.connect(remoteAddr))
            {
                // If not connected yet, wait a maximum of openTunnelTimeout for the connection to complete
                
                channel.register(openSel, SelectionKey.OP_CONNECT, this);
                openSel.select(openTunnelTimeout);
                if (!channel.finishConnect())
                    throw new IOException("The connection timed out.");
            } 
        } catch (IOException ioEx) { connectEx = ioEx; }

        if (LimitXpSocketsUtil.isNeededForThisOs())
            LimitXpSocketsUtil.releaseConnectResource(token, remoteAddr, openTunnelTimeout);
        // *******************************************************************

        if (connectEx != null)
        {
            openSel.close();
            channel.close();
            throw connectEx;
        }

        traceActivity("Connected");
        
        // Connection was made, close the temp selector.
        openSel.close();

        tl1Buffer = new Tl1Buffer(channel, address);
        
        setState(OPENING);
        
        // The open tunnel thread (below) will collect the response to the ACT-USER
        // The Tl1TunnelFactory selectCallBack will write the ACT-USER request
        Tl1TunnelFactory.instance().selectCallback(this);

        if (address.gneTid != null)
        {
            String password = address.gnePassword == null ? "" : address.gnePassword;
            String actUserCmd = "ACT-USER:" + address.gneTid + ":" + address.gneUsername 
                + ":1::" + password + ";";
            actUserReply = null;
            wfActUserReply = true;
            tl1Buffer.loadOutBuffer(actUserCmd);
            setWritable();
            traceActivity("ACT-USER:" + address.gneTid + ":" + address.gneUsername 
                + ":1::" + password.replaceAll(".", "*") + ";");

            try { wait(openTunnelTimeout); }
            catch (InterruptedException ex) {}
            
            if (lastIoExc != null)
            {
                dbg.println("Waiting for ACT-USER failed:" + lastIoExc.getMessage());
                throw lastIoExc;
            } 

            if (actUserReply == null)
            {
                wfActUserReply = false;
                if (reopening)
                    dispose();
                else
                    close();
                throw new java.io.IOException( "The connection timed out." );
            
            } 

            if (actUserReply.indexOf("COMPLD") < 0)
            {
                if (reopening)
                    dispose();
                else
                    close();
                throw new IOException("The TL1 connection was rejected by the GNE.");
            } 
        }

        traceActivity("Opening tunnel to remote ENE TID=" + address.pneTid);   

        
        muxbb.clear();
        int payencoding = 0;
        if (!address.isDataBase64())
            payencoding = -1;
        Ssh.openTunnelRq( muxbb, payencoding );

        muxbb.flip(); // make ready for loading in TL1 buffer
        tl1Buffer.loadOutBuffer(muxbb, true);                       
        setWritable();

        while( state == OPENING )
        {
            try
            {
                wait(openTunnelTimeout);
                if (state == OPENING)
                {
                    if (reopening)
                        dispose();
                    else
                        close();
                    throw new java.io.IOException("The connection timed out.");
                } 
            }
            catch (InterruptedException ex) {}
        }
        
        if (state != OPEN)
        {
            if (reopening)
                dispose();
            else
                close();
            if (failDesc != null)
            {
                throw new java.io.IOException("The tunnel establishment with the ENE failed.\n" + failDesc);
            } 
            
            throw new java.io.IOException("The tunnel establishment with the ENE failed.");
        } 

        // read the user-defined override payload size, if specified
        int userPayloadSize = Preferences.instance().getInt(PREFS_PREFIX, PREFS_TX_PAYLOAD_SZ, 0);
        if (userPayloadSize > 0)
        {
            if (userPayloadSize < 100)
                userPayloadSize = 100;
            else if (userPayloadSize > MUX_BUFFER_SIZE)
                userPayloadSize = MUX_BUFFER_SIZE;

            maxTxPayloadSize = userPayloadSize;
        }
        else
        {
            // No override, start at the minimum and probe for larger payload sizes
            maxTxPayloadSize = MIN_TX_PAYLOAD_SIZE;
            nextPayloadProbeSize = maxTxPayloadSize + TX_PAYLOAD_PROBE_DELTA;
            setWritable();
        }
    }
   
   
    protected void removeSocket(SotSocketImpl sockImpl)
    {
        int gneChnId = sockImpl.getLocChnId() & 0xffff;
        int i = gneChnId - 1;
        synchronized(channels)
        {
            if (channels[i] == sockImpl)
            {
                channels[i] = null;
                nbChannels--;
            }
        }
        
        sendUpdates();
    }

    public void sendChnClose(int remChnId, boolean writeNow)
    {
        synchronized(closeRqPending)
        { closeRqPending.add( new Integer(remChnId) ); }
        if (writeNow)
            setReadWriteByNio();
        else
            setWritable();
    }

    protected void setWritable()
    {
        // this will cause the factory select callback next to indicate also to wake up the channel for writing
        selKeyReqFlags = SelectionKey.OP_READ|SelectionKey.OP_WRITE;
        Tl1TunnelFactory.instance().selectCallback(this);
    }
    
    protected void setReadOnlyByNio()
    {
        selKeyReqFlags = 0;
        selKey.interestOps(SelectionKey.OP_READ); 
    }
    
    protected void setReadWriteByNio()
    {
        selKeyReqFlags = 0;
        selKey.interestOps (SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    }
    
    ////////////////////////////////////////////////////////////////////////
    //
    // The following methods are only called by the select callback fired by the 
    // tunnel factory
    //
    ////////////////////////////////////////////////////////////////////////

    protected void selectCallback()
    {
        if (state == CLOSING)
        {
            try
            {
                if (selKey != null)
                {
                    selKey.cancel();
                    selKey = null;
                }
                if (!socket.isClosed())
                {
                    socket.close();
                    channel.close();
                }
            }
            catch (IOException ex) { ex.printStackTrace(); }

            // To wake up forever waiting for GNE successful reply
            synchronized (this)
            { notifyAll(); }
            
            if (closedByUser || wfActUserReply)
            {
                Tl1TunnelFactory.instance().removeTl1Tunnel(this);
                setState(CLOSED);
                if (wfActUserReply) 
                {
                    dbg.println("waking up open tunnel thread (skt closed)");
                    synchronized (this) 
                    { notifyAll(); }
                }
            }
            else
            {
                // Reconnection required
                setState(RETRYPENDING);
                reOpener = new TunnelReOpener();
                reOpener.start();
            }

            return;
            
        } // state is CLOSING

        if (selKey == null)
        {
            try
            {
                selKey = channel.register(selector, SelectionKey.OP_READ, this);
            } catch (ClosedChannelException ccEx) { ccEx.printStackTrace(); }
        } 

        if (selKeyReqFlags != 0)
        {
            selKey.interestOps(selKeyReqFlags);
            selKeyReqFlags = 0;
        } 
        
        if (!channel.isOpen()) dispose();
    } 

    
    protected void processWrite()
    {
        try
        {
            setReadOnlyByNio();

            // write pending existing tl1 buffer, if any
            if (tl1Buffer.isOutBufferLoaded())
                if (!tl1Buffer.resendOutBuffer()) { setReadWriteByNio(); return; }
            
            muxbb.clear();
            muxbb.limit(maxTxPayloadSize);
            int tmpmaxmux = 0;
            int startIdx = rrIndex;
            int idx = rrIndex;
            while(true)
            {
                SotSocketImpl sockImpl = channels[idx];
                if (sockImpl != null) 
                {
                    int nbpdu = sockImpl.collectSendPdus(muxbb);
                    if (nbpdu == -1)
                    {
                        rrIndex = idx;
                        break;
                    }
                    else
                        tmpmaxmux+=nbpdu;
                } 
                ++idx;
                if (idx == channels.length) idx = 0;
                if (idx == startIdx) break;
            } 
            
            if (tmpmaxmux > maxmux)
             { 
                 maxmux = tmpmaxmux; 
                 if (dbg.on()) dbg.println("Max Mux=" + maxmux);
             }


            // flip the bytebuffer and load 
            muxbb.flip();
            
            // Send the channel data collected by the balancer, if any
            if (muxbb.hasRemaining())
            {
                tl1Buffer.loadOutBuffer(muxbb);
                tl1Buffer.resendOutBuffer();
                setReadWriteByNio();
                return;
            }
            
            // See if there is any pending CHANNEL CLOSE msg to send
            if (!closeRqPending.isEmpty())
            {
                muxbb.clear();
                Integer remChnId;
                synchronized(closeRqPending)
                { remChnId = (Integer) closeRqPending.removeFirst(); }
                Ssh.chnCloseRq(muxbb, 0, remChnId.intValue());
                muxbb.flip();
                tl1Buffer.loadOutBuffer(muxbb, address.isDataBase64());
                tl1Buffer.resendOutBuffer();
                setReadWriteByNio();
                return;
            } 

            // See whether a tx payload echo test should be used
            if (nextPayloadProbeSize > 0)
            {
                muxbb.clear();
                Ssh.chnDataEchoRq(muxbb, ID_DATA_ECHO, (byte) 0, nextPayloadProbeSize);
                muxbb.flip();
                nextPayloadProbeSize = 0; // for the schedule on next write readiness
                tl1Buffer.loadOutBuffer(muxbb, address.isDataBase64());
                if (!tl1Buffer.resendOutBuffer()) { setReadWriteByNio(); return; }
            }

        } catch (IOException ioEx)
        { 
            dbg.printStackTrace(ioEx);
            lastIoExc = ioEx; 
            dispose(); 
        }
    } 
    

    protected void processRead()
    {
        try
        {
            if (tl1Buffer.readInBuffer(muxbb))
            {
                int nb = 0;
                while(muxbb.hasRemaining()) { nb+=Ssh.decode(this, muxbb); }
                
                // accumulate Rx stats without updating observers each time
                if (nb > 0) addRx(nb);
            }
            else
            {   // one or more TL1 message, just print and look for the act user reply
                String message = NioBufferHelper.toString(muxbb);
                traceActivity(message);
                
                // If waiting for ACT-USER reply, look for it
                if (wfActUserReply && 
                    (message.indexOf("COMPLD") >= 0 || message.indexOf("DENY") >= 0))
                {
                    actUserReply = message;
                    wfActUserReply = false;
                    synchronized(this) 
                    { notifyAll(); }
                }
                
            } 
        } catch (IOException ex)
        { 
            lastIoExc = ex; 
            dbg.printStackTrace(ex);
            dispose(); 
        } catch( Exception ex ) 
        {   // catching in case of runtimes
            dbg.printStackTrace(ex);
            dispose(); 
        }
    } 

    private void traceActivity(String msg)
    {
        if (dbg.on()) dbg.println(msg);

        setChanged();
        notifyObservers(msg);
    }
    
    
    
    ////////////////////////////////////////////////////////////////////////
    //
    // TL1 Tunnel Methods called by Ssh Class 
    //
    ////////////////////////////////////////////////////////////////////////

    protected void chnOpenConf(int gneId, int pneId, int initWndSize, int maxPacketSize) throws ClosedChannelException, IOException
    {
        // A GNEID of zero is used to open to tunnel
        // A GNEID of 0xffffffff is sent in case of error where the remote PNEID is meaningless (SoTS sw error)
        if (gneId == 0 || gneId == TUNNEL_RESET_ID)
        {
            // GNEID is zero when opening GNE/PNE tunnel
            // The pneId value is the phyisical IP of the PNE encoded in 4 bytes
            // Cast chnId into an socket address here.
            byte[] bytes = new byte[4];
            bytes[0] = (byte)((pneId >> 24) & 0xff);
            bytes[1] = (byte)((pneId >> 16) & 0xff);
            bytes[2] = (byte)((pneId >> 8) & 0xff);
            bytes[3] = (byte)(pneId & 0xff);
            try
            {
                pneIp = InetAddress.getByAddress( bytes );
            }
            catch( UnknownHostException uhex ) { uhex.printStackTrace(); }
            setState(OPEN);
            synchronized(this) 
            { notifyAll(); }
        }
        
        else
        {
            SotSocketImpl s = getSocket( gneId );
            if( s != null )
                s.chnOpenConf( pneId, initWndSize, maxPacketSize );
            else 
            {   // can happen if the connection was closed while it was opening, just close right away
                sendChnClose(pneId, true);
            } 
        } 
    } 

    protected void chnOpenFail( int gneId, int reasonCode, String desc )
    {
        if (gneId == 0)
        {
            synchronized(this) 
            {
                setState(OPENFAILED);
                failDesc = desc.length() == 0 ? "Unspecified reason" : desc;
                notify(); 
            }
        }
        else
        {
            SotSocketImpl sockImpl = getSocket( gneId );
            if( sockImpl != null )
                sockImpl.chnOpenFail( reasonCode, desc );
        } 
    } 

    protected void chnWndAdjust( int gneId, int nb ) throws ClosedChannelException, IOException
    {SotSocketImpl sockImpl = getSocket( gneId );
        if( sockImpl != null )
            sockImpl.chnWndAdjust( nb ); 
    } 

    protected void chnData( int gneId, int dataLength, ByteBuffer payload )
    {
        SotSocketImpl sockImpl = getSocket( gneId );
        if( sockImpl != null ) 
            sockImpl.chnData( dataLength, payload );
        else
        {   // socket is either not connected yet, has been closed or is a stale PNE connection
            // advance the buffer anyway, the caller doesn't
            payload.position(payload.position()+dataLength);

            // Check if this is a tx Payload Size probe echo reply
            if (gneId == ID_DATA_ECHO)
            {
                // Add 9 because the msg length goes from chn id to end payload
                int recvdTxPayloadSize = dataLength+Ssh.DATA_HDR_SIZE;
                if (dbg.on()) dbg.println("Tx Payload Size probe echoed back len=" + recvdTxPayloadSize);
                if (recvdTxPayloadSize > maxTxPayloadSize)
                {
                    maxTxPayloadSize = recvdTxPayloadSize;
                    int nextSize = maxTxPayloadSize + TX_PAYLOAD_PROBE_DELTA;
                    // Do another echo only if the next size still fits in the mux buffer
                    if (nextSize <= muxbb.capacity())
                    {
                        nextPayloadProbeSize = nextSize;
                        setReadWriteByNio();
                    }
                }
            }
        }
    } 

    protected void chnClose( int gneId )
    {
        SotSocketImpl sockImpl = getSocket( gneId );
        if( sockImpl == null )
        { 
            if( gneId == TUNNEL_RESET_ID )
            {
                dbg.println( "Tunnel Reset Requested by PNE" );
                dispose();
            }
        }
        else
            sockImpl.chnClose(); 
    } 

    private SotSocketImpl getSocket(int gneChnId)
    {
        int i = (gneChnId&0xffff)-1;
        if (i<0 || i>=channels.length) return null;
        SotSocketImpl sockImpl = channels[i];
        // if this socket has been removed from the channel's collection, return not found
        // this can happen if the parent shutdown its socket earlier.
        if( sockImpl == null || sockImpl.getLocChnId() != gneChnId ) return null;
        return sockImpl;
    } 
    
    protected SotSocketImpl getStaleSocket( int pneId )
    {
        SotSocketImpl sockImpl = null;
        synchronized( channels )
        {
            for( int i=0; i < channels.length; i++ )
            {
                if( channels[i] == null ) continue;
                if( channels[i].getRemChnId() == pneId )
                {
                    sockImpl = channels[i];
                    if( dbg.on() )
                        dbg.println( "Found stale context PNE ID=" + 
                                                        Integer.toHexString(pneId) );
                    break;
                }  
            }
        }
        return sockImpl;
    } 

    
    public void dump()
    {
        dbg.println( "--- TUNNEL " + address );
        dbg.println( "ST=" + state + " Tot created sockets=" + totSockCount + " Rx=" + rxBytes + " Tx=" + txBytes + " retries=" + retries + " txSize=" + maxTxPayloadSize );

        synchronized(channels)
        {
            for( int i=0; i<channels.length; i++ )
            {
                if( channels[i] == null ) continue;
                channels[i].dump();
            } 
        }
    }

    public void resetStats()
    {
        synchronized(this)
        {
            rxBytes = 0;
            txBytes = 0;
            retries = 0;
        }
        sendUpdates();
    }
    
    //////////////////////////////////////////////////////
    // TtState objects
    /////////////////////////////////////////////////////
    public static class TtState
    { 
        private String name; 
        TtState( String name ) { this.name = name; }
        public String toString() { return name; }
    };

    private void setState(TtState newState)
    {
        if (dbg.on()) dbg.println("State change " + state + "->" + newState);
        state = newState;
        sendUpdates();
    }
    // State methods used by the GUI
    public TtState getState() { return state; }
    public int getRetries() { return retries; }
    public int getSocketCount() { return nbChannels; }
    public long getRx() { return rxBytes; }
    public long getTx() { return txBytes; }

    // called by Ssh when a message is decoded
    void addRx( int injectedNb )
    {
        synchronized(this)
        {
            rxBytes+=injectedNb;
        }
        sendUpdates();
    }

    // called by SocketImpl
    void addTx( int nb )
    {
        synchronized(this)
        {
            txBytes+=nb;
        }
        sendUpdates();
    }

    private void sendUpdates()
    {
        setChanged();
        notifyObservers();
    }

    public static final TtState NOTINITED = new TtState("NOT INITED");
    public static final TtState OPENING = new TtState("OPENING");
    public static final TtState OPEN = new TtState("OPEN");
    public static final TtState OPENFAILED = new TtState("OPEN FAILED");
    public static final TtState CLOSING = new TtState("CLOSING");
    public static final TtState RETRYPENDING = new TtState("RETRY PENDING");
    public static final TtState CLOSED = new TtState("CLOSED");
    ///////////////////////////////////////
    
    // Runs upon channel end of stream and retries open tunnel indefinitely with increasing retry interval
    private class TunnelReOpener extends Thread
    {
        TunnelReOpener()
        {
            super("SoTL1 Tunnel ReOpener:" + address.host + "/" + address.pneTid);
        }
        public void run()
        {
            int nextInterval = FIRST_RETRY_INTERVAL;
            // A failed attempt that disposed the tunnel has the selector start the next reopener
            while(state == RETRYPENDING && reOpener == this)
            {
            
                // Wait before retrying for real for tunnel to really close 
                try { Thread.sleep(nextInterval); } catch (InterruptedException ex) {}
                if (state != RETRYPENDING) break;
        
                // Try to reopen - this call is blocking
                try
                {
                    if (dbg.on()) dbg.println("Reopening tunnel:" + getName());
                    retries++;
                    sendUpdates();
                    openTunnel(true);
                }
                catch (java.io.IOException ioEx)
                { dbg.printStackTrace(ioEx); }

                // Change retry interval for next time around
                nextInterval = RETRY_INTERVAL;

            } 
            if (dbg.on()) dbg.println("Exiting thread:" + getName());
        }
    }
}
