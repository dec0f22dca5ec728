/*
 * Starts the debug telnet daemon, once through the "telnetd" command and once by constructing it
 * directly, and talks to it over raw client sockets. A ServerSocket keeps one port busy, so the
 * command's daemon must announce a higher port. A wrong password must end the session before the
 * banner. The directly built daemon must serve two sessions in a row.
 */
package sellatix.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class DebugTelnetdTest {
    /** Runs "telnetd secret <port>" and returns the port the daemon announces. */
    private static int telnetd(int port) {
        DebugManager dbm = DebugManager.instance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true);
        dbm.addPrintStream(ps, false);
        dbm.exec("telnetd secret " + port);
        dbm.removePrintStream(ps);
        String s = out.toString();
        // lastIndexOf takes the latest announcement in the captured text, and 8 is the length of
        // "port is ".
        int i = s.lastIndexOf("port is ") + 8;
        // The number ends at the newline; trim drops surrounding spaces or a carriage return.
        return Integer.parseInt(s.substring(i, s.indexOf('\n', i)).trim());
    }

    private static String session(int port, String input) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        // A session that never closes makes read throw after 10 seconds instead of hanging the
        // test.
        s.setSoTimeout(10000);
        s.getOutputStream().write(input.getBytes());
        InputStream in = s.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        // Reading stops only when the server closes the connection and read returns -1.
        for (int n; (n = in.read(b)) > 0;)
            buf.write(b, 0, n);
        s.close();
        return buf.toString();
    }

    @Test
    public void passwordGuardsTheSessionAndABusyPortMovesOn() throws Exception {
        ServerSocket busy = new ServerSocket(0);
        try {
            int port = telnetd(busy.getLocalPort());
            // The busy port was skipped and a later one taken.
            assertTrue(port > busy.getLocalPort());
            // All input goes out in one write; a wrong first line must close the session.
            String refused = session(port, "wrong\r\n");
            assertTrue(refused, refused.indexOf("Incorrect password") >= 0 && refused.indexOf("CTC debugger") < 0);

            // the start's daemon (ctc.telnet.port) serves one session after another
            DebugTelnetd daemon = new DebugTelnetd(null, busy.getLocalPort(), "secret", false);
            daemon.start();
            // Password, command and quit are sent together; the reply must show the echo state,
            // the memory line and the farewell.
            String s = session(daemon.getDebugPort(), "secret\r\nSys mem\r\nquit\r\n");
            assertTrue(s, s.indexOf("Echo=true") >= 0 && s.indexOf("Used= ") >= 0 && s.indexOf("Goodbye") >= 0);
            // A second connection to the same daemon must get a session as well.
            s = session(daemon.getDebugPort(), "secret\r\nquit\r\n");
            assertTrue(s, s.indexOf("Echo=true") >= 0);
        } finally {
            busy.close();
        }
    }
}
