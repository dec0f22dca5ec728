/*
 * Builds CmsClassLoaders over empty jars in a temporary folder. Each jar is wrapped in a CachedJar
 * whose cache file is given through a system property and whose software version is fixed, so no
 * element is asked. One test chains a loader under another and reads the child's interface
 * version. Another serves the interface version class from a local HTTP class folder. The last
 * checks that a destroyed loader gets no deletion notice for a jar file it shares with a kept
 * loader.
 */
package sellatix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import element.ElementServer;

/**
 * The class loaders of cached jars: the jar named LAUNCHER declares an interface version (the
 * launcher's own LauncherInterfaceVersion), the jar named IF declares none.
 */
public class CmsClassLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A cached jar whose cache is the file and whose version is 09.20-005, asking no element. */
    private static CachedJar cachedJar(String name, File cache) throws IOException {
        // The property is set only around the constructor and cleared in finally, so the test
        // relies on the cache path being read there and leaves nothing set for later CachedJars of
        // the same name.
        String key = "ctc.launcher.ctc-jar-" + name.toLowerCase();
        System.setProperty(key, cache.getPath());
        try {
            return new CachedJar("http://127.0.0.1", name, "127.0.0.1") {
                public String getSwVersion() {
                    return "09.20-005";
                }
            };
        } finally {
            System.clearProperty(key);
        }
    }

    private File jar(String name) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // The stream is closed without any entry, leaving a valid but empty jar.
        new JarOutputStream(new FileOutputStream(f)).close();
        return f;
    }

    @Test
    public void aJarWithAnInterfaceVersionUnderAParentWithoutOneIsComparedByVersion() throws Exception {
        // The parent is the IF loader, which declares no interface version, under the test's own
        // class loader.
        CmsClassLoader parent = new CmsClassLoader(cachedJar("IF", jar("IF.jar")), getClass().getClassLoader());
        CmsClassLoader child = new CmsClassLoader(cachedJar("LAUNCHER", jar("LAUNCHER.jar")), parent);
        assertNotNull(child.getInterfaceVersion());
        child.destroy();
        parent.destroy();
    }

    @Test
    public void theInterfaceVersionOfAnHttpClassFolderIsDownloaded() throws Exception {
        // The class goes under docroot/classes by its package path, the layout an HTTP class
        // folder lookup follows.
        File classes = new File(tmp.getRoot(), "docroot/classes/sellatix/version");
        classes.mkdirs();
        InputStream in = getClass().getResourceAsStream("/sellatix/version/LauncherInterfaceVersion.class");
        Files.copy(in, new File(classes, "LauncherInterfaceVersion.class").toPath());
        in.close();
        // Port 0 picks a free port; the server thread serves the docroot until the socket is
        // closed in finally.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(new ElementServer(server, new File(tmp.getRoot(), "docroot"))).start();
        // Points the LAUNCHER jar's class lookup at the served folder, so getInterfaceVersion has
        // to download the class.
        System.setProperty("ctc.clurlLAUNCHER", "http://127.0.0.1:" + server.getLocalPort() + "/classes");
        try {
            assertNotNull(cachedJar("LAUNCHER", jar("LAUNCHER.jar")).getInterfaceVersion());
        } finally {
            System.clearProperty("ctc.clurlLAUNCHER");
            server.close();
            // The download lands under java.io.tmpdir by package path; the file and then its two
            // package folders are removed, the folders only if they are empty.
            File downloaded = new File(System.getProperty("java.io.tmpdir"), "sellatix/version/LauncherInterfaceVersion.class");
            downloaded.delete();
            downloaded.getParentFile().delete();
            downloaded.getParentFile().getParentFile().delete();
        }
    }

    @Test(timeout = 60000)
    public void aDestroyedLoaderNoLongerHearsOfItsJarsDeletion() throws Exception {
        File f = jar("IF.jar");
        // A Vector, because the notices arrive on another thread while this one reads them.
        final Vector heard = new Vector();
        CmsClassLoader destroyed = new CmsClassLoader(cachedJar("IF", f), getClass().getClassLoader()) {
            public void fileDeleted(File deleted) {
                heard.add("destroyed");
            }
        };
        CmsClassLoader kept = new CmsClassLoader(cachedJar("IF", f), getClass().getClassLoader()) {
            public void fileDeleted(File deleted) {
                heard.add("kept");
            }
        };
        // Both loaders watch the same file; only the first is destroyed before the file is
        // deleted.
        destroyed.destroy();
        f.delete();
        // the kept loader hears of it once each check, so two of its notices span a whole check
        while (heard.lastIndexOf("kept") == heard.indexOf("kept"))
            Thread.sleep(100);
        // Destroyed only after the wait, so any notice to the destroyed loader during that check
        // would already be in heard; the test timeout ends the wait if no notice comes.
        kept.destroy();
        assertEquals(-1, heard.indexOf("destroyed"));
    }
}
