/*
 * Stands in for the element's web server: http on <address>:80 and, for
 * secure nodes, https on <address>:443 with the key store named by javax.net.ssl.keyStore.
 *
 *   java -Djavax.net.ssl.keyStore=target/element.p12 -Djavax.net.ssl.keyStorePassword=changeit \
 *        -cp target/stubs element.ElementServer <address> <docroot>
 *
 * GET and HEAD answer with the docroot file at the path (a directory with its file "index"),
 * Content-Length then close; a missing file is 404, a file whose text begins "ERROR -" is sent as
 * a 500. Where the docroot holds a file "users" (lines user:password), a request whose Basic
 * credentials are not one of its lines is refused with 401.
 * POST is the upload: the first status is 200, then the body that follows the second header block
 * is stored under <docroot>/received<path>. It then counts one step per 1024 bytes received and
 * reports them as chunked lines, or as 100 statuses when the docroot file at the path begins
 * "plain"; the final status is "OK - <n> bytes received", or the "ERROR -..." text that file holds.
 * It writes a line per request on stdout: its port, method, path and header fields.
 */
package element;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

public class ElementServer implements Runnable {
    private ServerSocket _server;
    private File _root;

    public ElementServer(ServerSocket server, File root) {
        _server = server;
        _root = root;
    }

    public static void main(String[] args) throws IOException {
        InetAddress addr = InetAddress.getByName(args[0]);
        File root = new File(args[1]);
        new Thread(new ElementServer(new ServerSocket(80, 50, addr), root)).start();
        new Thread(new ElementServer(SSLServerSocketFactory.getDefault().createServerSocket(443, 50, addr), root)).start();
        System.out.println("element " + args[0] + " serving " + root);
    }

    public void run() {
        try {
            while (true) {
                final Socket s = _server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }).start();
            }
        } catch (IOException e) {
            System.out.println("stopped: " + e);
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Map head = new HashMap();
            String[] req = readHead(in, head);
            String path = req[1];
            File f = new File(_root, path);
            System.out.println(s.getLocalPort() + " " + req[0] + " " + path + " " + head);
            if (!authorized((String) head.get("authorization"))) {
                reply(out, 401, "not authorized".getBytes(), true);
            } else if (req[0].equals("POST")) {
                upload(in, out, path, f.isFile() ? new String(read(f)) : "");
            } else {
                if (f.isDirectory())
                    f = new File(f, "index");
                byte[] body = f.isFile() ? read(f) : "not found".getBytes();
                int code = !f.isFile() ? 404 : new String(body).startsWith("ERROR -") ? 500 : 200;
                reply(out, code, body, !req[0].equals("HEAD"));
            }
        } catch (IOException e) {
            System.out.println("failed: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private boolean authorized(String auth) throws IOException {
        File users = new File(_root, "users");
        if (auth == null || !users.isFile())
            return true;
        String user = new String(Base64.getDecoder().decode(auth.substring(auth.indexOf(' ') + 1)));
        return ("\n" + new String(read(users)) + "\n").indexOf("\n" + user + "\n") >= 0;
    }

    private void upload(InputStream in, OutputStream out, String path, String verdict) throws IOException {
        reply(out, 200, new byte[0], true);
        Map second = new HashMap();
        readHead(in, second);
        File f = new File(_root, "received" + path);
        f.getParentFile().mkdirs();
        FileOutputStream body = new FileOutputStream(f);
        long n = Long.parseLong((String) second.get("content-length"));
        byte[] buf = new byte[1024];
        for (long left = n; left > 0; ) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (r < 0)
                break;
            body.write(buf, 0, r);
            left -= r;
        }
        body.close();
        long steps = (n + 1023) / 1024;
        int e = verdict.indexOf("ERROR -");
        String last = e >= 0 ? verdict.substring(e) : "OK - " + n + " bytes received";
        System.out.println("received " + n + " bytes into " + f + ", " + steps + " steps, " + last);
        if (verdict.startsWith("plain")) {
            reply(out, 100, Long.toString(steps).getBytes(), true);
            for (long i = 1; i <= steps; i++)
                reply(out, 100, Long.toString(i).getBytes(), true);
            reply(out, e >= 0 ? 500 : 200, last.getBytes(), true);
        } else {
            out.write("HTTP/1.0 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes());
            chunk(out, steps + " steps\n");
            for (long i = 1; i <= steps; i++)
                chunk(out, "step " + i + "\n");
            chunk(out, last + "\n");
            chunk(out, "");
        }
    }

    // the request line split at its spaces; the fields go into head with lower-case names
    private static String[] readHead(InputStream in, Map head) throws IOException {
        String[] req = readLine(in).split(" ");
        String line;
        while ((line = readLine(in)).length() > 0) {
            int c = line.indexOf(':');
            head.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
        }
        return req;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0)
                throw new IOException("connection closed");
            if (b != '\r')
                line.write(b);
        }
        return line.toString();
    }

    private static void reply(OutputStream out, int code, byte[] body, boolean withBody) throws IOException {
        out.write(("HTTP/1.0 " + code + " " + (code < 300 ? "OK" : "Error") + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
        if (withBody)
            out.write(body);
        out.flush();
    }

    private static void chunk(OutputStream out, String text) throws IOException {
        out.write((Integer.toHexString(text.length()) + "\r\n" + text + "\r\n").getBytes());
        out.flush();
    }

    private static byte[] read(File f) throws IOException {
        byte[] b = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        int off = 0;
        while (off < b.length)
            off += in.read(b, off, b.length - off);
        in.close();
        return b;
    }
}
