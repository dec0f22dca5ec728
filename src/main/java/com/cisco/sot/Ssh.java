/*
 * Encodes SSH connection-layer channel messages (open, confirmation, window adjust, data, close)
 * into a caller's ByteBuffer and decodes received ones, dispatching them to a Tl1Tunnel. Each
 * builder appends one message at the buffer's current position, so the caller must supply a buffer
 * with enough room, as counted by the *_SIZE constants plus any payload. decode reads a single
 * message from the buffer's position and checks the remaining length before reading each field
 * group. It then hands the parsed fields to the matching Tl1Tunnel callback. Malformed input dumps
 * the buffer and throws IOException.
 */
package com.cisco.sot;

import sellatix.util.KDebug;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Ssh {
    private final static int SSH_CODE_LEN = 1;
    private final static int SSH_INT_LEN = 4;
    /**
     * An SSH string is a 4-byte length followed by its bytes, so a string header is the size of an
     * int.
     */
    private final static int SSH_STR_HDR_LEN = SSH_INT_LEN;

    private static KDebug dbg = new KDebug("Ssh");
    private static final String CHANNEL_DIRECT_TCP = "direct-tcp";
    private static final String CHANNEL_SOTL1_TUNNEL = "sotl1-tunnel";

    /**
     * Byte count of the message openTunnelRq writes: code, 12-character channel type with its
     * header, sender id, window and packet size, 1+4+12+4+4+4 = 29 bytes.
     */
    final static int OPEN_TUNNEL_SIZE = SSH_CODE_LEN + SSH_STR_HDR_LEN + CHANNEL_SOTL1_TUNNEL.length() +// Channel Type
            SSH_INT_LEN + // sender id
            SSH_INT_LEN + // Window Size
            SSH_INT_LEN; // Packet Size

    /**
     * Byte count of an openChannelRq message, sized for a host of up to 15 characters and empty
     * originator fields: 1+4+10+12+4+15+4+4+4 = 58 bytes. A longer dest makes the written message
     * larger than this.
     */
    final static int OPEN_CHANNEL_SIZE = SSH_CODE_LEN + SSH_STR_HDR_LEN + CHANNEL_DIRECT_TCP.length() +// Channel Type
            SSH_INT_LEN + // sender id
            SSH_INT_LEN + // Window Size
            SSH_INT_LEN + // Packet Size
            SSH_STR_HDR_LEN + "192.100.100.100".length() + // Host to Connect
            SSH_INT_LEN + // Port To Connect
            SSH_STR_HDR_LEN + SSH_STR_HDR_LEN;// Originator Host, Originator Port

    /**
     * Matches openChannelRs: code plus recipient id, sender id, window and packet size, 17 bytes.
     */
    final static int OPEN_CHANNEL_RS_SIZE = SSH_CODE_LEN + SSH_INT_LEN + SSH_INT_LEN + SSH_INT_LEN + SSH_INT_LEN;

    final static int CLOSE_CHANNEL_SIZE = SSH_CODE_LEN + SSH_INT_LEN;

    final static int WINDOW_ADJ_SIZE = SSH_CODE_LEN + SSH_INT_LEN + SSH_INT_LEN;

    /**
     * Header in front of channel data: code, recipient id and payload length, 9 bytes.
     * chnDataEchoRq subtracts it from its total length.
     */
    final static int DATA_HDR_SIZE = SSH_CODE_LEN + SSH_INT_LEN + SSH_INT_LEN;

    /**
     * SSH connection-protocol message numbers that decode switches on. They all fit in a signed
     * byte without wrapping.
     */
    private final static byte MSG_CHANNEL_OPEN = (byte) 90;
    private final static byte MSG_CHANNEL_OPEN_CONFIRMATION = (byte) 91;
    private final static byte MSG_CHANNEL_OPEN_FAILURE = (byte) 92;
    private final static byte MSG_CHANNEL_WINDOW_ADJUST = (byte) 93;
    private final static byte MSG_CHANNEL_DATA = (byte) 94;
    private final static byte MSG_CHANNEL_CLOSE = (byte) 97;

    private final static byte OPEN_CONNECT_FAILED = 2;
    private final static byte OPEN_UNKNOWN_CHANNEL_TYPE = 3;
    private final static byte OPEN_RESOURCE_SHORTAGE = 4;

    // Prevent Instantiation
    private Ssh() {
    }

    /**
     * Writes a 4-byte length taken from s.length(), then the bytes from the platform default
     * charset. For an empty string only the length 0 is written.
     */
    private static void putString(ByteBuffer bb, String s) {
        bb.putInt(s.length());
        bb.put(s.getBytes());
    }

    /**
     * Appends a channel-open request for the tunnel channel type with localId as the sender
     * channel. Window and packet size are sent as zero.
     */
    public static void openTunnelRq(ByteBuffer bb, int localId) {
        //MSG CODE
        bb.put(MSG_CHANNEL_OPEN);// SSH_MSG_CHANNEL_OPEN
        //CHANNEL
        putString(bb, CHANNEL_SOTL1_TUNNEL);
        //sender Id
        bb.putInt(localId);
        //Window Size
        bb.putInt(0); // not used
        //Packet Size
        bb.putInt(0); // not used
        if (dbg.on()) dbg.println("Open Tunnel Rq");
    }

    /**
     * Appends a direct-tcp channel-open request asking the peer to connect to dest:port. The
     * originator address is an empty string and the originator port is 0.
     */
    public static void openChannelRq(ByteBuffer bb, int localId, int windowSize, int packetSize, String dest, int port) {
        bb.put(MSG_CHANNEL_OPEN);// SSH_MSG_CHANNEL_OPEN

        putString(bb, CHANNEL_DIRECT_TCP);
        bb.putInt(localId);// sender id
        bb.putInt(windowSize);// Window Size
        bb.putInt(packetSize);// Packet Size
        // string host to connect (dest)
        // uint32 port to connect
        // string originator IP address (empty)
        // uint32 originator port (0)
        putString(bb, dest);// destination
        bb.putInt(port);// destination port

    	putString(bb, "");// originator IP address
    	bb.putInt(0);// originator port
    	
        if (dbg.on()) {
            dbg.println("Chn-Open-Req id=" +
                    Integer.toHexString(localId) +
                    "/0 dest=" + dest + ":" + port);
        }
    }

    /**
     * Appends a data message to the peer's channel remId carrying len bytes of buf from off;
     * localId appears only in the trace. The finest-level dump starts len bytes back from the new
     * position, so it covers just the payload.
     */
    public static void chnDataRq(ByteBuffer bb, int localId, int remId, byte[] buf, int off, int len) {
        bb.put(MSG_CHANNEL_DATA);// 94
        bb.putInt(remId);// recipient id
        bb.putInt(len);
        bb.put(buf, off, len);
        if (dbg.on()) {
            dbg.println("Chn-Data-Req id=" +
                    Integer.toHexString(localId) +
                    "/" +
                    Integer.toHexString(remId) +
                    " L=" + len);
            if (dbg.isFinestEnabled()) {
                NioBufferHelper.dump(bb, dbg, bb.position() - len, len, 256);
            }
        }
    }

    /**
     * Appends a data message whose total size, header included, is len, filling the payload with
     * fill. For len 100 the length field is 100 - 9 = 91, followed by 91 fill bytes. The
     * finest-level dump goes back the full len, so it shows header and payload.
     */
    public static void chnDataEchoRq(ByteBuffer bb, int remId, byte fill, int len) {
        bb.put(MSG_CHANNEL_DATA);// 94
        bb.putInt(remId);// recipient id
        int l = len - DATA_HDR_SIZE;
        bb.putInt(l);
        if (dbg.on()) {
            dbg.println("Chn-Data-Echo-Req remid=" +
                    Integer.toHexString(remId) +
                    " L=" + len);
        }
        for (int i = 0; i < l; i++) {
            bb.put(fill);
        }
        if (dbg.isFinestEnabled()) {
            NioBufferHelper.dump(bb, dbg, bb.position() - len, len, 256);
        }
    }

    /**
     * Appends a window-adjust message granting w more bytes of credit to the peer's channel remId.
     */
    public static void chnWndAdjRq(ByteBuffer bb, int localId, int remId, int w) {
        bb.put(MSG_CHANNEL_WINDOW_ADJUST);// 93
        bb.putInt(remId);// recipient id
        bb.putInt(w);// wnd

        if (dbg.on()) {
            dbg.println("Chn-Wndw-Req id=" +
                    Integer.toHexString(localId) +
                    "/" +
                    Integer.toHexString(remId) +
                    " credit=" + w);
        }
    }

    /**
     * Appends a close message for the peer's channel remId; localId is used only for tracing.
     */
    public static void chnCloseRq(ByteBuffer bb, int localId, int remId) {
        bb.put(MSG_CHANNEL_CLOSE);// 97
        //send the recipient id of the MUX
        bb.putInt(remId);// recipient id

        if (dbg.on()) {
            dbg.println("Chn-Clos-Req id=" +
                    Integer.toHexString(localId) +
                    "/" +
                    Integer.toHexString(remId));
        }
    }

    /**
     * The recipient is the requester's id remId and the sender is localId, the id allocated on
     * this side. These are followed by the window and packet sizes to advertise.
     */
    public static void openChannelRs(ByteBuffer bb, int remId, int localId, int remWSize, int remPSize) {
        bb.put(MSG_CHANNEL_OPEN_CONFIRMATION);// 91
        bb.putInt(remId);// recipient id (our id) from the session that initiated
        bb.putInt(localId);// newly created id
        bb.putInt(remWSize);// Window Size
        bb.putInt(remPSize);// Packet Size
    }

    /**
     * Rewinds to position 0, not to the mark set in decode, so the dump shows the first 64 bytes
     * from the buffer's start. It throws on every call, so decode never continues past it.
     */
    private static void decodeError(ByteBuffer bb, String msg) throws IOException {
        bb.rewind(); // Display from the beginning
        NioBufferHelper.dump(bb, dbg, 64);
        throw new IOException(msg);
    }

    /**
     * @param chan
     * @param bb
     * @return payload if any returned in bb.
     * @throws IOException
     */
    public static int decode(Tl1Tunnel chan, ByteBuffer bb) throws IOException {
        // Stays 0 for every message except channel data, whose payload length is returned.
        int payload = 0;
        bb.mark();
        // The buffer must hold at least one byte here, or ByteBuffer.get throws
        // BufferUnderflowException instead of IOException.
        byte rsCode = bb.get(); // get the code
        switch (rsCode) {
            case MSG_CHANNEL_CLOSE: // 97
                // Checking remaining bytes before each read turns a short message into an
                // IOException with a dump rather than a BufferUnderflowException.
                if (bb.remaining() < SSH_INT_LEN) decodeError(bb, "SSH_MSG_CHANNEL_CLOSE truncated header");
                int id = bb.getInt();
                if (dbg.on()) dbg.println("Chn-Clos-Ind id=" + Integer.toHexString(id));
                chan.chnClose(id);
                break;

            case MSG_CHANNEL_WINDOW_ADJUST: // 93
                if (bb.remaining() < 2 * SSH_INT_LEN) decodeError(bb, "SSH_MSG_CHANNEL_WINDOW_ADJUST truncated header");
                int lid = bb.getInt();
                int credit = bb.getInt();
                if (dbg.on()) dbg.println("Chn-Wndw-Ind id=" +
                        Integer.toHexString(lid) +
                        " credit=" + credit);
                chan.chnWndAdjust(lid, credit);
                break;

            case MSG_CHANNEL_OPEN_CONFIRMATION: // 91
                if (bb.remaining() < 4 * SSH_INT_LEN) decodeError(bb, "SSH_MSG_CHANNEL_OPEN_CONFIRMATION truncated header");
                int confLid = bb.getInt();
                int rid = bb.getInt();
                int rws = bb.getInt();
                int rps = bb.getInt();
                if (dbg.on()) {
                    dbg.println("Chn Open Cnf id=" +
                            Integer.toHexString(confLid) +
                            "/" +
                            Integer.toHexString(rid) +
                            " wsize=" + rws +
                            " psize=" + rps);
                }
                chan.chnOpenConf(confLid, rid, rws, rps);
                break;

            case MSG_CHANNEL_OPEN_FAILURE: // 92
                if (bb.remaining() < 3 * SSH_INT_LEN) decodeError(bb, "SSH_MSG_CHANNEL_OPEN_FAILURE truncated header");
                int failLid = bb.getInt();
                int reasonCode = bb.getInt();
                int str1Len = bb.getInt();
                // A negative length is rejected as well, since new byte[] would throw on it.
                if (str1Len < 0 || bb.remaining() < str1Len) decodeError(bb, "SSH_MSG_CHANNEL_OPEN_FAILURE truncated desc in header");
                byte[] ba = new byte[str1Len];
                bb.get(ba);
                if (bb.remaining() < SSH_INT_LEN) decodeError(bb, "SSH_MSG_CHANNEL_OPEN_FAILURE lang tag missing in header");
                str1Len = bb.getInt();
                if (str1Len < 0 || str1Len > bb.remaining()) decodeError(bb, "SSH_MSG_CHANNEL_OPEN_FAILURE truncated lang tag in header");
                // Skips the language tag by moving the position past it, which leaves bb just
                // after the whole failure message.
                bb.position(bb.position() + str1Len);
                // Decoded with the platform default charset.
                String str = new String(ba);
                if (dbg.on()) {
                    dbg.println("Chn Open Fail id=" +
                            Integer.toHexString(failLid) +
                            " reason=" + reasonCode +
                            " desc=" + str);
                }
                chan.chnOpenFail(failLid, reasonCode, str);
                break;

            case MSG_CHANNEL_DATA: // 94
                if (bb.remaining() < 2 * SSH_INT_LEN) decodeError(bb, "SSH_MSG_CHANNEL_DATA truncated header");
                int dataLid = bb.getInt();
                int len = bb.getInt();
                if (len < 0 || len > bb.remaining()) decodeError(bb, "SSH_MSG_CHANNEL_DATA truncated data");
                if (dbg.on()) {
                    dbg.println("Chn-Data-Ind id=" +
                            Integer.toHexString(dataLid) +
                            " L=" + len);
                    if (dbg.isFinestEnabled()) {
                        NioBufferHelper.dump(bb, dbg, bb.position(), len, 256);
                    }
                }

                // The payload is not consumed here: bb is left at its first byte and chnData
                // receives len along with it.
                chan.chnData(dataLid, len, bb);
                payload = len;
                break;

            default:
                // Masked with 0xff so codes above 127 print unsigned; a byte of -1 shows as 255
                // 0xff.
                decodeError(bb, "Invalid SSH code:" + (rsCode & 0xff) + " 0x" + Integer.toHexString(rsCode & 0xff));
                break;
        }
        return payload;
    }
}
