package sellatix.util.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.server.RMIClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import element.ElementServer;
import sellatix.launcher.Bootstrap;
import sellatix.launcher.CmsClassLoader;
import sellatix.util.Preferences;

/**
 * RMI's class loading once the launcher has made its IF and NET loaders from the stand-in element
 * on 127.0.0.77 (the build's docroot).
 */
public class LoaderHandlerIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void classesLoadThroughTheIfLoaderAndCachedJarsAreTheCodebase() throws Exception {
        Preferences.setDefault(tmp.newFile("prefs.ini").getPath());
        ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.77"));
        Thread element = new Thread(new ElementServer(server, new File(System.getProperty("build.dir"), "element")));
        // Daemon, so the serving thread cannot keep the JVM alive. Closing the socket in the
        // finally block ends its accept loop.
        element.setDaemon(true);
        element.start();
        try {
            ClassLoader net = Bootstrap.initClassLoaders(new String[] { "127.0.0.77" });

            // the caller gives no loader, and the thread's context loader sees none of the launcher
            Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], null));
            // assertSame needs the identical Class object, so a copy defined by any other loader
            // fails.
            assertSame(Bootstrap.getIFClassLoader().loadClass("sellatix.util.BuildInfo"),
                RMIClassLoader.loadClass((String) null, "sellatix.util.BuildInfo"));

            Class factory = net.loadClass("sellatix.cms.loader.ElementFactory");
            String jar = ((CmsClassLoader) net).getCachedJar().getCachedName();
            assertEquals(new File(jar).toURL().toExternalForm(), RMIClassLoader.getClassAnnotation(factory));
        } finally {
            server.close();
        }
    }
}
