/*
 * Stands in for a browser's applet plug-in: shows CtcLauncherApplet in a window, gives it
 * http://<node>/ as its document base and the name=value arguments as its <param> values, then
 * calls init() and start().
 *   java --add-exports java.base/sun.security.provider=ALL-UNNAMED \
 *        -cp target/LAUNCHER.jar:target/stubs applethost.AppletHost <node> [name=value ...]
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;

import sellatix.launcher.CtcLauncherApplet;

public class AppletHost implements AppletStub, AppletContext {
    private URL documentBase;
    private Properties params = new Properties();
    private Applet applet = new CtcLauncherApplet();

    public static void main(String[] args) throws Exception {
        AppletHost host = new AppletHost();
        host.documentBase = new URL("http://" + args[0] + "/");
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            host.params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        host.applet.setStub(host);
        JFrame frame = new JFrame(args[0]);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(host.applet);
        frame.setSize(500, 400);
        frame.setVisible(true);
        host.applet.init();
        host.applet.start();
        frame.validate();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    /**
     * The document base is returned as the code base, where a browser gives the directory the
     * applet's classes came from.
     */
    public URL getCodeBase() {
        return documentBase;
    }

    public String getParameter(String name) {
        return params.getProperty(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    /**
     * Gives null for every name, even the one applet this host holds.
     */
    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return null;
    }
}
