package sellatix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher started as a user starts it, against stand-in elements on 127.0.0.20-27: the stand-in
 * NET jar's main class tells where it ran from and with what.
 */
public class BootstrapIT {
    @Rule
    public TemporaryFolder scratch = new TemporaryFolder();

    /**
     * Fixture of the current test; null until element is called, so stop skips a test that never
     * started one.
     */
    private ElementFixture e;

    private ElementFixture element(String address) throws Exception {
        return e = new ElementFixture(address, scratch.getRoot());
    }

    @After
    public void stop() {
        if (e != null)
            e.stop();
    }

    /**
     * Returns the text from "NET client ran from " up to the next newline, failing with the whole
     * text when the line is absent; comparing this line between launches compares the cache
     * folders the client ran from.
     */
    private String ranFrom(String out) {
        int i = out.indexOf("NET client ran from ");
        assertTrue(out, i >= 0);
        return out.substring(i, out.indexOf('\n', i));
    }

    @Test
    public void nodeFormFetchesTheJarsAndLogsToTheLogFolder() throws Exception {
        element("127.0.0.20");
        String out = e.run(new String[] {"-jar", ElementFixture.LAUNCHER, "127.0.0.20"});
        // In the node form the client's report goes only to the log file, not to the process
        // output.
        assertEquals(out, -1, out.indexOf("NET client ran"));
        String log = ElementFixture.read(new File(e.log, "ctc-log"));
        // The client runs from the cache under the fixture's temporary folder, from a path
        // starting with ctc-NET.
        assertTrue(log, ranFrom(log).indexOf(e.tmp.getPath() + "/ctc-NET") >= 0);
        // The NET loader's parent is the IF loader, both at 09.20-005, and with no base URL given
        // ElementFactory gets null.
        assertTrue(log, log.indexOf("arguments: [127.0.0.20]\nclass loader: CmsClassLoader NET 09.20-005\n"
            + "parent loader: CmsClassLoader IF 09.20-005\nElementFactory baseUrl=null parent=CmsClassLoader IF") >= 0);
        assertTrue(log, log.indexOf("ORB on the system class path: jar:file:" + e.tmp.getPath() + "/ctc-ORB") >= 0);
        String requests = e.requests();
        // The node form also fetches the jhall and jviews jars in their jgz form.
        assertTrue(requests, requests.indexOf("GET /fs/jhall.jgz") >= 0 && requests.indexOf("GET /fs/jviews.jgz") >= 0);
    }

    @Test
    public void baseUrlFormHandsTheBaseUrlToElementFactory() throws Exception {
        element("127.0.0.21");
        // The base URL comes first and is not passed on: the client gets the address and the rest.
        String out = e.launch(new String[] {"http://127.0.0.21", "127.0.0.21", "more"});
        assertTrue(out, out.indexOf("arguments: [127.0.0.21, more]") >= 0);
        assertTrue(out, out.indexOf("ElementFactory baseUrl=http://127.0.0.21 parent=CmsClassLoader IF") >= 0);
    }

    @Test
    public void ctmBootstrapTakesTheElementFromItsProperties() throws Exception {
        element("127.0.0.22");
        // CTMBootstrap takes the base URL and the address from these two system properties, so
        // both program arguments reach the client unchanged.
        String out = e.run(new String[] {"-Dctc.orb.jarfile=http://127.0.0.22", "-Dctc.orb.jarfiledownload=127.0.0.22",
            "-cp", ElementFixture.LAUNCHER, "sellatix.launcher.CTMBootstrap", "a", "b"});
        assertTrue(out, ranFrom(out).indexOf("ctc-NET") >= 0);
        assertTrue(out, out.indexOf("arguments: [a, b]") >= 0);
    }

    @Test
    public void secondStartRunsFromTheCache() throws Exception {
        element("127.0.0.23");
        String first = ranFrom(e.launch(new String[] {"127.0.0.23"}));
        // Length of the request log after the first start; the second start must add no /fs/
        // request past this offset.
        int fetched = e.requests().length();
        assertEquals(first, ranFrom(e.launch(new String[] {"127.0.0.23"})));
        assertEquals(-1, e.requests().indexOf("/fs/", fetched));
    }

    @Test
    public void aNewerElementVersionRefetchesTheCache() throws Exception {
        element("127.0.0.24");
        String first = ranFrom(e.launch(new String[] {"127.0.0.24"}));
        // Raising both versions on the element must make the second start run from a different
        // cache path than the first.
        e.write("getSwVersion", "09.30-001".getBytes());
        e.write("getApiVersion", "09.30".getBytes());
        String second = ranFrom(e.launch(new String[] {"127.0.0.24"}));
        assertFalse(second, first.equals(second));
    }

    @Test
    public void aNetJarNewerThanItsIfJarIsRefused() throws Exception {
        element("127.0.0.25");
        // Replaces the served NET jar with one built at a newer version than the served IF jar.
        Files.copy(new File(ElementFixture.BUILD, "client/NET-newer.jgz").toPath(), new File(e.docroot, "fs/NET.jgz").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        String out = e.launch(new String[] {"127.0.0.25"});
        assertEquals(1, e.exit());
        assertTrue(out, out.indexOf("NET.jar/09.30-001 is incompatible with IF.jar/09.20-005") >= 0);
        assertEquals(out, -1, out.indexOf("NET client ran"));
    }

    @Test
    public void aMissingJgzIsFetchedAsJar() throws Exception {
        element("127.0.0.26");
        // Without IF.jgz the launcher must still start the client, which ranFrom checks, by
        // requesting IF.jar instead.
        new File(e.docroot, "fs/IF.jgz").delete();
        ranFrom(e.launch(new String[] {"127.0.0.26"}));
        assertTrue(e.requests().indexOf("GET /fs/IF.jar") >= 0);
    }

    @Test
    public void anElementErrorReplyReachesTheUser() throws Exception {
        element("127.0.0.27");
        // The element answers the IF jar request with an error text instead of a jar; the launcher
        // must report it as an IOException and exit with 1.
        e.write("fs/IF.jgz", "ERROR - node busy".getBytes());
        String out = e.launch(new String[] {"127.0.0.27"});
        assertEquals(1, e.exit());
        assertTrue(out, out.indexOf("java.io.IOException: ERROR - node busy") >= 0);
        assertTrue(out, out.indexOf("Fatal error: cannot create NET class loader") >= 0);
    }
}
