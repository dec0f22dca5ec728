/*
 * Describes one TL1 tunnel: the gateway address and its host text, the target TID, an encoding,
 * the gateway port, an optional gateway TID and credentials. The low two bits of the encoding pick
 * the mode, and bit 128 flags raw data. Objects are built either from separate values or from the
 * comma-joined string that getPersistedValue writes. Built from separate values, TIDs are
 * upper-cased and blank strings become null. The persisted string leaves out the credentials.
 * Equality and hashing use only the address and the target TID.
 */
package com.cisco.sot;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class Tl1TunnelAddr {
    private static final String DELIMITER = ",";
    
    /**
     * Mode values kept in the low two bits of encoding; each mode's default port is TL1_BASE_PORT
     * plus this value.
     */
    public static final int TL1_ENCODING_LV = 0;
    public static final int TL1_ENCODING_RAW = 1;
    public static final int TL1_ENCODING_TELNET = 2;
    
    /**
     * Base port number for TL1 tunneling
     */
    public static final int TL1_BASE_PORT = 3081;

    /**
     * Data flag in encoding: clear for base64 data, TL1_DATA_RAW for raw data.
     */
    public static final int TL1_DATA_B64 = 0;
    /**
     * Flag bit tested apart from the mode bits, so an encoding of 129 means raw mode with raw
     * data.
     */
    public static final int TL1_DATA_RAW = 128;

    public InetAddress ip;
    public String host;
    public String pneTid;
	public String gneTid;
    public int encoding;
    public int gneTl1Port;
    public String gneUsername;
    public String gnePassword;
    
    public Tl1TunnelAddr(InetAddress gneIp, String pneTid, int encoding) {
        this(gneIp, pneTid, encoding, null, 0, null, null);
    }
    
    public Tl1TunnelAddr(String gneIp, String pneTid, int encoding, String gneTid, int tl1port,
                           String userName, String password) throws UnknownHostException {
        this(InetAddress.getByName(gneIp), pneTid, encoding, gneTid, tl1port, userName, password);
		// Runs after the delegated constructor has set host to the numeric address, and replaces
		// it with the text as given, so that text is what gets persisted and grouped by.
		host = gneIp;
    }
    
    public Tl1TunnelAddr(InetAddress gneIp, String pneTid, int encoding,String gneTid, int tl1port,
                            String userName, String password) {
        ip = gneIp;
        // Upper-casing makes TID comparisons in equals case-insensitive in effect; a null target
        // TID throws here.
        this.pneTid = pneTid.toUpperCase();
		if(gneTid != null)
			this.gneTid = normalizeString(gneTid.toUpperCase());
		this.encoding = encoding;
		if (tl1port <= 0) {
			/* use default based on encoding */
			gneTl1Port = TL1_BASE_PORT + (encoding & 0x03);
		} else {
			gneTl1Port = tl1port;
		}
        gneUsername = normalizeString(userName);
        gnePassword = normalizeString(password);
		host = ip.getHostAddress(); 
    }
    
    /**
     * Trims, then turns an empty result into null, so both "  " and "" come back as null.
     */
    private String normalizeString(String s) {
		if(s != null) {
			s = s.trim();
			if(s.length() == 0)
				s = null;
		}
		return s;
    }
    
    public Tl1TunnelAddr(String persistedValue) throws UnknownHostException {
		// StringTokenizer merges adjacent commas and drops empty tokens, so an empty trailing
		// gateway TID field leaves gneTid null.
		StringTokenizer tok = new StringTokenizer(persistedValue, DELIMITER);
		if(!tok.hasMoreTokens())
			throw new IllegalArgumentException();
		host = tok.nextToken(); //String host
		ip = InetAddress.getByName(host);
		if(!tok.hasMoreTokens())
			throw new IllegalArgumentException();
        pneTid = tok.nextToken();
		if(!tok.hasMoreTokens())
			throw new IllegalArgumentException();
		encoding = Integer.parseInt(tok.nextToken());
		if(!tok.hasMoreTokens())
			throw new IllegalArgumentException();
        gneTl1Port = Integer.parseInt(tok.nextToken());
		if (tok.hasMoreTokens())
			gneTid = tok.nextToken().toUpperCase();

		// Set to empty strings rather than null, so toString still prints an empty uname field for
		// reloaded entries.
		gneUsername = "";	//not saved during serialization
		gnePassword = "";		

        // Only LV and raw modes pass this check, so a stored telnet entry (mode 2) is rejected.
        if(pneTid.length() == 0 || (encoding & 0x03) < TL1_ENCODING_LV || (encoding & 0x03) > TL1_ENCODING_RAW ||
			gneTl1Port <= 0)
			throw new IllegalArgumentException();
    }
    
    public int getPort() {
        return gneTl1Port;
    }
    
    public final boolean isLV() { return (encoding & 0x03) == TL1_ENCODING_LV; }
    public final boolean isTelnet() { return (encoding & 0x03) == TL1_ENCODING_TELNET; }
    public final boolean isRaw() { return (encoding & 0x03) == TL1_ENCODING_RAW; }
    /**
     * True when bit 128 is clear, whatever the mode.
     */
    public final boolean isDataBase64() { return (encoding & TL1_DATA_RAW) == TL1_DATA_B64; }
    
    public String getEncoding() {
        // The data flag only matters in LV mode: encoding 0 gives LV+Base64 and 128 gives
        // LV+Binary, while 129 is just RAW.
        return(isLV() ? (isDataBase64() ? "LV+Base64" :  "LV+Binary") : 
						isRaw() ? "RAW" : "Telnet");
    }
    
    public boolean isDefaultPort() {
        return gneTl1Port == TL1_BASE_PORT + (encoding & 0x03);
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("GNE IP=" + ip.toString());
        sb.append(":" + gneTl1Port);
        sb.append(" TID=" + pneTid);
        sb.append(" mode=" + getEncoding());
		if (gneUsername != null)
			sb.append(" uname=" + gneUsername);
		if (gneTid != null)
			sb.append (" gneTid=" + gneTid);
        return sb.toString();
    }
    
    /**
     * Port, encoding and gateway TID are ignored, so tunnels that differ only there are equal and
     * replace each other in the address book.
     */
    public boolean equals(Object rhs) {
        if(rhs instanceof Tl1TunnelAddr) {
            Tl1TunnelAddr rhsAddr = (Tl1TunnelAddr)rhs;
            return rhsAddr.ip.equals(ip) && rhsAddr.pneTid.equals(pneTid);
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        return ip.hashCode() ^ pneTid.hashCode();
    }
    
    /**
     * used when saving 
     */
	protected String getPersistedValue() {
		// Field order must match the parsing constructor: host, TID, encoding, port, then the
		// gateway TID or nothing.
		return(new StringBuffer()
               .append(host).append(DELIMITER)
               .append(pneTid).append(DELIMITER)
               .append(encoding).append(DELIMITER)
			   .append(gneTl1Port).append(DELIMITER)
			   .append(gneTid == null ? "" : gneTid)
			   .toString());
	}
}
