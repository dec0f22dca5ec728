package sellatix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellatix.util.DebugManager;
import sellatix.util.Preferences;

/**
 * The element's services through stand-in elements (stubs/element): 127.0.0.40 serves every file,
 * 127.0.0.41 only its software version and error replies.
 */
public class CtcHttpRetrieverIT {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String E = "127.0.0.40";
    private static final String F = "127.0.0.41";
    /**
     * 3000 bytes filled in start, served plain as NET.jar and gzipped as NET.jgz.
     */
    private static final byte[] JAR = new byte[3000];
    private static File rootE;
    private static StringBuffer log = new StringBuffer();
    /**
     * Receives what the debug node commands print; read only by debugNodeCommands.
     */
    private static ByteArrayOutputStream debugOut = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        Preferences.setDefault(tmp.newFile("prefs.ini").getPath());
        // the retriever's debug node hangs under the root only if the root exists first
        DebugManager.instance().addPrintStream(new PrintStream(debugOut, true), false);
        String keys = System.getProperty("build.dir") + "/element.p12";
        System.setProperty("javax.net.ssl.trustStore", keys);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The byte cast wraps, so each byte holds its index modulo 256, e.g. index 300 holds 44.
        for (int i = 0; i < JAR.length; i++)
            JAR[i] = (byte) i;
        ByteArrayOutputStream jgz = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(jgz);
        gz.write(JAR);
        gz.close();
        rootE = tmp.newFolder("E");
        write(rootE, "getSwVersion", "09.20-005".getBytes());
        write(rootE, "getApiVersion", "09.30".getBytes());
        write(rootE, "getNodeId", "node-40".getBytes());
        write(rootE, "getLegalDisclaimer", "Authorized use only".getBytes());
        write(rootE, "getNeType", "Element type ABC".getBytes());
        write(rootE, "NodeServer", "ref=IOR:00ab".getBytes());
        write(rootE, "pm/15min/5", "pm data".getBytes());
        // Reply texts starting with ERROR and a negative code are the error replies; the tests
        // expect that code as a status or the text as an exception message.
        write(rootE, "pm/day/1", "ERROR -10100 no data".getBytes());
        write(rootE, "fs/NET.jar", JAR);
        write(rootE, "fs/NET.jgz", jgz.toByteArray());
        write(rootE, "users", "admin:secret".getBytes());
        write(rootE, "upload/plain", "plain".getBytes());
        write(rootE, "upload/bad", "ERROR -10800 - bad package".getBytes());
        write(rootE, "activate", "activated".getBytes());
        write(rootE, "revert", "ERROR -12000 nothing to revert".getBytes());
        // F has no getApiVersion, getNeType or NodeServer file, which the fallback test relies on.
        File rootF = tmp.newFolder("F");
        write(rootF, "getSwVersion", "08.10-002".getBytes());
        write(rootF, "getNodeId", "ERROR -10100 busy".getBytes());
        // Each stub gets the key store, its address and its root; the last argument is the line
        // expected in log once it serves.
        element(E, rootE, keys);
        element(F, rootF, keys);
    }

    @AfterClass
    public static void stop() {
        LaunchFixture.stopAll();
    }

    /**
     * Creates the parent folders first, so nested paths such as pm/15min/5 can be written into a
     * fresh root.
     */
    private static void write(File root, String path, byte[] data) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    private static void element(String address, File root, String keys) throws Exception {
        LaunchFixture.stub(Arrays.asList(new String[] { "-Djavax.net.ssl.keyStore=" + keys,
            "-Djavax.net.ssl.keyStorePassword=changeit", "element.ElementServer", address, root.getPath() }),
            log, "element " + address + " serving");
    }

    private static URL url(String path) throws IOException {
        return CtcHttpRetriever.makeUrl(E, path);
    }

    @Test
    public void textsComeFromTheElement() throws Exception {
        assertEquals("09.20-005", CtcHttpRetriever.getSwVersion(E));
        // The file holds only 09.30, yet the expected answer is 09.30-005, ending like the
        // software version 09.20-005.
        assertEquals("09.30-005", CtcHttpRetriever.getApiVersion(E));
        assertEquals("node-40", CtcHttpRetriever.getNodeId(E));
        assertEquals("Authorized use only", CtcHttpRetriever.getLegalDisclaimer(E));
        // From "Element type ABC" only ABC is expected, and from "ref=IOR:00ab" only the part
        // after ref=.
        assertEquals("ABC", CtcHttpRetriever.getNeType(E));
        assertEquals("IOR:00ab", CtcHttpRetriever.getIOR(E, "NodeServer"));
    }

    @Test
    public void missingTextsFallBackAndErrorsThrow() throws Exception {
        // With no getApiVersion file, F's API version falls back to its software version; the NE
        // type falls back to 15454 and the missing IOR gives null.
        assertEquals("08.10-002", CtcHttpRetriever.getApiVersion(F));
        assertEquals("15454", CtcHttpRetriever.getNeType(F));
        assertNull(CtcHttpRetriever.getIOR(F, "NodeServer"));
        try {
            // An ERROR reply to a text query is thrown as an IOException whose message is the
            // reply text.
            CtcHttpRetriever.getNodeId(F);
            fail();
        } catch (IOException e) {
            assertEquals("ERROR -10100 busy", e.getMessage());
        }
    }

    @Test
    public void pmStatsCarryTheStateHeaders() throws Exception {
        // The state string yields three headers: db1 between question marks as x-ons-database, db2
        // between hashes as x-complete-database, and sess between bars as x-ons-session.
        CtcHttpErrorInfo err = CtcHttpRetriever.getPMStats(E, CtcHttpRetriever.Interval.PM15MIN, 5, "?db1?#db2#|sess|admin:secret");
        assertEquals(200, err.httpStatusCode());
        assertEquals("pm data", err.httpResponseMsg());
        LaunchFixture.waitFor(log, "GET /pm/15min/5 ");
        assertTrue(log.indexOf("x-ons-database=db1") > 0 && log.indexOf("x-complete-database=db2") > 0 && log.indexOf("x-ons-session=sess") > 0);
        // An ERROR -10100 reply comes back as status -10100 rather than as an exception.
        assertEquals(-10100, CtcHttpRetriever.getPMStats(E, CtcHttpRetriever.Interval.PMDAY, 1, null).httpStatusCode());
    }

    @Test
    public void pmHistoryOutOfRangeIsRefused() throws Exception {
        try {
            // History index 33 for 15-minute data and index 2 for daily data must be refused,
            // while 5 and 1 are accepted elsewhere.
            CtcHttpRetriever.getPMStatsURL(E, CtcHttpRetriever.Interval.PM15MIN, 33, null);
            fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            CtcHttpRetriever.getPMStatsURL(E, CtcHttpRetriever.Interval.PMDAY, 2, null);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void transferContentToFile() throws Exception {
        File to = tmp.newFile();
        DownloadState ds = new DownloadState("jar");
        new CtcHttpRetriever().transferContent(url("/fs/NET.jar"), to.getPath(), ds);
        assertArrayEquals(JAR, Files.readAllBytes(to.toPath()));
        assertEquals(JAR.length, ds.getCurrent());
        // The Class argument is the stream the download is wrapped in, so the gzipped NET.jgz is
        // written as the same plain bytes.
        new CtcHttpRetriever().transferContent(url("/fs/NET.jgz"), GZIPInputStream.class, to.getPath(), ds);
        assertArrayEquals(JAR, Files.readAllBytes(to.toPath()));
        try {
            // A missing file surfaces here as FileNotFoundException, but from
            // createTransferContentInputStream as HttpResponseException with 404.
            new CtcHttpRetriever().transferContent(url("/fs/IF.jar"), to.getPath(), ds);
            fail();
        } catch (FileNotFoundException e) {
        }
    }

    @Test
    public void transferContentInputStream() throws Exception {
        DownloadState ds = new DownloadState("jar");
        InputStream in = CtcHttpRetriever.createTransferContentInputStream(url("/fs/NET.jar"), ds);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
            got.write(b);
        in.close();
        assertArrayEquals(JAR, got.toByteArray());
        // After reading, the maximum equals the 3000-byte length.
        assertEquals(JAR.length, ds.getMaximum());
        try {
            CtcHttpRetriever.createTransferContentInputStream(url("/fs/IF.jar"), ds);
            fail();
        } catch (HttpResponseException e) {
            assertEquals(404, e.getCtcHttpErrorInfo().httpStatusCode());
        }
    }

    @Test
    public void supports() throws Exception {
        assertTrue(new CtcHttpRetriever().supports(url("/fs/NET.jgz"), null));
        // E serves NET.jgz but has no ELE.jgz.
        assertFalse(new CtcHttpRetriever().supports(url("/fs/ELE.jgz"), null));
    }

    /**
     * Uploads data from memory with its length and the state string, returning the status the
     * retriever maps from the reply.
     */
    private int upload(String path, String state, byte[] data, DownloadState ds) throws IOException {
        return new CtcHttpRetriever().transferContent(url(path), state, new ByteArrayInputStream(data), data.length, ds);
    }

    @Test
    public void uploadWithChunkedProgress() throws Exception {
        DownloadState ds = new DownloadState("upload");
        // The body must arrive whole under received/upload/pkg, and the progress read from the
        // reply must leave the count at 3.
        assertEquals(200, upload("/upload/pkg", "|up|admin:secret", JAR, ds));
        assertArrayEquals(JAR, Files.readAllBytes(new File(rootE, "received/upload/pkg").toPath()));
        assertEquals(3, ds.getCurrent());
        LaunchFixture.waitFor(log, "POST /upload/pkg {");
        assertTrue(log.indexOf("x-ons-encoding=chunked") > 0);
    }

    @Test
    public void chunkedProgressEndingWithoutStatusIsIncomplete() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    OutputStream out = s.getOutputStream();
                    // Skips the first header block up to its empty line and answers it with an
                    // empty 200.
                    while (in.readLine().length() > 0)
                        ;
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                    // Then reads the second header block and skips the 3000-byte body.
                    while (in.readLine().length() > 0)
                        ;
                    in.skip(JAR.length);
                    // progress lines only: the reply ends before a status line
                    out.write("HTTP/1.0 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n8\r\n3 steps\n\r\n0\r\n\r\n".getBytes());
                    s.close();
                } catch (IOException e) {
                }
            }
        }.start();
        URL u = new URL("http://127.0.0.1:" + server.getLocalPort() + "/upload/pkg");
        // A 200 whose chunked body holds progress lines but no final status must give
        // INCOMPLETE_TRANSFER instead of 200.
        assertEquals(CtcHttpRetriever.INCOMPLETE_TRANSFER,
            new CtcHttpRetriever().transferContent(u, null, new ByteArrayInputStream(JAR), JAR.length, new DownloadState("upload")));
        server.close();
    }

    @Test
    public void uploadWithPlainProgress() throws Exception {
        DownloadState ds = new DownloadState("upload");
        assertEquals(200, upload("/upload/plain", "|up|admin:secret", JAR, ds));
        assertEquals(3, ds.getCurrent());
    }

    @Test
    public void uploadErrorStatusIsMapped() throws Exception {
        assertEquals(-10800, upload("/upload/bad", "|up|admin:secret", JAR, new DownloadState("upload")));
    }

    @Test
    public void uploadRefused() throws Exception {
        // The credentials differ from admin:secret in E's users file, so 401 is expected.
        assertEquals(401, upload("/upload/pkg", "|up|admin:wrong", JAR, new DownloadState("upload")));
    }

    @Test
    public void activateAndRevert() throws Exception {
        // Without a body, transferContent takes just the URL and the state; the ERROR -12000 reply
        // becomes -12000.
        assertEquals(200, new CtcHttpRetriever().transferContent(url("/activate"), "|up|admin:secret"));
        assertEquals(-12000, new CtcHttpRetriever().transferContent(url("/revert"), "|up|admin:secret"));
    }

    @Test
    public void secureNodeGoesOverHttps() throws Exception {
        try {
            CtcHttpRetriever.addSecureNode(E);
            // Cleared so waitFor can only match the request that follows.
            log.setLength(0);
            assertEquals("node-40", CtcHttpRetriever.getNodeId(E));
            LaunchFixture.waitFor(log, "443 GET /getNodeId");
            // Even without the proxy and after invalidate(E), the next request must still go to
            // 443.
            CtcHttpRetriever.useProxy(false);
            CtcHttpRetriever.invalidate(E);
            log.setLength(0);
            assertEquals("node-40", CtcHttpRetriever.getNodeId(E));
            LaunchFixture.waitFor(log, "443 GET /getNodeId");
        } finally {
            // Restores the static defaults that the other tests expect.
            CtcHttpRetriever.useProxy(true);
            CtcHttpRetriever.removeSecureNode(E);
        }
        log.setLength(0);
        assertEquals("node-40", CtcHttpRetriever.getNodeId(E));
        LaunchFixture.waitFor(log, "80 GET /getNodeId");
    }

    @Test
    public void debugNodeCommands() throws Exception {
        DebugManager dm = DebugManager.instance();
        // Each command line names the debug node, a command and its arguments; the output goes to
        // debugOut.
        dm.exec("CtcHttpRetriever getNodeId " + E);
        dm.exec("CtcHttpRetriever pmStats " + E + " 0 5");
        dm.exec("CtcHttpRetriever setNodeSecure " + F);
        dm.exec("CtcHttpRetriever listSecureNodes");
        dm.exec("CtcHttpRetriever setNodeNonSecure " + F);
        String out = debugOut.toString();
        assertTrue(out, out.indexOf("Node Id: node-40") >= 0);
        assertTrue(out, out.indexOf("Error code: 200") >= 0 && out.indexOf("pm data") >= 0);
        // listSecureNodes prints each node after a closing bracket and ends the line, so F appears
        // while it is secure.
        assertTrue(out, out.indexOf("] " + F + "\n") >= 0);
        assertFalse(CtcHttpRetriever.getSecureNodes().contains(F));
    }
}
