/*
 * Formats ByteBuffer contents for debug output. toString drains the remaining bytes into a String.
 * Both dump methods print a hex-and-ASCII listing of 16 bytes per row, using shared helpers that
 * read by absolute index and so leave the position alone. Bytes past the limit print as blanks,
 * and the listing is cut short once the next row would start past truncateAfter.
 */
package com.cisco.sot;

import sellatix.util.KDebug;

import java.nio.ByteBuffer;

public class NioBufferHelper {
    
   private NioBufferHelper() {}
    
    /**
     * Consumes the bytes between position and limit, leaving position at limit, and decodes them
     * with the platform default charset.
     */
    public static String toString(ByteBuffer buf) {
        byte[] b = new byte[buf.remaining()];
        buf.get(b);
        return new String(b);
    }

    public static void dump(ByteBuffer buf,
                            KDebug       d,
                            int          truncateAfter) {
        // Only this header goes to d; the hex rows and the truncation marker go to KDebug.root.
        d.println("ByteBuffer pos=" + buf.position() +
                              " lim=" + buf.limit() +
                              " cap=" + buf.capacity());
        int i = 0;
        StringBuffer sb = new StringBuffer();
        // Rows start at absolute index 0 whatever the position is. Example: with truncateAfter=32,
        // rows at 0, 16 and 32 print, then i becomes 48 and "<truncated>" follows.
        while( i < buf.limit() ) {
            sb.setLength(0);
            dumpHex(sb, i);
            sb.append(' ');
            dump8Hex(sb, buf, i);
            dump8Hex(sb, buf, i+8);
            dump8Ascii(sb, buf, i);
            dump8Ascii(sb, buf, i+8);
            i+=16;
            KDebug.root.display(sb.toString());
            if( i > truncateAfter ) {
                KDebug.root.display("<truncated>");
                break;
            }
        }
    }
    
    public static void dump(ByteBuffer buf,
                            KDebug       d,
                            int          offset,
                            int          len,
                            int          truncateAfter) {
        int index = offset;
        int relIndex = 0;
        int prevLim = buf.limit();
        int prevPos = buf.position();
        int limit = offset + len;
        // The narrowed limit makes the helpers blank out bytes past offset+len. offset+len must
        // not exceed capacity, or limit() throws. Limit and position are put back at the end.
        buf.limit(limit);

        StringBuffer sb = new StringBuffer();
        while( index < limit ) {
            sb.setLength(0);
            dumpHex(sb, relIndex & 0xffff);
            sb.append(' ');
            dumpHex(sb, index);
            sb.append(' ');
            dump8Hex(sb, buf, index);
            dump8Hex(sb, buf, index+8);
            dump8Ascii(sb, buf, index);
            dump8Ascii(sb, buf, index+8);
            index+=16;
            relIndex+=16;
            KDebug.root.display(sb.toString());
            // This compares the absolute index, so truncateAfter counts from the buffer start, not
            // from offset.
            if( index > truncateAfter ) {
                KDebug.root.display("<truncated>");
                break;
            }
        }
        buf.limit(prevLim);
        buf.position(prevPos);
    }
    
    private static void dumpHex(StringBuffer sb, int i) {
        dumpHex(sb, (byte) ((i >> 8) & 0xff));
        dumpHex(sb, (byte) (i & 0xff));
    }
    
    private static void dumpHex(StringBuffer sb, byte b) {
        // Integer.toHexString drops leading zeros, so a zero high nibble is padded: 0x0a becomes
        // "0a".
        if( (b & 0xf0) == 0 ) { sb.append('0'); }            
        sb.append(Integer.toHexString(b & 0xff));
    }
    
    private static void dump8Hex(StringBuffer sb, ByteBuffer buf, int index) {
        for( int i = 0; i < 8; i++, index++ ) {
            if( index >= buf.limit() ) {
                sb.append("  ");
            } else {
                dumpHex(sb, buf.get(index));
            }
        }
        sb.append(' ');
    }
    
    private static void dump8Ascii(StringBuffer sb, ByteBuffer buf,
                                    int index) {
        for( int i = 0; i < 8; i++, index++ ) {
            if( index >= buf.limit() ) {
                sb.append(" ");
            } else {
                byte a = buf.get(index);
                // Only bytes 33 to 125 print as themselves; space, control bytes, 126 and negative
                // bytes show as '.'.
                if( a > 32 && a < 126 ) {
                    sb.append((char) a);
                } else {
                    sb.append('.');
                }
            }
        }
        sb.append(' ');
    }    
    
}
