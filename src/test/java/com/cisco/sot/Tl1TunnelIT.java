package com.cisco.sot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import sellatix.util.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

    private static final String GNE = "127.0.0.50";
    private static final String PNE = "127.0.0.51";
    private static final String ELEMENT = "127.0.0.52";
    private static final int PORT = 8081;
    private static Tl1Gateway gateway;
    private static ServerSocket[] servers = new ServerSocket[3];
    private static Tl1Tunnel tunnel;

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    @BeforeClass
    public static void start() throws Exception {
        Preferences.setDefault(tmp.newFile("prefs.ini").getPath());
        gateway = new Tl1Gateway(GNE, PNE, ELEMENT, "admin", "secret");
        File docroot = new File(System.getProperty("build.dir"), "element");
        servers[0] = new ServerSocket(80, 50, InetAddress.getByName(GNE));
        daemon(new ElementServer(servers[0], docroot));
        servers[1] = new ServerSocket(80, 50, InetAddress.getByName(ELEMENT));
        daemon(new ElementServer(servers[1], docroot));
        servers[2] = new ServerSocket(PORT, 50, InetAddress.getByName(ELEMENT));
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket s = servers[2].accept();
                        int n = Integer.parseInt(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                        OutputStream out = s.getOutputStream();
                        for (int i = 0; i < n; i++)
                            out.write(i);
                        s.close();
                    }
                } catch (IOException e) {
                }
            }
        });
        tunnel = Tl1TunnelFactory.instance().openTunnel(addr(Tl1TunnelAddr.TL1_ENCODING_LV, "secret"), 5000);
    }

    @AfterClass
    public static void stop() throws Exception {
        tunnel.close();
        gateway.close();
        for (int i = 0; i < servers.length; i++)
            servers[i].close();
    }

    private static Tl1TunnelAddr addr(int encoding, String password) throws IOException {
        return new Tl1TunnelAddr(GNE, "pne1", encoding, "gne1", 0, "admin", password);
    }

    /** Asks the server for n bytes, waits lateMs before reading, and checks they all arrived */
    private static void download(Socket s, int n, int lateMs) throws Exception {
        s.getOutputStream().write((n + "\n").getBytes());
        Thread.sleep(lateMs);
        byte[] got = new byte[n + 1];
        InputStream in = s.getInputStream();
        int total = 0;
        int r;
        while ((r = in.read(got, total, got.length - total)) > 0) {
            total += r;
            Thread.sleep(lateMs / 20);
        }
        s.close();
        assertEquals(n, total);
        for (int i = 0; i < n; i++)
            assertEquals((byte) i, got[i]);
    }

    /** A jar holding the driver, for -javaagent */
    private static File driverJar() throws Exception {
        File jar = new File(tmp.getRoot(), "driver.jar");
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().putValue("Premain-Class", Tl1StartDriver.class.getName());
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), m);
        File[] classes = new File(Tl1StartDriver.class.getResource("Tl1StartDriver.class").toURI()).getParentFile().listFiles();
        for (int i = 0; i < classes.length; i++) {
            if (!classes[i].getName().startsWith("Tl1StartDriver")) continue;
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
            File home = tmp.newFolder();
            File prefs = new File(home, "prefs.ini");
            FileWriter w = new FileWriter(prefs);
            w.write("ctc.sotl1=true\nctc.download.showui=false\n");
            w.close();
            ProcessBuilder pb = new ProcessBuilder(new String[] {
                System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + driver + "=" + GNE + ",pne1," + encodings[i] + ",gne1,admin,secret",
                "-Dctc.ini.file=" + prefs, "-Duser.home=" + home, "-Djava.io.tmpdir=" + home,
                "-Dctc.console.available=true", "-jar", System.getProperty("launcher.jar"), GNE });
            pb.redirectErrorStream(true);
            final Process p = pb.start();
            daemon(new Runnable() {
                public void run() {
                    try { Thread.sleep(60000); } catch (InterruptedException e) { }
                    p.destroy();
                }
            });
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = out.readLine()) != null && line.indexOf("NET client ran") < 0)
                sb.append(line).append('\n');
            p.destroy();
            assertTrue(encodings[i] + ":\n" + sb, line != null);
        }
    }

    @Test
    public void lateReaderGetsTheWholeDownload() throws Exception {
        download(new SotSocketFactory().createSocket(PNE, PORT), 100000, 500);
    }

    @Test
    public void channelToAClosedPortFailsWithTheGatewaysReason() throws Exception {
        try {
            new SotSocketFactory().createSocket(PNE, PORT + 1);
            fail();
        } catch (IOException e) {
            assertEquals("Connect failed:Connection refused", e.getMessage());
        }
    }

    @Test
    public void blankPasswordIsDeniedAndTheConnectionClosed() throws Exception {
        int keys = Tl1TunnelFactory.instance().selector.keys().size();
        try {
            Tl1TunnelFactory.instance().openTunnel(addr(Tl1TunnelAddr.TL1_ENCODING_LV, " "), 5000);
            fail();
        } catch (IOException e) {
            assertEquals("The TL1 connection was rejected by the GNE.", e.getMessage());
        }
        for (int i = 0; i < 50 && Tl1TunnelFactory.instance().selector.keys().size() > keys; i++)
            Thread.sleep(100);
        assertEquals(keys, Tl1TunnelFactory.instance().selector.keys().size());
    }

    @Test
    public void resetTunnelReopensAndCarriesAgain() throws Exception {
        int retries = tunnel.getRetries();
        gateway.reset();
        for (int i = 0; i < 100 && (tunnel.getRetries() == retries || tunnel.getState() != Tl1Tunnel.OPEN); i++)
            Thread.sleep(100);
        assertEquals(Tl1Tunnel.OPEN, tunnel.getState());
        download(new SotSocketFactory().createSocket(PNE, PORT), 5000, 0);
    }

    @Test
    public void reopenRetriesWhenTheActUserGoesUnanswered() throws Exception {
        int retries = tunnel.getRetries();
        gateway.leaveActUserUnanswered(1);
        gateway.reset();
        for (int i = 0; i < 150 && (tunnel.getRetries() < retries + 2 || tunnel.getState() != Tl1Tunnel.OPEN); i++)
            Thread.sleep(100);
        assertEquals(retries + 2, tunnel.getRetries());
        assertEquals(Tl1Tunnel.OPEN, tunnel.getState());
        download(new SotSocketFactory().createSocket(PNE, PORT), 5000, 0);
    }

    @Test
    public void dialogReturnsTheOpenedTunnelOrNullOnCancel() throws Exception {
        final Tl1TunnelDialog dialog = new Tl1TunnelDialog();
        final Tl1Tunnel[] opened = new Tl1Tunnel[1];
        Thread shower = new Thread() {
            public void run() {
                opened[0] = dialog.getTl1Tunnel();
            }
        };
        shower.start();
        while (!dialog.isShowing())
            Thread.sleep(50);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Tl1StartDriver.fill(dialog, new String[] { GNE, "pne1", "RAW", "gne1", "admin", "secret" });
                dialog.okButton.doClick();
            }
        });
        shower.join(10000);
        assertEquals(InetAddress.getByName(PNE), opened[0].getPneIp());
        assertTrue(opened[0].getAddress().isRaw());
        opened[0].close();

        final Tl1TunnelDialog cancelled = new Tl1TunnelDialog();
        shower = new Thread() {
            public void run() {
                opened[0] = cancelled.getTl1Tunnel();
            }
        };
        shower.start();
        while (!cancelled.isShowing())
            Thread.sleep(50);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                cancelled.cancelButton.doClick();
            }
        });
        shower.join(10000);
        assertNull(opened[0]);
    }
}
