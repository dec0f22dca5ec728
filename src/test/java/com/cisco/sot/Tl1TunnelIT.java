/*
 * Tests the TL1 tunnel end to end and in pieces. At class start, a gateway object, two element
 * servers and a counting byte server are bound, and one shared tunnel is opened. Some tests open
 * sockets with SotSocketFactory, some open tunnels of their own through openTraced to read the
 * trace, some bind gateway sockets on other ports to force failures, and some build SotSocketImpl,
 * CircularBuffer and LimitXpSocketsUtil directly. The reset tests reopen the shared tunnel and
 * wait for it to be OPEN again, and any test that swaps KDebug.root puts the old one back in
 * finally.
 */
package com.cisco.sot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import sellatix.launcher.LaunchFixture;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.management.UnixOperatingSystemMXBean;

import element.ElementServer;
import tl1gw.Tl1Gateway;

/**
 * Through the stand-in gateway on 127.0.0.50, which reports the PNE as 127.0.0.51 and reaches it
 * at 127.0.0.52. There a stand-in element serves the client's jars on port 80 (another serves the
 * gateway's own element on 127.0.0.50), and a server on port 8081 answers a line "n" with n bytes
 * and closes.
 */
public class Tl1TunnelIT {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The gateway's own address; PNE is the address it reports for the far element, and ELEMENT is
     * the one it actually connects to.
     */
    private static final String GNE = "127.0.0.50";
    private static final String PNE = "127.0.0.51";
    private static final String ELEMENT = "127.0.0.52";
    /**
     * The byte server's port; PORT + 1 is expected to have no listener.
     */
    private static final int PORT = 8081;
    private static Tl1Gateway gateway;
    /**
     * Slots 0 and 1 serve element files and slot 2 is the byte server; stop closes all three.
     */
    private static ServerSocket[] servers = new ServerSocket[3];
    /**
     * Opened once in start and shared; the reset tests watch its retries and state.
     */
    private static Tl1Tunnel tunnel;

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    @BeforeClass
    public static void start() throws Exception {
        // A fresh preferences file, set before any tunnel is opened.
        Preferences.setDefault(tmp.newFile("prefs.ini").getPath());
        // The connect limit (not needed on this OS) counts distinct addresses, at most 2
        System.setProperty("ctc.xp.socketlimit.total", "false");
        System.setProperty("ctc.xp.socketlimit.size", "2");
        gateway = new Tl1Gateway(GNE, PNE, ELEMENT, "admin", "secret");
        // Both element servers serve the same files, from the folder under build.dir.
        File docroot = new File(System.getProperty("build.dir"), "element");
        servers[0] = new ServerSocket(80, 50, InetAddress.getByName(GNE));
        daemon(new ElementServer(servers[0], docroot));
        servers[1] = new ServerSocket(80, 50, InetAddress.getByName(ELEMENT));
        daemon(new ElementServer(servers[1], docroot));
        // Bound on ELEMENT, not PNE, so a connect to PNE reaches it only through the gateway's
        // mapping.
        servers[2] = new ServerSocket(PORT, 50, InetAddress.getByName(ELEMENT));
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket s = servers[2].accept();
                        // Reads one line as the byte count; each connection serves one request.
                        int n = Integer.parseInt(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                        OutputStream out = s.getOutputStream();
                        for (int i = 0; i < n; i++)
                            out.write(i);
                        // Closing marks the end of the data, which ends download's read loop.
                        s.close();
                    }
                } catch (IOException e) {
                }
            }
        });
        // Opened last, once every server listens, with LV encoding, the right password and a 5000
        // ms timeout.
        tunnel = Tl1TunnelFactory.instance().openTunnel(addr(Tl1TunnelAddr.TL1_ENCODING_LV, "secret"), 5000);
    }

    @AfterClass
    public static void stop() throws Exception {
        tunnel.close();
        gateway.close();
        // Closing a server socket makes its accept throw, which ends the byte server's loop.
        for (int i = 0; i < servers.length; i++)
            servers[i].close();
    }

    private static Tl1TunnelAddr addr(int encoding, String password) throws IOException {
        // Only encoding and password vary, so addresses built here for the same fields can be
        // compared, as equalAddressesAreOneKey does.
        return new Tl1TunnelAddr(GNE, "pne1", encoding, "gne1", 0, "admin", password);
    }

    /** Asks the server for n bytes, waits lateMs before reading, and checks they all arrived */
    private static void download(Socket s, int n, int lateMs) throws Exception {
        // The request is the count as one line, which is how the byte server reads it.
        s.getOutputStream().write((n + "\n").getBytes());
        // Not reading yet lets the server's bytes pile up in the tunnel before the first read.
        Thread.sleep(lateMs);
        // One byte more than asked for, so a surplus byte is read and fails the count instead of
        // the loop stopping on a full buffer.
        byte[] got = new byte[n + 1];
        InputStream in = s.getInputStream();
        int total = 0;
        int r;
        // Ends when read returns -1 after the server closes.
        while ((r = in.read(got, total, got.length - total)) > 0) {
            total += r;
            // A slow reader: 500 gives 25 ms between reads, and 0 gives none.
            Thread.sleep(lateMs / 20);
        }
        s.close();
        assertEquals(n, total);
        for (int i = 0; i < n; i++)
            assertEquals((byte) i, got[i]);
    }

    /** Opens a tunnel of its own, returning what it traced */
    private static String openTraced(Tl1TunnelAddr a, int timeout) throws IOException {
        // Each non-null notice is followed by '|', so tests look for |text| to match one whole
        // notice.
        final StringBuffer traced = new StringBuffer();
        // A tunnel of its own on the factory's selector, which leaves the shared tunnel untouched.
        Tl1Tunnel t = new Tl1Tunnel();
        t.addObserver(new Observer() {
            public void update(Observable o, Object msg) {
                if (msg != null) traced.append(msg).append('|');
            }
        });
        try {
            t.openTunnel(a, timeout, Tl1TunnelFactory.instance().selector);
            t.close();
        } catch (IOException e) {
            // A failure message goes last, so tests can check how the trace ends.
            traced.append(e.getMessage());
        }
        return traced.toString();
    }

    /** The live tunnel reopener threads */
    private static int reopeners() {
        int n = 0;
        // Counted across all live threads by the name prefix that reopener threads carry.
        for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext(); ) {
            if (((Thread) i.next()).getName().startsWith("SoTL1 Tunnel ReOpener"))
                n++;
        }
        return n;
    }

    /** Acquires the connect resource on a thread of its own, into holders[i] */
    private static Thread acquirer(final InetSocketAddress a, final LimitXpSocketsUtil.IntHolder[] holders, final int i) {
        Thread t = new Thread() {
            public void run() {
                try {
                    // A failed acquire leaves holders[i] null.
                    holders[i] = LimitXpSocketsUtil.acquireConnectResource(a, 5000);
                } catch (IOException e) {
                }
            }
        };
        t.start();
        return t;
    }

    /** A jar holding the driver, for -javaagent */
    private static File driverJar() throws Exception {
        File jar = new File(tmp.getRoot(), "driver.jar");
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Premain-Class lets the jar serve as a -javaagent, with Tl1StartDriver.premain as its
        // entry point.
        m.getMainAttributes().putValue("Premain-Class", Tl1StartDriver.class.getName());
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), m);
        // The folder that holds the compiled driver, found through its class file.
        File[] classes = new File(Tl1StartDriver.class.getResource("Tl1StartDriver.class").toURI()).getParentFile().listFiles();
        for (int i = 0; i < classes.length; i++) {
            // The prefix also takes the driver's anonymous inner classes, which premain needs.
            if (!classes[i].getName().startsWith("Tl1StartDriver")) continue;
            // Entries go under the driver's package path, so the agent's loader finds them.
            out.putNextEntry(new JarEntry("com/cisco/sot/" + classes[i].getName()));
            FileInputStream in = new FileInputStream(classes[i]);
            in.transferTo(out);
            in.close();
        }
        out.close();
        return jar;
    }

    @Test
    public void launcherStartsTheClientThroughATunnelInEachEncoding() throws Exception {
        String driver = driverJar().getPath();
        String[] encodings = { "LV+Base64", "LV+Binary", "RAW", "Telnet" };
        for (int i = 0; i < encodings.length; i++) {
            // A fresh home, temp folder and preferences file for each encoding, so no run sees
            // another's downloads.
            File home = tmp.newFolder();
            File prefs = new File(home, "prefs.ini");
            // Turns on the TL1 tunnel and hides the download UI, leaving the tunnel dialog for the
            // agent to answer.
            LaunchFixture.write(prefs, "ctc.sotl1=true\nctc.download.showui=false\n");
            // The agent's argument gives host, PNE TID, encoding, GNE TID, user and password in
            // the order fill reads them; the last argument is the host to connect to.
            ProcessBuilder pb = new ProcessBuilder(new String[] {
                System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + driver + "=" + GNE + ",pne1," + encodings[i] + ",gne1,admin,secret",
                "-Dctc.ini.file=" + prefs, "-Duser.home=" + home, "-Djava.io.tmpdir=" + home,
                "-Dctc.console.available=true", "-jar", System.getProperty("launcher.jar"), GNE });
            // Merges stderr into stdout, so one reader sees all the output.
            pb.redirectErrorStream(true);
            final Process p = pb.start();
            // A watchdog kills the child after 60 s, which closes its output and lets the read
            // loop end on null.
            daemon(new Runnable() {
                public void run() {
                    try { Thread.sleep(60000); } catch (InterruptedException e) { }
                    p.destroy();
                }
            });
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            // Collects output until the client's start line; a null line means the child ended
            // without printing it.
            while ((line = out.readLine()) != null && line.indexOf("NET client ran") < 0)
                sb.append(line).append('\n');
            // Once the line is seen the child is stopped, and it is not waited for.
            p.destroy();
            // The failure message carries the encoding and all output read so far.
            assertTrue(encodings[i] + ":\n" + sb, line != null);
        }
    }

    @Test
    public void lateReaderGetsTheWholeDownload() throws Exception {
        // 100000 bytes, with reading starting 500 ms late and pausing 25 ms between reads.
        download(new SotSocketFactory().createSocket(PNE, PORT), 100000, 500);
    }

    @Test
    public void channelToAClosedPortFailsWithTheGatewaysReason() throws Exception {
        try {
            // Nothing listens on PORT + 1, so the gateway refuses and its reason becomes the
            // exception text.
            new SotSocketFactory().createSocket(PNE, PORT + 1);
            fail();
        } catch (IOException e) {
            assertEquals("Connect failed:Connection refused", e.getMessage());
        }
    }

    @Test
    public void blankPasswordIsDeniedAndTheConnectionClosed() throws Exception {
        // The selector's key count before the attempt; a denied open must leave no key behind.
        int keys = Tl1TunnelFactory.instance().selector.keys().size();
        try {
            // A blank password, which the gateway refuses.
            Tl1TunnelFactory.instance().openTunnel(addr(Tl1TunnelAddr.TL1_ENCODING_LV, " "), 5000);
            fail();
        } catch (IOException e) {
            assertEquals("The TL1 connection was rejected by the GNE.", e.getMessage());
        }
        // Waits up to 5 s, 50 × 100 ms, for the key count to fall back.
        for (int i = 0; i < 50 && Tl1TunnelFactory.instance().selector.keys().size() > keys; i++)
            Thread.sleep(100);
        assertEquals(keys, Tl1TunnelFactory.instance().selector.keys().size());
    }

    @Test
    public void resetTunnelReopensAndCarriesAgain() throws Exception {
        // The retry count before the reset shows when the reopen has happened.
        int retries = tunnel.getRetries();
        gateway.reset();
        // Up to 10 s for a new retry and the OPEN state; the retry check stops an OPEN state left
        // over from before the reset from ending the wait early.
        for (int i = 0; i < 100 && (tunnel.getRetries() == retries || tunnel.getState() != Tl1Tunnel.OPEN); i++)
            Thread.sleep(100);
        assertEquals(Tl1Tunnel.OPEN, tunnel.getState());
        // A download shows the reopened tunnel carries data.
        download(new SotSocketFactory().createSocket(PNE, PORT), 5000, 0);
    }

    @Test
    public void reopenRetriesWhenTheActUserGoesUnanswered() throws Exception {
        int retries = tunnel.getRetries();
        // One ACT-USER goes unanswered, so exactly two retries are expected before the tunnel is
        // OPEN.
        gateway.leaveActUserUnanswered(1);
        gateway.reset();
        // Up to 15 s, 150 × 100 ms.
        for (int i = 0; i < 150 && (tunnel.getRetries() < retries + 2 || tunnel.getState() != Tl1Tunnel.OPEN); i++)
            Thread.sleep(100);
        assertEquals(retries + 2, tunnel.getRetries());
        assertEquals(Tl1Tunnel.OPEN, tunnel.getState());
        download(new SotSocketFactory().createSocket(PNE, PORT), 5000, 0);
    }

    /** Shows the dialog on a thread of its own, which puts the tunnel it returns in opened[0]; returns once it is showing. */
    private static Thread show(final Tl1TunnelDialog dialog, final Tl1Tunnel[] opened) throws InterruptedException {
        Thread shower = new Thread() {
            public void run() {
                // Runs off the test thread, so the test can press the dialog's buttons while this
                // call waits for an answer.
                opened[0] = dialog.getTl1Tunnel();
            }
        };
        shower.start();
        // Polls every 50 ms until the dialog is up.
        while (!dialog.isShowing())
            Thread.sleep(50);
        return shower;
    }

    @Test
    public void dialogReturnsTheOpenedTunnelOrNullOnCancel() throws Exception {
        final Tl1TunnelDialog dialog = new Tl1TunnelDialog();
        Tl1Tunnel[] opened = new Tl1Tunnel[1];
        Thread shower = show(dialog, opened);
        // Filled and pressed on the event thread; invokeAndWait returns once the click has been
        // handled.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Tl1StartDriver.fill(dialog, new String[] { GNE, "pne1", "RAW", "gne1", "admin", "secret" });
                dialog.okButton.doClick();
            }
        });
        // Waits at most 10 s for getTl1Tunnel to return.
        shower.join(10000);
        // The opened tunnel reports the PNE address the gateway gives, and RAW encoding.
        assertEquals(InetAddress.getByName(PNE), opened[0].getPneIp());
        assertTrue(opened[0].getAddress().isRaw());
        // Closed so that it does not stay open beside the shared tunnel.
        opened[0].close();

        final Tl1TunnelDialog cancelled = new Tl1TunnelDialog();
        shower = show(cancelled, opened);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Cancel must leave null in opened[0], overwriting the first result.
                cancelled.cancelButton.doClick();
            }
        });
        shower.join(10000);
        assertNull(opened[0]);
    }

    @Test
    public void plainReplyOnAnLvConnectionArrivesWhole() throws Exception {
        String traced = openTraced(addr(Tl1TunnelAddr.TL1_ENCODING_LV, "secret"), 5000);
        // The whole plain reply sits between two separators, so one notice carried it intact.
        assertTrue(traced, traced.indexOf("|\r\n\n   GNE1 70-01-01 00:00:00\r\nM  1 COMPLD\r\n;|") >= 0);
    }

    @Test
    public void plainReplyLongerThanTheBufferFailsTheOpenWithItsReason() throws Exception {
        // A gateway socket of its own on port 3096 with a backlog of 1, separate from the gateway
        // object made in start.
        final ServerSocket gne = new ServerSocket(3096, 1, InetAddress.getByName(GNE));
        daemon(new Runnable() {
            public void run() {
                try {
                    Socket s = gne.accept();
                    InputStream in = s.getInputStream();
                    // Skips the command up to its closing ';'.
                    while (in.read() != ';')
                        ;
                    StringBuffer reply = new StringBuffer("\r\n\n   GNE1 70-01-01 00:00:00\r\nM  1 COMPLD\r\n");
                    // Padded past 2100 characters, above the 2000-byte limit that the expected
                    // message names.
                    while (reply.length() < 2100)
                        reply.append("   \"NOTICE: authorized users only\"\r\n");
                    s.getOutputStream().write((reply + ";").getBytes());
                    // Reads until the client closes, so the failure comes from the length, not
                    // from a dropped connection.
                    while (in.read() >= 0)
                        ;
                    s.close();
                } catch (IOException e) {
                }
            }
        });
        try {
            // RAW encoding, on the port of the socket above.
            Tl1TunnelFactory.instance().openTunnel(new Tl1TunnelAddr(GNE, "pne1", Tl1TunnelAddr.TL1_ENCODING_RAW, "gne1", 3096, "admin", "secret"), 5000);
            fail();
        } catch (IOException e) {
            assertEquals("Plain TL1 message longer than 2000 bytes", e.getMessage());
        } finally {
            gne.close();
        }
    }

    @Test
    public void gatewayThatDoesNotAnswerTheConnectIsNotTakenAsConnected() throws Exception {
        // With a backlog of 1, a few connects fill the queue and later ones hang.
        ServerSocket gne = new ServerSocket(3097, 1, InetAddress.getByName(GNE));
        Socket[] fill = new Socket[4];
        try {
            // fill the gateway's backlog, so that a further connect stays pending
            for (int i = 0; i < fill.length; i++) {
                fill[i] = new Socket();
                try {
                    // A connect that times out after 500 ms shows the backlog is full, so filling
                    // stops.
                    fill[i].connect(gne.getLocalSocketAddress(), 500);
                } catch (SocketTimeoutException e) {
                    break;
                }
            }
            // A 1000 ms timeout, against a connect that stays pending.
            String traced = openTraced(new Tl1TunnelAddr(GNE, "pne1", Tl1TunnelAddr.TL1_ENCODING_LV, "gne1", 3097, "admin", "secret"), 1000);
            // The open must fail with the timeout message and must never trace Connected first.
            assertTrue(traced, traced.endsWith("The connection timed out."));
            assertTrue(traced, traced.indexOf("|Connected|") < 0);
        } finally {
            for (int i = 0; i < fill.length; i++)
                if (fill[i] != null) fill[i].close();
            gne.close();
        }
    }

    @Test
    public void failedConnectsToTheGatewayLeaveNothingOpen() throws Exception {
        // Open descriptor counts need the Unix bean; on other platforms this cast fails.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // No socket is bound on port 3098 here, so every open is expected to fail.
        Tl1TunnelAddr closed = new Tl1TunnelAddr(GNE, "pne1", Tl1TunnelAddr.TL1_ENCODING_LV, "gne1", 3098, "admin", "secret");
        long open = 0;
        for (int i = 0; i < 6; i++) {
            try {
                Tl1TunnelFactory.instance().openTunnel(closed, 5000);
                fail();
            } catch (IOException e) {
            }
            if (i == 0) // the first also loads what the others use
                open = os.getOpenFileDescriptorCount();
        }
        // Five further failures must leave the count where the first one left it.
        assertEquals(open, os.getOpenFileDescriptorCount());
    }

    @Test
    public void failedReopenLeavesOneReopener() throws Exception {
        // KDebug.root is global and is swapped for a quiet one; finally puts the old one back.
        KDebug root = KDebug.root;
        KDebug.root = new KDebug("log") { // takes its time over a reopener's stack trace, as a log file may
            public void display(String s) {
            }
            public void display(String s, String s1) {
            }
            public void rootPrintStackTrace(Throwable t) {
                if (Thread.currentThread().getName().startsWith("SoTL1 Tunnel ReOpener")) {
                    // Delays only reopener threads, by 500 ms each time one reports a stack trace.
                    try { Thread.sleep(500); } catch (InterruptedException e) { }
                }
            }
        };
        try {
            int retries = tunnel.getRetries();
            // As in reopenRetriesWhenTheActUserGoesUnanswered, the reopen needs a retry.
            gateway.leaveActUserUnanswered(1);
            gateway.reset();
            for (int i = 0; i < 150 && (tunnel.getRetries() < retries + 2 || tunnel.getState() != Tl1Tunnel.OPEN); i++)
                Thread.sleep(100);
            assertEquals(Tl1Tunnel.OPEN, tunnel.getState());
            // Reopener threads get 2 s, 20 × 100 ms, to end once the tunnel is OPEN.
            for (int i = 0; i < 20 && reopeners() > 0; i++)
                Thread.sleep(100);
            assertEquals(0, reopeners());
        } finally {
            KDebug.root = root;
        }
    }

    @Test
    public void skippedBytesAreGrantedBackToThePeer() throws Exception {
        final boolean[] woken = new boolean[1];
        SotSocketImpl impl = new SotSocketImpl(new Tl1Tunnel() {
            // Records that it was called, in place of the tunnel's own setWritable.
            protected void setWritable() {
                woken[0] = true;
            }
        }, 1);
        SotInputStream in = (SotInputStream) impl.getInputStream();
        // Fills the whole receive window with zero bytes.
        in.addData(ByteBuffer.wrap(new byte[SotSocketImpl.WINDOW_SIZE]), SotSocketImpl.WINDOW_SIZE);
        // Skipping all of it must report the full window as skipped.
        assertEquals(SotSocketImpl.WINDOW_SIZE, in.skip(SotSocketImpl.WINDOW_SIZE));
        assertTrue(woken[0]);
        // One PDU is gathered to send, granting the freed window back to the peer.
        assertEquals(1, in.collectSendPdus(ByteBuffer.allocate(64)));
    }

    @Test
    public void skipWaitsForAWriteOrReadInProgress() throws Exception {
        // Holds 4 bytes once the write below has run.
        final CircularBuffer cb = new CircularBuffer(8, 0);
        cb.write(ByteBuffer.wrap(new byte[4]), 4);
        final long[] skipped = { -1 };
        Thread skipper = new Thread() {
            public void run() {
                skipped[0] = cb.skip(4);
            }
        };
        synchronized (cb) { // as write and read hold it
            skipper.start();
            // Waits until skip blocks on the monitor; if skip did not synchronize, the thread
            // would finish instead and the -1 check would fail.
            while (skipper.isAlive() && skipper.getState() != Thread.State.BLOCKED)
                Thread.sleep(10);
            // Still -1 while the lock is held shows that skip waited.
            assertEquals(-1, skipped[0]);
        }
        skipper.join();
        // Once the lock is released, skip takes all 4 bytes and leaves none available.
        assertEquals(4, skipped[0]);
        assertEquals(0, cb.available());
    }

    @Test
    public void channelThePeerClosedIsNotClosedAgain() throws Exception {
        // One-element arrays let the anonymous tunnel reach the socket and count its closes.
        final SotSocketImpl[] impl = new SotSocketImpl[1];
        final int[] closes = new int[1];
        impl[0] = new SotSocketImpl(new Tl1Tunnel() {
            // Reports OPEN, so connect goes ahead with no real gateway.
            public TtState getState() {
                return OPEN;
            }
            protected void setWritable() { // the gateway confirms the open at once
                try {
                    impl[0].chnOpenConf(7, SotSocketImpl.WINDOW_SIZE, 0);
                } catch (IOException e) {
                }
            }
            // Counts each close that would be sent to the peer, without sending it.
            public void sendChnClose(int remChnId, boolean writeNow) {
                closes[0]++;
            }
        }, 1);
        impl[0].connect(new InetSocketAddress(PNE, PORT), 1000);
        // Answering the peer's close is the one close that gets counted.
        impl[0].chnClose(); // the peer closes, and is answered
        impl[0].close();
        // The local close after that must not send a second one.
        assertEquals(1, closes[0]);
    }

    @Test
    public void connectsToOneAddressThatWaitedAreCountedOnce() throws Exception {
        // Three addresses against the limit of 2 distinct addresses set in start.
        InetSocketAddress a = new InetSocketAddress("127.0.0.61", 80);
        InetSocketAddress b = new InetSocketAddress("127.0.0.62", 80);
        InetSocketAddress c = new InetSocketAddress("127.0.0.63", 80);
        LimitXpSocketsUtil.IntHolder ha = LimitXpSocketsUtil.acquireConnectResource(a, 5000);
        // a and c take both slots.
        LimitXpSocketsUtil.IntHolder hc = LimitXpSocketsUtil.acquireConnectResource(c, 5000);
        LimitXpSocketsUtil.IntHolder[] hb = new LimitXpSocketsUtil.IntHolder[2];
        Thread b0 = acquirer(b, hb, 0);
        Thread b1 = acquirer(b, hb, 1);
        // Both b acquirers must be waiting before any slot is freed.
        while (b0.getState() != Thread.State.WAITING || b1.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        LimitXpSocketsUtil.releaseConnectResource(ha, a, 5000); // one of them goes on
        // Waits until one b acquirer has finished.
        while (b0.isAlive() && b1.isAlive())
            Thread.sleep(10);
        LimitXpSocketsUtil.releaseConnectResource(hc, c, 5000); // and then the other
        b0.join();
        b1.join();
        assertEquals(2, hb[0].value);
        // Both b holders are released, so the limit is free for later tests.
        LimitXpSocketsUtil.releaseConnectResource(hb[0], b, 5000);
        LimitXpSocketsUtil.releaseConnectResource(hb[1], b, 5000);
    }

    @Test
    public void equalAddressesAreOneKey() throws Exception {
        HashSet set = new HashSet();
        // The same fields as the first address, apart from the encoding.
        set.add(addr(Tl1TunnelAddr.TL1_ENCODING_LV, "secret"));
        set.add(addr(Tl1TunnelAddr.TL1_ENCODING_RAW, "secret"));
        // One entry means equals and hashCode ignore the encoding.
        assertEquals(1, set.size());
    }

    @Test
    public void dumpOfARangeKeepsTheBuffersPosition() throws Exception {
        KDebug root = KDebug.root;
        // A silent KDebug keeps the dump from printing; finally restores the old one.
        KDebug.root = new KDebug("dump") {
            public void display(String s) {
            }
            public void display(String s, String s1) {
            }
        };
        try {
            ByteBuffer bb = ByteBuffer.allocate(64);
            // The position of 40 and the limit of 64 must both survive the dump.
            bb.position(40);
            NioBufferHelper.dump(bb, KDebug.root, 0, 16, 64);
            assertEquals(40, bb.position());
            assertEquals(64, bb.limit());
        } finally {
            KDebug.root = root;
        }
    }
}
