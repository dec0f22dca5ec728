package sellatix.util.proxy;

import com.cisco.sot.SotSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/** Sckfwd I/O */
class SckfwdIo {
	/**
	 * One socket factory is shared by every SckfwdIo instance.
	 */
	private static SotSocketFactory _socketFactory = new SotSocketFactory();

	private Socket _socket;
	private InputStream _is;
	private OutputStream _os;
	private int _version;

	/**
	 * SckfwdIo constructor
	 * @param version SCKFWD version
	 * @param server SCKFWD server
	 * @param port SCKFWD port
	 */
	SckfwdIo(int version, String server, int port) throws IOException{
		_version = version;
		// Connect is bounded by the connect timeout; the read timeout makes any later blocking
		// read throw SocketTimeoutException.
		_socket = _socketFactory.createSocket(server, port, CtcProxyFactory.connectTimeout());
		_socket.setSoTimeout(CtcProxyFactory.readTimeout());
		_is = _socket.getInputStream();
		_os = _socket.getOutputStream();
	}

	/**
	 * Close SckfwdIo stream
	 */
	void close() throws IOException{
		// Both streams are closed before the socket itself.
		_is.close();
		_os.close();
		_socket.close();
	}

	/**
	 * Get available bytes
	 * @return available bytes
	 */
	int available() throws IOException{
			return _is.available();
	}

	/**
	 * Skip bytes in input stream
  	 * @param skip number of bytes
	 */
	void skip(long skip) throws IOException{
		// The count actually skipped is not checked, so fewer bytes than asked may be dropped.
		_is.skip(skip);
	}

	/**
	 * Adjust for protocol error
  	 * @param msg error message
	 */
	IOException protocolError(String msg){
		return new IOException(msg);
	}

	/**
	 * Adjust for protocol error
	 * @param len bytes expected
	 * @param read bytes read
	 */
	IOException protocolError(int len, int read){
		return protocolError(
			"read failed: expected=" + len + " read=" +
			read);
	}

	/**
	 * Adjust for protocol error
	 * @param snd send version
	 * @param rcv reply version
	 * @param code reply code
	 * @param avail bytes avail
	 */
	IOException protocolError(int snd, int rcv, int code, int avail){
		return protocolError(
				"Send version "+snd+" is incompatible with "+
				"reply version "+rcv+". code="+code+ " avail="+avail);
	}

	/**
	 * Get request exception for code
	 * @param code request reply code
	 */
	SckfwdException requestException(int code){
		SckfwdException ex;
		switch (code) {
		case Sckfwd.SCKFWD_FAILED: // general failure
			ex = new SckfwdFailedException();
			break;
		case Sckfwd.SCKFWD_DISALLOWED: // not allowed by ruleset
			ex = new SckfwdDisallowedException();
			break;
		case Sckfwd.SCKFWD_UNREACHABLE_NET: // network unreachable
			ex = new SckfwdUnreachableNetException();
			break;
		case Sckfwd.SCKFWD_UNREACHABLE_HOST: // host unreachable
			ex = new SckfwdUnreachableHostException();
			break;
		case Sckfwd.SCKFWD_REFUSED: // connection refused
			ex = new SckfwdRefusedException();
			break;
		case Sckfwd.SCKFWD_EXPIRED: // TTL expired
			ex = new SckfwdExpiredException();
			break;
		case Sckfwd.SCKFWD_UNSUPPORTED_COMMAND: // command not supported
			ex = new SckfwdUnsupportedCommandException();
			break;
		case Sckfwd.SCKFWD_UNSUPPORTED_ADDRESS: // address type not supported
			ex = new SckfwdUnsupportedAddressException();
			break;
		default:
			ex = new SckfwdException(code);
			break;
		}
		return ex;
	}

	/**
	 * Read byte from socket
	 * @return byte read
	 */
	int readByte() throws IOException{
		byte[] arr = new byte[1];
		// One read call only: fewer bytes than asked, or -1 at end of stream, fails the call with
		// a protocol error.
		int read = _is.read(arr, 0, arr.length);
		if (read != arr.length)
			throw protocolError(arr.length, read);
		// Masked to 0..255 so a byte such as 0xC0 reads as 192, not -64.
		return arr[0]&0xff;
	}

	/**
	 * Read short (2-byte) from socket
	 * @return short read
	 */
	int readShort() throws IOException{
		int val = 0;
		byte[] arr = new byte[2];
		int read = _is.readNBytes(arr, 0, arr.length);
		if (read != arr.length)
			throw protocolError(arr.length, read);

		// big-endian
  			for (int i=0; i<2; i++) {
				// Big-endian: bytes 0x1F 0x90 give 0x1F90 = 8080; the result is always 0..65535.
				val |= (arr[arr.length-1-i]&0xff)<<(i*8);
	    }
		return val;
	}

	/**
	 * Read int (4-byte) from socket
	 * @return int read
	 */
	int readInt() throws IOException{
		int val = 0;
		byte[] arr = new byte[4];
		int read = _is.readNBytes(arr, 0, arr.length);
		if (read != arr.length)
			throw protocolError(arr.length, read);

		// big-endian
  			for (int i=0; i<4; i++) {
				// Same big-endian assembly over 4 bytes; a first byte of 0x80 or more gives a
				// negative int.
				val |= (arr[arr.length-1-i]&0xff)<<(i*8);
	    }
		return val;
	}


  	/**
	 * Unsigned byte value
	 * @param n byte to convert
     */
	private int unsigned(byte n){
		// Example: byte -1 gives 255.
		return n&0xff;
	}

	/**
	 * Read IP V4 address from socket
	 * @return address
	 */
	String readIpV4() throws IOException{
		byte[] arr = new byte[4];
		int read = _is.readNBytes(arr, 0, arr.length);
		if (read != arr.length)
			throw protocolError(arr.length, read);

		StringBuffer buf = new StringBuffer();
		buf.append(unsigned(arr[0]) );

		for (int i=1; i<arr.length; i++){
			buf.append('.');
			buf.append(unsigned(arr[i]) );
		}
		return buf.toString();
	}

	/**
	 * Read address from socket
	 * @param type address type
	 * @return address
	 */
	String readAddress(int type) throws IOException{
		// Only type 1 is decoded; other types drain the bytes already buffered so the stream is
		// not left mid-reply, then throw.
		switch (type) {
		case Sckfwd.SCKFWD_IPV4: // IP V4
			return readIpV4();
		case Sckfwd.SCKFWD_NAME: // Domain Name
			skip(available());
			throw protocolError("Domain name addresses not implemented");
		case Sckfwd.SCKFWD_IPV6: // IP V6
			skip(available());
			throw protocolError("IPV6 addresses not implemented");
		default:
			skip(available());
			throw protocolError("invalid address type (" + type + ")");
		}
	}

	/**
	 * Write byte to SCKFWD stream
	 * @param out stream to write
	 * @param val value to write
	 */
	private static void writeByte(OutputStream out, int val) throws IOException{
		byte[] arr = new byte[1];
		// The cast keeps only the low 8 bits, so 256 is written as 0.
		arr[0] = (byte) val;
	    out.write(arr, 0, arr.length);
	}

	/**
	 * Write short (2-byte) to SCKFWD stream
	 * @param out stream to write
	 * @param val value to write
	 */
	private static void writeShort(OutputStream out, int val) throws IOException{
	    byte[] arr = new byte[2];

	    // Low 16 bits, big-endian: 8080 is written as 0x1F 0x90.
	    for (int i=0; i<2; i++)
			arr[arr.length-1-i] = (byte) (val>>>(i*8));

	    out.write(arr, 0, arr.length);
	}

	/**
	 * Write int (4-byte) to SCKFWD stream
	 * @param out stream to write
	 * @param val int to write
	 */
	private static void writeInt(OutputStream out, int val) throws IOException{
	    byte[] arr = new byte[4];

	    for (int i=0; i<4; i++)
			arr[arr.length-1-i] = (byte) (val>>>(i*8));

	    out.write(arr, 0, arr.length);
	}

	/**
	 * Write IP V4 address to SCKFWD stream
	 * @param out stream to write
	 * @param host IP V4 address
	 */
	private static void writeIpV4(OutputStream out, String host) throws IOException{
		// The host may be a name or a literal; the raw address bytes are written with no length
		// prefix.
		byte[] arr = InetAddress.getByName(host).getAddress();
	    out.write(arr, 0, arr.length);
	}

	/**
	 * Write string to SCKFWD stream
	 * @param out stream to write
	 * @param str string to write
	 */
	private static void writeString(OutputStream out, String str) throws IOException{
		// Encoded with the platform default charset; the one-byte length prefix only matches when
		// the string encodes to at most 255 bytes.
		byte[] bytes = str.getBytes();
		writeByte(out, bytes.length);
	    out.write(bytes, 0, bytes.length);
	}

	/**
	 * Write authentication methods to SCKFWD stream
	 * @param methods authentication methods
	 */
	void writeMethods(int[] methods) throws IOException{

		// The whole message is built in memory and then written to the socket with a single
		// writeTo.
		ByteArrayOutputStream buf = null;
		try {
			buf = new ByteArrayOutputStream();

			// version
			writeByte(buf, getVersion());

			// Method count and each method are one byte each.
			writeByte(buf, methods.length);

			for (int i=0; i < methods.length; i++)
				writeByte(buf, methods[i]);

			buf.writeTo(_os);
		}
		finally {
			if (buf != null)
				buf.close();
		}
	}

	/**
	 * Write user-id/password to SCKFWD stream
	 * @param uid user-id
	 * @param pwd password
	 */
	void writeUidPwd(String uid, String pwd) throws IOException{
		ByteArrayOutputStream buf = null;
		try {
			buf = new ByteArrayOutputStream();

			// version
			writeByte(buf, getVersion());

			// User-id then password, each prefixed by a one-byte length.
			writeString(buf, uid);
			writeString(buf, pwd);

			buf.writeTo(_os);
		}
		finally {
			if (buf != null)
				buf.close();
		}
	}

	/**
	 * Write request to SCKFWD stream
	 * @param cmd request command
	 * @param host SCKFWD server host
	 * @param port SCKFWD server port
	 */
	private void writeRequest(int cmd, String host, int port) throws IOException{
		ByteArrayOutputStream buf = null;
		try {
			buf = new ByteArrayOutputStream();

			// version
			writeByte(buf, getVersion());

			// Request layout: version, command, reserved 0, address type 1 with 4 address bytes
			// (or 4 with 16 for ip v6), 2 port bytes.
			writeByte(buf, cmd);  // command
			writeByte(buf, 0);    // reserved
			writeByte(buf, InetAddress.getByName(host).getAddress().length == 4 ? Sckfwd.SCKFWD_IPV4 : Sckfwd.SCKFWD_IPV6); // address type (ip v4 or v6)
			writeIpV4(buf, host); // address
			writeShort(buf, port); // port

			buf.writeTo(_os);
		}
		finally {
			if (buf != null)
				buf.close();
		}
	}

	/**
	 * Write CONNECT request to SCKFWD stream
	 * @param host SCKFWD server host
	 * @param port SCKFWD server port
	 */
	void writeConnect(String host, int port) throws IOException{
		writeRequest(Sckfwd.SCKFWD_CONNECT, host, port);
	}

	/**
	 * Write BIND request to SCKFWD stream
	 * @param host SCKFWD server host
	 * @param port SCKFWD server port
	 */
	void writeBind(String host, int port) throws IOException{
		writeRequest(Sckfwd.SCKFWD_BIND, host, port);
	}

	/**
	 * Write WHOAMI request to SCKFWD stream
	 */
	void writeWhoami() throws IOException{
		// Sends this host's own address with port 0.
		writeRequest(Sckfwd.SCKFWD_WHOAMI, InetAddress.getLocalHost().getHostAddress(), 0);
	}

	/**
	 * Write CLIENTS request to SCKFWD stream
	 */
	void writeClients() throws IOException{
		writeRequest(Sckfwd.SCKFWD_CLIENTS, InetAddress.getLocalHost().getHostAddress(), 0);
	}

	/**
	 * Write TOPOLOGY request to SCKFWD stream
	 */
	void writeTopology() throws IOException{
		writeRequest(Sckfwd.SCKFWD_TOPOLOGY, InetAddress.getLocalHost().getHostAddress(), 0);
	}

	/**
	 * Write SCKFWD reset request
	 */
	void writeReset(String server, int port) throws IOException{
		writeRequest(Sckfwd.SCKFWD_RESET, server, port);
	}

	/**
	 * Get socket connected to SCKFWD server
	 * @return socket
	 */
	Socket getSocket(){
		return _socket;
	}

	/**
	 * Get version
	 * @return version
	 */
	int getVersion(){
		return _version;
	}

	/**
	 * Set version to use in requests
	 * @param v version to use
	 */
	void setVersion(int v){
		// Changes the version byte of every later write.
		_version = v;
	}


}
