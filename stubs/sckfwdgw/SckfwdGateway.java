/*
 * Stands in for the sckfwd gateway of a gateway element (GNE): the server on <gateway>:1080 that
 * sellatix.util.proxy.Sckfwd, CtcProxy and CtcServerProxy talk to (PEERS.md section 3).
 *
 *   java -cp target/stubs sckfwdgw.SckfwdGateway <gateway> <3|5|6> <user> <password> <element>:<cost>... [<element>:<port>=<code>...]
 *
 * It answers every METHODS with the given version, serves itself (cost 0) and the listed elements,
 * forwards CONNECT to the target and BIND callbacks to the client. A CONNECT to an <element>:<port>
 * listed with =<code> is answered with that reply code; a RESET without the right user and password
 * gets code 2; an unknown command gets code 7. RESET <element> <cost> sets that element's cost.
 * It writes a line per request on stdout.
 */
package sckfwdgw;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SckfwdGateway implements Runnable {
    private InetAddress _gw;
    private int _version;
    private String _user;
    private String _password;
    private Map _costs = new LinkedHashMap();   // element -> Integer cost
    private Map _codes = new HashMap();         // "element:port" -> Integer reply code
    private ServerSocket _server;

    public SckfwdGateway(String[] args) throws IOException {
        _gw = InetAddress.getByName(args[0]);
        _version = Integer.parseInt(args[1]);
        _user = args[2];
        _password = args[3];
        _costs.put(_gw.getHostAddress(), new Integer(0));
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            int colon = args[i].indexOf(':');
            if (eq < 0)
                _costs.put(args[i].substring(0, colon), Integer.valueOf(args[i].substring(colon + 1)));
            else
                _codes.put(args[i].substring(0, eq), Integer.valueOf(args[i].substring(eq + 1)));
        }
        _server = new ServerSocket(1080, 50, _gw);
        log("listening on " + _gw.getHostAddress() + ":1080 version " + _version + " serving " + _costs);
    }

    public static void main(String[] args) throws IOException {
        new SckfwdGateway(args).run();
    }

    public void run() {
        try {
            while (true) {
                final Socket s = _server.accept();
                start(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
            }
        } catch (IOException e) {
            log("stopped: " + e);
        }
    }

    private void serve(Socket s) {
        String from = s.getInetAddress().getHostAddress();
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int ver = in.readUnsignedByte();
            int[] methods = new int[in.readUnsignedByte()];
            for (int i = 0; i < methods.length; i++)
                methods[i] = in.readUnsignedByte();
            log(from + " METHODS v" + ver + " -> v" + _version + " method " + methods[0]);
            out.write(new byte[] { (byte) _version, (byte) methods[0] });
            boolean authorized = false;
            while (true) {
                ver = in.read();
                if (ver < 0)
                    break;
                if (ver == 1) {
                    byte[] user = new byte[in.readUnsignedByte()];
                    in.readFully(user);
                    byte[] password = new byte[in.readUnsignedByte()];
                    in.readFully(password);
                    authorized = _user.equals(new String(user)) && _password.equals(new String(password));
                    log(from + " UID/PWD " + new String(user) + " -> " + (authorized ? 0 : 1));
                    out.write(new byte[] { 1, (byte) (authorized ? 0 : 1) });
                    continue;
                }
                int cmd = in.readUnsignedByte();
                in.readUnsignedByte();
                in.readUnsignedByte();
                byte[] addr = new byte[4];
                in.readFully(addr);
                String host = InetAddress.getByAddress(addr).getHostAddress();
                int port = in.readUnsignedShort();
                if (request(s, from, cmd, host, port, authorized))
                    return;
            }
            s.close();
        } catch (IOException e) {
            log(from + " " + e);
        }
    }

    /**
     * Answers one request; true when the connection has become a data stream.
     */
    private boolean request(final Socket s, String from, int cmd, final String host, final int port,
                            boolean authorized) throws IOException {
        String gw = _gw.getHostAddress();
        Integer code = (Integer) _codes.get(host + ":" + port);
        if (cmd == 1 && code != null) {
            reply(s, "CONNECT", host, port, code.intValue(), host, port);
        } else if (cmd == 1 && _version != 3) {
            Socket target;
            try {
                target = connect(host, port);
            } catch (IOException e) {
                reply(s, "CONNECT", host, port, 5, host, port);
                return false;
            }
            reply(s, "CONNECT", host, port, 0, host, port);
            relay(s, target);
            return true;
        } else if (cmd == 1 && host.equals(gw)) {
            reply(s, "CONNECT", host, port, 0, host, port);
        } else if (cmd == 1 || cmd == 2) {
            final ServerSocket fwd = new ServerSocket(0, 50, _gw);
            final boolean bind = cmd == 2;
            reply(s, bind ? "BIND" : "CONNECT", host, port, 0, gw, fwd.getLocalPort());
            if (bind && _version != 3) {
                Socket element = fwd.accept();
                fwd.close();
                reply(s, "BIND callback", host, port, 0, element.getInetAddress().getHostAddress(), element.getPort());
                relay(s, element);
                return true;
            }
            start(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            Socket in = fwd.accept();
                            log(_gw.getHostAddress() + ":" + fwd.getLocalPort() + " forwarding "
                                + in.getInetAddress().getHostAddress() + " to " + host + ":" + port);
                            relay(in, connect(host, port));
                        }
                    } catch (IOException e) {
                        log(_gw.getHostAddress() + ":" + fwd.getLocalPort() + " " + e);
                    }
                }
            });
        } else if (cmd == 4) {
            reply(s, "WHOAMI", host, port, 0, from, 0);
        } else if (cmd == 5 || cmd == 6) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(buf);
            d.write(new byte[] { (byte) _version, 0, 0, 1 });
            d.write(_gw.getAddress());
            if (cmd == 6) {
                d.writeByte(1);     // topology version
                d.writeShort(0);    // usage
            }
            synchronized (_costs) {
                d.writeShort(_costs.size());
                for (Iterator i = _costs.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    d.write(InetAddress.getByName((String) e.getKey()).getAddress());
                    if (cmd == 6) {
                        d.writeByte(e.getKey().equals(gw) ? 0x20 : 0);
                        d.writeShort(((Integer) e.getValue()).intValue());
                    }
                }
                log(from + (cmd == 5 ? " CLIENTS -> 0 " : " TOPOLOGY -> 0 ") + _costs);
            }
            s.getOutputStream().write(buf.toByteArray());
        } else if (cmd == 8 && authorized) {
            synchronized (_costs) {
                _costs.put(host, new Integer(port));
            }
            reply(s, "RESET", host, port, 0, host, port);
        } else {
            reply(s, "command " + cmd, host, port, cmd == 8 ? 2 : 7, host, port);
        }
        return false;
    }

    private void reply(Socket s, String what, String host, int port, int code, String addr, int addrPort)
        throws IOException {
        log(s.getInetAddress().getHostAddress() + " " + what + " " + host + ":" + port + " -> " + code
            + " " + addr + ":" + addrPort);
        byte[] a = InetAddress.getByName(addr).getAddress();
        s.getOutputStream().write(new byte[] { (byte) _version, (byte) code, 0, 1, a[0], a[1], a[2], a[3],
                                               (byte) (addrPort >> 8), (byte) addrPort });
    }

    private Socket connect(String host, int port) throws IOException {
        Socket s = new Socket();
        s.bind(new InetSocketAddress(_gw, 0));
        s.connect(new InetSocketAddress(host, port), 5000);
        return s;
    }

    private static void relay(Socket a, Socket b) {
        pump(a, b);
        pump(b, a);
    }

    private static void pump(final Socket from, final Socket to) {
        start(new Runnable() {
            public void run() {
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                    to.shutdownOutput();
                    if (!from.isOutputShutdown())
                        return;
                } catch (IOException e) {
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                }
            }
        });
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void log(String line) {
        System.out.println("sckfwdgw: " + line);
    }
}
