// Stand-in for the gateway network element (GNE) that carries SOTL1 tunnels over its TL1 ports
// to a network element behind it (the PNE), whose address it reports.
package tl1gw;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Listens on address:3081 (LV), 3082 (RAW) and 3083 (Telnet). ACT-USER with the user and
 * password it was started with answers COMPLD, anything else DENY. The tunnel open is confirmed
 * with the PNE address; each direct-tcp channel is connected to its destination and relayed, a
 * channel to the PNE address going to the element address instead (so that the element is reached
 * only through the tunnel). A line "reset" on stdin resets every tunnel; leaveActUserUnanswered(n)
 * ignores the next n ACT-USER commands.
 *
 * java -cp target/stubs tl1gw.Tl1Gateway <address> <pne address> <element address> <user> <password>
 */
public class Tl1Gateway {
    private static final int ECHO_ID = 0xECECECEC;

    private InetAddress pne;
    private String element;
    private String user;
    private String password;
    private ArrayList sessions = new ArrayList();
    private ArrayList servers = new ArrayList();
    private int unanswered = 0;

    public Tl1Gateway(String address, String pneAddress, String elementAddress, String user, String password) throws IOException {
        this.pne = InetAddress.getByName(pneAddress);
        this.element = elementAddress;
        this.user = user;
        this.password = password;
        for (int mode = 0; mode < 3; mode++) {
            final ServerSocket ss = new ServerSocket();
            ss.bind(new InetSocketAddress(address, 3081 + mode));
            servers.add(ss);
            final int m = mode;
            daemon(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            Session s = new Session(ss.accept(), m);
                            synchronized (sessions) { sessions.add(s); }
                            daemon(s);
                        }
                    } catch (IOException e) {
                    }
                }
            });
        }
    }

    public static void main(String[] args) throws IOException {
        Tl1Gateway gw = new Tl1Gateway(args[0], args[1], args[2], args[3], args[4]);
        log("listening on " + args[0] + ":3081-3083, PNE " + args[1] + " at " + args[2]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("reset"))
                gw.reset();
        }
        while (true) {
            try { Thread.sleep(60000); } catch (InterruptedException e) { }
        }
    }

    /** Sends a tunnel reset to every client */
    public void reset() throws IOException {
        synchronized (sessions) {
            for (Iterator i = sessions.iterator(); i.hasNext(); ) {
                Session s = (Session) i.next();
                log("tunnel reset to " + s.sock.getRemoteSocketAddress());
                try {
                    s.send(ssh(0x61).putInt(-1));
                } catch (IOException e) { // a client that has just closed; its reader ends the session
                    log("reset not sent: " + e);
                }
            }
        }
    }

    public synchronized void leaveActUserUnanswered(int n) {
        unanswered = n;
    }

    public void close() throws IOException {
        for (Iterator i = servers.iterator(); i.hasNext(); )
            ((ServerSocket) i.next()).close();
        synchronized (sessions) {
            for (Iterator i = sessions.iterator(); i.hasNext(); )
                ((Session) i.next()).sock.close();
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static synchronized void log(String s) {
        System.out.println("tl1gw: " + s);
    }

    private static ByteBuffer ssh(int code) {
        ByteBuffer bb = ByteBuffer.allocate(1400);
        bb.put((byte) code);
        return bb;
    }

    private static void putString(ByteBuffer bb, String s) {
        bb.putInt(s.length());
        bb.put(s.getBytes());
    }

    private static String getString(ByteBuffer bb) {
        byte[] b = new byte[bb.getInt()];
        bb.get(b);
        return new String(b);
    }

    /** One client connection: its frames, its login and its channels */
    private class Session implements Runnable {
        Socket sock;
        int mode; // 0 LV, 1 RAW, 2 Telnet
        boolean binary = false;
        boolean tunnelOpen = false;
        DataInputStream in;
        OutputStream out;
        HashMap channels = new HashMap(); // gateway id -> Channel
        int nextId = 1;

        Session(Socket sock, int mode) throws IOException {
            this.sock = sock;
            this.mode = mode;
            in = new DataInputStream(sock.getInputStream());
            out = sock.getOutputStream();
            log("connection from " + sock.getRemoteSocketAddress() + " mode " + (mode == 0 ? "LV" : mode == 1 ? "RAW" : "Telnet"));
        }

        public void run() {
            try {
                while (true) {
                    String frame = readFrame();
                    if (frame.startsWith("ACT-USER:")) {
                        synchronized (Tl1Gateway.this) {
                            if (unanswered > 0) {
                                unanswered--;
                                log("ACT-USER left unanswered");
                                continue;
                            }
                        }
                        // ACT-USER:<tid>:<user>:1::<password>;
                        String[] f = frame.substring(0, frame.length() - 1).split(":", -1);
                        boolean ok = f.length == 6 && f[2].equals(user) && f[5].equals(password);
                        log("ACT-USER " + f[2] + (ok ? " COMPLD" : " DENY"));
                        // The reply always carries correlation tag 1, whatever tag the command
                        // sent in its fourth field, and a fixed timestamp; a TL1 element instead
                        // puts the command's own correlation tag in the "M" line of its response.
                        sendText("\r\n\n   " + f[1] + " 70-01-01 00:00:00\r\nM  1 " + (ok ? "COMPLD" : "DENY") + "\r\n;");
                    } else if (frame.startsWith("SOTL1:")) {
                        String data = frame.substring(frame.indexOf("DATA=") + 5, frame.length() - 1);
                        byte[] payload = data.getBytes("ISO-8859-1");
                        if (!tunnelOpen || !binary)
                            payload = Base64.getDecoder().decode(payload);
                        ByteBuffer bb = ByteBuffer.wrap(payload);
                        while (bb.hasRemaining())
                            message(bb);
                    }
                }
            } catch (IOException e) {
            } finally {
                log("connection from " + sock.getRemoteSocketAddress() + " ended");
                synchronized (sessions) { sessions.remove(this); }
                try { sock.close(); } catch (IOException e) { }
                synchronized (channels) {
                    for (Iterator i = channels.values().iterator(); i.hasNext(); )
                        ((Channel) i.next()).close();
                    channels.clear();
                }
            }
        }

        /** Reads one frame from the client as Latin-1 text, through its ';' */
        private String readFrame() throws IOException {
            if (mode == 0) {
                byte[] hdr = new byte[4];
                in.readFully(hdr);
                byte[] body = new byte[(((hdr[2] & 0xff) << 8) | (hdr[3] & 0xff)) - 4];
                in.readFully(body);
                return new String(body, "ISO-8859-1");
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            do {
                c = in.read();
                if (c < 0) throw new IOException("end of stream");
                if (b.size() > 0 || (c != '\r' && c != '\n'))
                    b.write(c);
            } while (c != ';');
            return b.toString("ISO-8859-1");
        }

        private void message(ByteBuffer bb) throws IOException {
            int code = bb.get() & 0xff;
            if (code == 0x5A) {
                String type = getString(bb);
                int sender = bb.getInt();
                int window = bb.getInt();
                bb.getInt();
                if (type.equals("sotl1-tunnel")) {
                    binary = sender == -1;
                    tunnelOpen = true;
                    log("tunnel open, " + (binary ? "binary" : "Base64") + " data");
                    send(ssh(0x5B).putInt(sender).put(pne.getAddress()).putInt(0).putInt(0));
                } else {
                    String host = getString(bb);
                    if (InetAddress.getByName(host).equals(pne))
                        host = element;
                    int port = bb.getInt();
                    getString(bb);
                    bb.getInt();
                    Channel ch;
                    synchronized (channels) {
                        ch = new Channel(this, sender, nextId++, window, host, port);
                        channels.put(new Integer(ch.id), ch);
                    }
                    daemon(ch);
                }
            } else if (code == 0x5E) {
                int id = bb.getInt();
                byte[] data = new byte[bb.getInt()];
                bb.get(data);
                if (id == ECHO_ID) {
                    send(ssh(0x5E).putInt(id).putInt(data.length).put(data));
                } else {
                    Channel ch = channel(id);
                    if (ch != null) ch.toDestination(data);
                }
            } else if (code == 0x5D) {
                Channel ch = channel(bb.getInt());
                int n = bb.getInt();
                if (ch != null) ch.addCredit(n);
            } else if (code == 0x61) {
                Channel ch = channel(bb.getInt());
                if (ch != null) {
                    remove(ch);
                    ch.close();
                }
            } else {
                throw new IOException("unexpected SSH code " + code);
            }
        }

        Channel channel(int id) {
            synchronized (channels) { return (Channel) channels.get(new Integer(id)); }
        }

        void remove(Channel ch) {
            synchronized (channels) { channels.remove(new Integer(ch.id)); }
        }

        /** Sends one SSH message, written from position 0 to the buffer's position */
        synchronized void send(ByteBuffer bb) throws IOException {
            byte[] payload = new byte[bb.position()];
            bb.flip();
            bb.get(payload);
            if (!binary)
                payload = Base64.getEncoder().encode(payload);
            int trailer = mode == 2 ? 3 : 1;
            int total = (mode == 0 ? 8 : 4) + payload.length + trailer;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (mode == 0) {
                b.write(3);
                b.write(0);
                b.write(total >> 8);
                b.write(total);
            }
            String digits = "000" + total;
            b.write(digits.substring(digits.length() - 4).getBytes());
            b.write(payload);
            b.write((mode == 2 ? ";\r\n" : ";").getBytes());
            out.write(b.toByteArray());
            out.flush();
        }

        synchronized void sendText(String text) throws IOException {
            if (mode == 0) {
                int total = 4 + text.length();
                out.write(new byte[] { 3, 0, (byte) (total >> 8), (byte) total });
            }
            out.write(text.getBytes());
            out.flush();
        }
    }

    /** A direct-tcp channel: client id, gateway id and the socket to its destination */
    private static class Channel implements Runnable {
        Session session;
        int clientId;
        int id;
        int credit;
        String host;
        int port;
        Socket dest;
        boolean closed = false;
        long toDest = 0;
        long fromDest = 0;
        int unadjusted = 0;

        Channel(Session session, int clientId, int id, int credit, String host, int port) {
            this.session = session;
            this.clientId = clientId;
            this.id = id;
            this.credit = credit;
            this.host = host;
            this.port = port;
        }

        public void run() {
            try {
                dest = new Socket();
                dest.connect(new InetSocketAddress(host, port), 10000);
            } catch (IOException e) {
                log("channel " + id + " to " + host + ":" + port + " failed: " + e.getMessage());
                session.remove(this);
                try {
                    ByteBuffer bb = ssh(0x5C).putInt(clientId).putInt(2);
                    putString(bb, e.getMessage());
                    putString(bb, "");
                    session.send(bb);
                } catch (IOException ex) { }
                return;
            }
            log("channel " + id + " opened to " + host + ":" + port);
            try {
                session.send(ssh(0x5B).putInt(clientId).putInt(id).putInt(4096).putInt(0));
                InputStream in = dest.getInputStream();
                byte[] buf = new byte[1024];
                while (true) {
                    int n;
                    synchronized (this) {
                        while (credit <= 0 && !closed)
                            wait();
                        n = Math.min(credit, buf.length);
                    }
                    n = in.read(buf, 0, n);
                    if (n < 0) break;
                    synchronized (this) { credit -= n; }
                    fromDest += n;
                    ByteBuffer bb = ssh(0x5E).putInt(clientId).putInt(n);
                    bb.put(buf, 0, n);
                    session.send(bb);
                }
                if (!closed) {
                    session.remove(this);
                    session.send(ssh(0x61).putInt(clientId));
                }
            } catch (Exception e) {
            }
            close();
        }

        void toDestination(byte[] data) throws IOException {
            toDest += data.length;
            try {
                dest.getOutputStream().write(data);
            } catch (IOException e) {
            }
            unadjusted += data.length;
            if (unadjusted >= 2048) {
                session.send(ssh(0x5D).putInt(clientId).putInt(unadjusted));
                unadjusted = 0;
            }
        }

        synchronized void addCredit(int n) {
            credit += n;
            notifyAll();
        }

        synchronized void close() {
            if (closed) return;
            closed = true;
            notifyAll();
            try { if (dest != null) dest.close(); } catch (IOException e) { }
            log("channel " + id + " to " + host + ":" + port + " closed: " + toDest + " bytes relayed to it, " + fromDest + " from it");
        }
    }
}
