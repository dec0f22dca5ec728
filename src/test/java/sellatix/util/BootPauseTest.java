/*
 * Starts the launcher's bootstrap classes in a separate JVM paused for debugging, and talks to
 * their telnet console over loopback. The first test reads the child's console until it reports
 * the pause, then resumes it through telnet. The second connects to the debug bootstrap with the
 * password given as a system property and waits for its banner. The @After hook kills whichever
 * child is left.
 */
package sellatix.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start (Bootstrap) paused for debugging, with the console up, resumed from a telnet session. */
public class BootPauseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Held in a field so stop() can kill the child even when a test fails or times out.
     */
    private Process boot;

    @After
    public void stop() {
        if (boot != null)
            boot.destroyForcibly();
    }

    @Test(timeout = 30000)
    public void pausedStartResumesFromTelnet() throws Exception {
        // Binding port 0 gets a free port from the system; it is closed at once so the child can
        // listen on it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        ProcessBuilder pb = new ProcessBuilder(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + tmp.getRoot(), "-Dctc.console.available=true", "-Dctc.boot.console.debug=true",
            "-Dctc.telnet.port=" + port, "-Dctc.use.current.classpath=true",
            "-cp", System.getProperty("java.class.path"), "sellatix.launcher.Bootstrap"});
        pb.redirectErrorStream(true);
        boot = pb.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(boot.getInputStream()));
        String line;
        // Skips console lines until the pause message; a null line means the child's output ended,
        // which the assertion below reports.
        while ((line = console.readLine()) != null && line.indexOf("Bootstrap paused") < 0)
            ;
        assertNotNull("no pause", line);

        Socket s = new Socket("127.0.0.1", port);
        s.getOutputStream().write("TELNET_PASSWORD\r\nBootstrap resume\r\n".getBytes());
        InputStream in = s.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reads byte by byte and searches the whole buffer after each one, so the text is found
        // wherever it falls; end of stream fails the test with what was read so far.
        while (buf.toString().indexOf("Bootstrap resumed") < 0) {
            int c = in.read();
            if (c < 0)
                throw new AssertionError("session ended: " + buf);
            buf.write(c);
        }
        s.close();
    }

    /** CTMBootstrap paused for debugging (its debug window needs a display): its telnet takes the ctc.telnet.password setting. */
    @Test(timeout = 30000)
    public void ctmBootstrapTelnetTakesThePasswordSetting() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // Output is discarded because the test reads only the telnet session, and an unread pipe
        // could fill and stall the child.
        boot = new ProcessBuilder(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + tmp.getRoot(), "-Dctc.boot.debug=true", "-Dctc.telnet.port=" + port,
            "-Dctc.telnet.password=my-own", "-cp", System.getProperty("java.class.path"),
            "sellatix.launcher.CTMBootstrap"}).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Socket s = null;
        while (s == null) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                Thread.sleep(100);
            }
        }
        s.getOutputStream().write("my-own\r\n".getBytes());
        BufferedReader session = new BufferedReader(new InputStreamReader(s.getInputStream()));
        String line;
        while ((line = session.readLine()) != null && line.indexOf("CTC Debug front-end") < 0)
            ;
        s.close();
        assertTrue("password refused", line != null);
    }
}
