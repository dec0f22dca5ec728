package com.cisco.sot;

import sellatix.util.KDebug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Wraps tunnel payload in TL1 "SOTL1" commands on a SocketChannel and unwraps replies. Only one
 * outgoing message can be pending at a time.
 */
public class Tl1Buffer {
	private static KDebug dbg = new KDebug("Tl1Buffer");

	protected static final int TL1_BUFFER_SIZE = 2000;
	protected static final int TL1_LV_HDR_LEN = 4;
	
	private static final int TL1_REPLY_HDR_LEN = 4;
	
	private SocketChannel channel;
	
	protected ByteBuffer bbw; 
	protected ByteBuffer bbr;
	protected boolean bbrLenUnknown;
	protected boolean bbrNativeTl1Type;// Not LV-framed tunnel data, plain TL1
	protected Tl1TunnelAddr addr;
	private boolean loaded = false;

	protected int tl1OutHdrLen;// optional LV header + SOTL1:<tid>::1:::DATA=
	protected int tl1InHdrLen;
	protected int tl1InTrailerLen;
	
	Tl1Buffer(SocketChannel channel,Tl1TunnelAddr addr) {
		this.channel = channel;
		this.addr = addr;
		
		// Both buffers hold 2000 bytes; an incoming length above that is rejected.
		bbw = ByteBuffer.allocateDirect(TL1_BUFFER_SIZE);
	    bbr = ByteBuffer.allocateDirect(TL1_BUFFER_SIZE);
	    
		
		initHeaders();
		
		// Set up to first read TL1 header
		bbr.clear();
		bbr.limit(tl1InHdrLen);
	}
	
	protected void initHeaders() {
	    String tl1Header = "SOTL1:" + addr.pneTid + "::" + 1 + ":::DATA=";// Mux ID and CHAN#
		
	    bbw.clear(); // SOTL1
	    // LV prefix: bytes 3, 0, then a big-endian 16-bit total length that adjustTl1OutHdr
	    // patches in later.
	    if (addr.isLV()) {// lv 
	    	bbw.put((byte)3);
	    	bbw.put((byte)0);
	    	// Rest will be filled in later
	    	bbw.putShort((short)0);
	    	// 4 LV bytes + 4 length digits.
	    	tl1InHdrLen = 8;// read 8 chars
	    	tl1InTrailerLen = 1;// remove ";" from payload
	    } else if (addr.isRaw()) {
	    	tl1InHdrLen = TL1_REPLY_HDR_LEN;
	    	tl1InTrailerLen = 1;
	    } else { // PNE/Telnet/TL1/tcp/Other
	    	// Four ASCII decimal digits give the length; the last 3 bytes are stripped as trailer.
	    	tl1InHdrLen = TL1_REPLY_HDR_LEN; // read 4
	    	tl1InTrailerLen = 3;
	    }
	    
	    bbw.put(tl1Header.getBytes());// put header
	    // Includes the LV prefix when present.
	    tl1OutHdrLen = bbw.position();
	}	
	
	/**
	 * size is the full message length from offset 0, including the LV prefix. Telnet appends CRLF
	 * after the ';', and that CRLF is not counted.
	 */
	protected void adjustTl1OutHdr(int size) {
		if (addr.isLV()) {// lv
			bbw.put(2, (byte)((size >> 8) & 0xff)); // str size
			bbw.put(3, (byte)( size       & 0xff));
		} else if (addr.isTelnet()) {// pne-mux 
            bbw.put((byte)'\r');
            bbw.put((byte)'\n');
		}	
	}
	
	/*
	 *
	 * @return length or 0(no data) or -1(length unknown, plain TL1)
	 */
	protected int getTl1InLength() throws IOException {
        int len = 0;
	    if (addr.isLV()) {// lV
	        if (bbr.get(0) != 3 || bbr.get(1) != 0) {
	            NioBufferHelper.dump(bbr, dbg, 64);
	            throw new IOException("Received invalid LV header");
	        }
            // Big-endian: bytes 0x01 0x2C give 300.
            len = ((bbr.get(2) & 0xff) << 8)  + (bbr.get(3) & 0xff);
            // A length equal to the LV prefix alone is an empty hello message.
            if (len == TL1_LV_HDR_LEN) {
                return 0;
            }
            // A non-digit after the LV prefix marks plain TL1 rather than tunnel data.
            byte b = bbr.get(TL1_LV_HDR_LEN);
            this.bbrNativeTl1Type = b < (byte)'0' || b > (byte)'9';
        } else {// Not LV				
            // For example, "0123" gives 123. Any non-digit means plain TL1 with an unknown length
            // (-1).
            for (int i = 0 ; i < TL1_REPLY_HDR_LEN; i++) {
                byte b = bbr.get(i);
                if (b < (byte)'0' || b > (byte)'9') {
                    this.bbrNativeTl1Type = true;
                    return -1;
                }
                len *= 10;
                len += b - (byte)'0';
            }
            this.bbrNativeTl1Type = false;
        }
        if (len > TL1_BUFFER_SIZE) {
            NioBufferHelper.dump(bbr, dbg, 64);
            throw new IOException("Excessive length reported by TL1 Reply Header:" + len);
        }
        // The length counts from the start of bbr, so it must at least cover header and trailer.
        if (len < (tl1InHdrLen + tl1InTrailerLen)) {
            throw new IOException("Length reported by TL1 Reply Header too small:" +
                    len);            
        }
        return len;
	    
	}
	
	public boolean readInBuffer(ByteBuffer bb) throws IOException {
	    while (bbr.position() < tl1InHdrLen) {
	        
	        int n = channel.read(bbr);
	        // With no data yet, a partial header stays in bbr and bb is returned empty.
	        if (n == 0) {
	            // Erase whatever was returned
	            bb.clear();
	            bb.flip();
	            return true;
	        }
            if (n < 0) {
                throw new IOException("Socket closed");
            }
            if (bbr.hasRemaining()) {
                continue;
            }

            // We have filled in the header, now get the length
            
            // The bbrNativeTl1Type flag will be set to true if Naked TL1
            n = getTl1InLength();
            if (n == 0) {// Hello packet!
                // Drops the 4 hello bytes. compact moves bytes 4-7 to 0-3, leaving position 4, so
                // bytes already read become the start of the next header.
                bbr.position(TL1_LV_HDR_LEN);
                bbr.compact();
                bbr.limit(tl1InHdrLen);    
                bb.clear();
                bb.flip();
                return true;
            }
            
            if (n > 0) {
                bbr.limit(n);
                bbrLenUnknown = false;
                break;
            }
            
            bbrLenUnknown = true;// received data not starting with DDDD
            break;
	    }
	    // Now receive the rest of the buffer
	    if (bbrLenUnknown) {
            int pos;
            do {
                pos = bbr.position();
                if (pos == bbr.capacity()) {
                    throw new IOException("Plain TL1 message longer than " + TL1_BUFFER_SIZE + " bytes");
                }
                // Reading one byte at a time keeps anything past the ';' in the socket.
                bbr.limit(pos + 1);// Get one byte at a time until ";"
                int n = channel.read(bbr);
                if (n == 0) {
                    // Erase whatever was returned
                    bb.clear();
                    bb.flip();
                    // Bytes read so far stay in bbr and bbrLenUnknown stays true, so the next call
                    // skips the header loop and continues this message.
                    return false;
                }
                if (n < 0) {
                    throw new IOException("Socket closed");
                }
            } while (bbr.get(pos) != (byte)';');
	        
	    } else {
	        while (bbr.hasRemaining()) {
	            int n = channel.read(bbr);
	            if (n == 0) {// no more data
	                // Erase whatever was returned
	                bb.clear();
	                bb.flip();
	                return true;
	            }
	            if (n < 0) {
	                throw new IOException("Socket closed");
	            }
	        }
	    }
        // Here we have a complete message: plain TL1 or tunnel data
        if (dbg.on()) {
            dbg.println("READ:");
            NioBufferHelper.dump(bbr, dbg, 128);
        }// print out the main buffer
        
	    // The caller's buffer content is always replaced.
	    bb.clear();
	    if (this.bbrNativeTl1Type) {
            if (addr.isLV()) {// TL1 on lv connection starts after
                bbr.position(TL1_LV_HDR_LEN);// the LV header
            } else {
                bbr.position(0);// TL1 directly on connection
            }
            bb.put(bbr); 
	        bb.flip();
	    } else {
            bbr.position(tl1InHdrLen);// remove the header
            // For a non-LV reply, this drops the 4 digits and the 3 trailing bytes.
            bbr.limit(bbr.limit() - tl1InTrailerLen);// Remove the trailer
        	if (addr.isDataBase64()) {
        		try {
        			Base64.decode(bbr, bb);
        		} catch (Exception e) {
        			e.printStackTrace();
        			throw new IOException("Base 64 decoding failed");
        		}
        		bb.flip();
        	} else {
        	 bb.put(bbr);// TO Client
        	 bb.flip();
        	}
        	if (dbg.isFinestEnabled()) { 
        		dbg.println("SSH MUX IN:");
                NioBufferHelper.dump(bb, dbg, 128);
        	}
	    }    
        bbr.clear();
        bbr.limit(tl1InHdrLen);// set up to read the next header
	    // true for tunnel payload, false for plain TL1.
	    return !this.bbrNativeTl1Type;
	}

	public void loadOutBuffer(ByteBuffer bb) throws IOException {
	    loadOutBuffer(bb, addr.isDataBase64());
	}
	
	/**
	 * resendOutBuffer must drain the previous message before another load.
	 */
	public void loadOutBuffer(ByteBuffer bb, boolean useB64) throws IOException {
		if (loaded) {
            throw new IOException("TL1 Buffer already loaded");    
		}
        // Payload goes right after the header; the length is filled in afterwards
        bbw.position(tl1OutHdrLen); 
        bbw.limit(bbw.capacity());
        
        if (dbg.isFinestEnabled()) {
        	dbg.println("SSH MUX OUT:");
            NioBufferHelper.dump(bb, dbg, 128);
        	
        }
        if (useB64) {
                Base64.encode(bb, bbw);
                    
        } else {
        	bbw.put(bb);
        }
        bbw.put((byte)';');
            
        adjustTl1OutHdr(bbw.position());
        
        // Sending starts at offset 0, header included.
        bbw.flip();
        if (dbg.on()) {
            dbg.println("SEND:");
            NioBufferHelper.dump(bbw, dbg, 128);
        }
        loaded = true;
	}

	/*
	 * Loads a plain TL1 string; only the part after the tunnel header is sent
	 */
	public void loadOutBuffer(String s) throws IOException {
		if (loaded) {
            throw new IOException("TL1 Buffer already loaded");    
		}
        bbw.position(tl1OutHdrLen);
        bbw.limit(bbw.capacity());
        if (addr.isLV()) {
        	int len = TL1_LV_HDR_LEN + s.length();
        	bbw.put((byte)3);
        	bbw.put((byte)0);
        	bbw.put((byte)((len >> 8) & 0xff));
        	bbw.put((byte)(len  & 0xff));
        }
    	bbw.put(s.getBytes());

        bbw.flip();
        bbw.position(tl1OutHdrLen);
        if (dbg.on()) dbg.println("SEND:" + s);
        loaded = true;
	}
	
	public boolean isOutBufferLoaded() {
	    return loaded;
	}
	
	/**
	 * Returns false when the socket takes no more. The unsent bytes stay, so the call can be
	 * repeated; loaded clears only after a full write.
	 */
	public boolean resendOutBuffer() throws IOException {
		if (loaded) {
			while (bbw.hasRemaining() ) {
				int n = channel.write(bbw);
				if (n == 0) { 
			        return false;
				}
			}
		    loaded = false;
		}
		return true;
	}
	
    public static void setTrace(boolean b) {
        dbg.set(b);
    }
}
