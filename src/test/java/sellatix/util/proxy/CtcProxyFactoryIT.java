/*
 * Integration tests of CtcProxyFactory against gateway and node processes launched once for the
 * class on loopback addresses. startPeers starts them, points the factory's ini file at a
 * temporary folder and asks each of the three gateways once for its clients. The tests then open
 * connections, bind listeners, run the gateway's admin calls, change which gateways are designated
 * and drive the factory's debug commands. Everything shares the launched processes, the factory's
 * static state and the two output buffers. So a test that changes a gateway's client list or the
 * designation restores it in a finally block.
 */
package sellatix.util.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellatix.launcher.CtcHttpRetriever;
import sellatix.launcher.LaunchFixture;
import sellatix.util.DebugManager;

/**
 * Through stand-in gateways (stubs/sckfwdgw): .60 answers version 3 and serves .63 and .66 (whose
 * ports 1-9 answer reply codes 1-9) and the node .68 (stubs/element), .61 answers 5 and serves .64,
 * .62 answers 6 and serves .65; .69 answers 5 and serves only itself, and no test reaches it before
 * the designation test.
 */
public class CtcProxyFactoryIT {
    /**
     * GATEWAYS and ELEMENTS pair by index: ELEMENTS[i] is served by GATEWAYS[i], and the three
     * gateways answer versions 3, 5 and 6, the modes the connect test walks through.
     */
    private static final String[] GATEWAYS = { "127.0.0.60", "127.0.0.61", "127.0.0.62" };
    private static final String[] ELEMENTS = { "127.0.0.63", "127.0.0.64", "127.0.0.65" };
    private static final String NODE = "127.0.0.68";
    private static final String LONE_GATEWAY = "127.0.0.69";
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Captures everything DebugManager prints; debug() empties it before each command, so a test
     * sees only that command's output.
     */
    private static ByteArrayOutputStream debugOut = new ByteArrayOutputStream();
    /**
     * Shared with every launched process and read again by waitFor in the last test.
     */
    private static StringBuffer log = new StringBuffer();

    @BeforeClass
    public static void startPeers() throws Exception {
        assertEquals("WHOAMI and CLIENTS send InetAddress.getLocalHost(), which must be IPv4", 4,
            InetAddress.getLocalHost().getAddress().length);
        // The ini file lives in the temporary folder, so the designation test can read back what
        // setDesignatedGnes stored.
        System.setProperty("ctc.ini.file", tmp.newFile("ctc.ini").getPath());
        // the factory's debug node hangs under the root only if the root exists first
        DebugManager.instance().addPrintStream(new PrintStream(debugOut, true), false);
        gateway(new String[] { GATEWAYS[0], "3", "admin", "secret", ELEMENTS[0] + ":300", "127.0.0.66:300", NODE + ":300",
            "127.0.0.66:1=1", "127.0.0.66:2=2", "127.0.0.66:3=3", "127.0.0.66:4=4", "127.0.0.66:5=5",
            "127.0.0.66:6=6", "127.0.0.66:7=7", "127.0.0.66:8=8", "127.0.0.66:9=9" });
        gateway(new String[] { GATEWAYS[1], "5", "admin", "secret", ELEMENTS[1] + ":300" });
        gateway(new String[] { GATEWAYS[2], "6", "admin", "secret", ELEMENTS[2] + ":300" });
        gateway(new String[] { LONE_GATEWAY, "5", "admin", "secret" });
        // Only the three paired gateways are asked, so LONE_GATEWAY stays unknown to the factory.
        for (int i = 0; i < GATEWAYS.length; i++)
            CtcProxyFactory.getServer(GATEWAYS[i]);
        // The temporary root is also the node's docroot (the last argument below), so GET
        // /getSwVersion on NODE answers "09.20-005".
        LaunchFixture.write(tmp.newFile("getSwVersion"), "09.20-005");
        // The key store lets the node also serve https on port 443.
        LaunchFixture.stub(Arrays.asList(new String[] {
            "-Djavax.net.ssl.keyStore=" + System.getProperty("build.dir") + "/element.p12",
            "-Djavax.net.ssl.keyStorePassword=changeit", "element.ElementServer", NODE, tmp.getRoot().getPath() }),
            log, "element " + NODE + " serving");
    }

    @AfterClass
    public static void stopPeers() {
        LaunchFixture.stopAll();
    }

    /**
     * Prepends the gateway's main class and waits for its "listening on <address>" line.
     */
    private static void gateway(String[] args) throws Exception {
        ArrayList command = new ArrayList();
        command.add("sckfwdgw.SckfwdGateway");
        command.addAll(Arrays.asList(args));
        LaunchFixture.stub(command, log, "listening on " + args[0]);
    }

    /**
     * Checks both directions: "ping" from a to b, then "pong" back; readNBytes waits for all four
     * bytes, so a write that arrives in pieces does not fail the check.
     */
    private static void exchange(Socket a, Socket b) throws IOException {
        a.getOutputStream().write("ping".getBytes());
        byte[] buf = new byte[4];
        assertEquals(4, b.getInputStream().readNBytes(buf, 0, 4));
        assertEquals("ping", new String(buf));
        b.getOutputStream().write("pong".getBytes());
        assertEquals(4, a.getInputStream().readNBytes(buf, 0, 4));
        assertEquals("pong", new String(buf));
    }

    /**
     * Connects to a new listener on host and answers the address the connection came from.
     */
    private static String connectedFrom(String host) throws IOException {
        ServerSocket element = new ServerSocket(0, 5, InetAddress.getByName(host));
        CtcProxyFactory.connect(host, element.getLocalPort()).getSocket().close();
        String from = element.accept().getInetAddress().getHostAddress();
        element.close();
        return from;
    }

    private static String debug(String command) {
        debugOut.reset();
        DebugManager.instance().exec("CtcProxyFactory " + command);
        return debugOut.toString();
    }

    @Test
    public void connectCarriesBytesThroughTheGatewayInEachMode() throws Exception {
        // The element sees GATEWAYS[i] as its peer, which proves the bytes went through that
        // gateway and not straight to it.
        for (int i = 0; i < GATEWAYS.length; i++) {
            ServerSocket element = new ServerSocket(0, 5, InetAddress.getByName(ELEMENTS[i]));
            Socket client = CtcProxyFactory.connect(ELEMENTS[i], element.getLocalPort()).getSocket();
            Socket accepted = element.accept();
            assertEquals(GATEWAYS[i], accepted.getInetAddress().getHostAddress());
            exchange(client, accepted);
            client.close();
            element.close();
        }
    }

    @Test
    public void connectGoesDirectWhenNoGatewayServesTheHost() throws Exception {
        ServerSocket element = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.67"));
        CtcProxy proxy = CtcProxyFactory.connect("127.0.0.67", element.getLocalPort());
        assertFalse(proxy.isProxying());
        proxy.getSocket().close();
        assertEquals("127.0.0.1", element.accept().getInetAddress().getHostAddress());
        element.close();
    }

    @Test
    public void elementCallsBackThroughBindInBothModes() throws Exception {
        // Only the first two pairs, versions 3 and 5, are exercised here.
        for (int i = 0; i < 2; i++) {
            CtcServerProxy server = CtcProxyFactory.bind("127.0.0.1", 0);
            // The callback address handed to the element is its gateway's, so the element must
            // reach the listener through that gateway.
            CtcProxy callback = server.accept(ELEMENTS[i]);
            assertEquals(GATEWAYS[i], callback.getHost());
            Socket element = new Socket();
            // Binding to the element's own address makes the gateway see the call come from a host
            // it serves.
            element.bind(new InetSocketAddress(ELEMENTS[i], 0));
            element.connect(new InetSocketAddress(callback.getHost(), callback.getPort()));
            exchange(element, server.accept());
            element.close();
            server.close();
        }
    }

    @Test
    public void eachRequestErrorReachesTheCallerAsItsException() throws Exception {
        // expected[code - 1] is the exception for reply code code; code 9 has no subclass of its
        // own and yields the base SckfwdException.
        Class[] expected = { SckfwdFailedException.class, SckfwdDisallowedException.class,
            SckfwdUnreachableNetException.class, SckfwdUnreachableHostException.class,
            SckfwdRefusedException.class, SckfwdExpiredException.class,
            SckfwdUnsupportedCommandException.class, SckfwdUnsupportedAddressException.class,
            SckfwdException.class };
        // The class is compared exactly, so a subclass does not pass; fail throws an
        // AssertionError, which the catch of SckfwdException does not swallow.
        for (int code = 1; code <= expected.length; code++) {
            try {
                CtcProxyFactory.connect("127.0.0.66", code);
                fail("code " + code);
            } catch (SckfwdException e) {
                assertEquals(expected[code - 1], e.getClass());
            }
        }
    }

    @Test
    public void aReplySplitAcrossSegmentsIsReadWhole() throws Exception {
        // The test plays the gateway itself on a free port, and the reply is read with version 5.
        ServerSocket gateway = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        SckfwdIo io = new SckfwdIo(5, "127.0.0.1", gateway.getLocalPort());
        final OutputStream out = gateway.accept().getOutputStream();
        // the address and the port each arrive in two pieces
        out.write(new byte[] { 5, 0, 0, 1, 127, 0 });
        // The 200 ms pauses make each piece arrive separately, so the reader must keep reading
        // until the reply is complete.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(200);
                    out.write(new byte[] { 0, 1, 0x1F });
                    Thread.sleep(200);
                    out.write(new byte[] { (byte) 0x90 });
                } catch (Exception e) {
                }
            }
        }.start();
        SckfwdRequestReply reply = new SckfwdRequestReply(io);
        assertEquals("127.0.0.1", reply.getHost());
        assertEquals(8080, reply.getPort());
        io.close();
        gateway.close();
    }

    @Test
    public void getClientsGivesTheGatewayCostZeroAndOthersTheDefault() throws Exception {
        // GATEWAYS[1] serves only ELEMENTS[1], so exactly two entries are expected: itself with 0
        // and the element with 500 as the second argument.
        Collection clients = CtcProxyFactory.getClients(GATEWAYS[1]);
        assertEquals(2, clients.size());
        assertTrue(clients.contains(new SckfwdClient(GATEWAYS[1], 0)));
        assertTrue(clients.contains(new SckfwdClient(ELEMENTS[1], 500)));
    }

    @Test
    public void resetNeedsTheRightPassword() throws Exception {
        try {
            // A wrong password must fail with the gateway's "1 - authorization failed" text; with
            // the right one, the reset is visible in the next getClients.
            CtcProxyFactory.reset(GATEWAYS[2], "admin", "wrong", ELEMENTS[2], 7);
            fail();
        } catch (IOException e) {
            assertEquals("1 - authorization failed", e.getMessage());
        }
        CtcProxyFactory.reset(GATEWAYS[2], "admin", "secret", ELEMENTS[2], 7);
        assertTrue(CtcProxyFactory.getClients(GATEWAYS[2]).contains(new SckfwdClient(ELEMENTS[2], 32, 7, 0)));
    }

    @Test
    public void setClientsMakesTheGatewayServeTheGivenHostsInsteadOfItsOwn() throws Exception {
        CtcProxyFactory.setClients(GATEWAYS[0], Arrays.asList(new String[] { "127.0.0.67" }));
        try {
            assertEquals(GATEWAYS[0], connectedFrom("127.0.0.67"));
            assertEquals("127.0.0.1", connectedFrom(ELEMENTS[0]));
        } finally {
            // reads the gateway's own list again
            CtcProxyFactory.getClients(GATEWAYS[0]);
        }
    }

    @Test
    public void onlyDesignatedGatewaysAndThePermanentOneAreDiscovered() throws Exception {
        // With only GATEWAYS[0] designated, LONE_GATEWAY is not discovered and a connection to its
        // own address goes direct. Adding it makes the same connection come from it.
        CtcProxyFactory.setDesignatedGnes(new String[] { GATEWAYS[0] }, true);
        try {
            Properties stored = LaunchFixture.load(new File(System.getProperty("ctc.ini.file")));
            assertEquals(GATEWAYS[0], stored.getProperty("ctc.proxy.designatedgnes"));
            assertEquals("127.0.0.1", connectedFrom(LONE_GATEWAY));
            CtcProxyFactory.setDesignatedGnes(new String[] { GATEWAYS[0], LONE_GATEWAY }, false);
            assertEquals(LONE_GATEWAY, connectedFrom(LONE_GATEWAY));
            CtcProxyFactory.setPermGne(NODE);
            assertTrue(CtcProxyFactory.isDesignatedGne(NODE));
        } finally {
            // Passing null clears the designation for later tests, whatever order they run in.
            CtcProxyFactory.setDesignatedGnes(null, true);
        }
    }

    /**
     * The timeout bounds the retry loop below.
     */
    @Test(timeout = 10000)
    public void bindAfterCloseOnTheSamePortGetsANewListener() throws Exception {
        CtcServerProxy first = CtcProxyFactory.bind("127.0.0.1", 0);
        int port = first.getPort();
        first.close();
        ServerSocket other = null;
        while (other == null) {
            try {
                // The wildcard bind on the same port fails with BindException for as long as the
                // closed listener still holds the port.
                other = new ServerSocket(port, 5, InetAddress.getByName("0.0.0.0"));
            } catch (BindException e) {
                // the closed listener lingers until its acceptor thread has left accept()
                Thread.sleep(10);
            }
        }
        try {
            // With the other socket holding the port, the factory's bind must fail.
            CtcProxyFactory.bind("127.0.0.1", port);
            fail();
        } catch (IOException e) {
            // the port is taken
        }
        other.close();
        // The failed bind must leave no entry of the form " <port>/false " in the proxy list; once
        // the port is free, a fresh bind on it must then accept and carry bytes.
        assertFalse(debug("proxies").contains(" " + port + "/false "));
        CtcServerProxy second = CtcProxyFactory.bind("127.0.0.1", port);
        Socket client = new Socket("127.0.0.1", port);
        exchange(client, second.accept());
        client.close();
        second.close();
    }

    @Test
    public void debugCommandsShowProxiesServersAndSockets() throws Exception {
        ServerSocket element = new ServerSocket(0, 5, InetAddress.getByName(ELEMENTS[0]));
        String key = ELEMENTS[0] + ":" + element.getLocalPort();
        // History is switched on before connecting, so the new socket appears in "sockets".
        debug("enableSocketHistory");
        Socket client = CtcProxyFactory.connect(ELEMENTS[0], element.getLocalPort()).getSocket();
        assertTrue(debug("proxies").contains(key));
        assertTrue(debug("sockets").contains("ctc->ne proxy: " + GATEWAYS[0]));
        String diag = debug("dumpDiag");
        // The message argument is the whole dump, so a failure shows what it did contain.
        assertTrue(diag, diag.contains(GATEWAYS[0] + ":1080 ") && diag.contains(ELEMENTS[0] + "/32/0xaa/500"));
        // flush drops the cached proxy, so its host:port key no longer shows in "proxies".
        debug("flush");
        assertFalse(debug("proxies").contains(key));
        debug("disableSocketHistory");
        assertTrue(debug("sockets").contains("collection disabled"));
        client.close();
        element.close();
    }

    @Test
    public void launcherHttpToTheNodeGoesThroughTheGateway() throws Exception {
        // The launcher's HTTP client is made to use the proxy; GATEWAYS[0] serves NODE, and its
        // "forwarding" log line proves the request went through it.
        CtcHttpRetriever.useProxy(true);
        assertEquals("09.20-005", CtcHttpRetriever.getSwVersion(NODE));
        LaunchFixture.waitFor(log, "forwarding 127.0.0.1 to " + NODE + ":80");
    }
}
