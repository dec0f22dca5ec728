package sellatix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import applethost.AppletHost;
import sellatix.util.KEMC;
import sellatix.util.PolicyTool;

/**
 * The applet in the stand-in host and from the command line, against stand-in elements:
 * 127.0.0.80 serves the built client, 127.0.0.81 is newer than the applet. Needs a display.
 */
public class CtcLauncherAppletIT {
    private static final File DIR = LaunchFixture.useTempFolders();
    private static final String NODE = "127.0.0.80";
    private static final String NEWER = "127.0.0.81";

    private static ElementFixture node, newer;

    @BeforeClass
    public static void elements() throws Exception {
        node = new ElementFixture(NODE, new File(DIR, "node"));
        newer = new ElementFixture(NEWER, new File(DIR, "newer"));
        // Only the software version is raised, which is enough for the applet to refuse this
        // element.
        newer.write("getSwVersion", "09.30-001".getBytes());
    }

    @AfterClass
    public static void stop() {
        node.stop();
        newer.stop();
        LaunchFixture.stopAll();
    }

    @Test
    public void theHostStartsTheAppletWhichLaunchesTheClient() throws Exception {
        File dir = new File(DIR, "host");
        // The export opens an internal security package to unnamed modules, and the stubs folder
        // supplies AppletHost.
        LaunchFixture.java(dir, new String[] { "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
            "-cp", ElementFixture.LAUNCHER + File.pathSeparator + ElementFixture.BUILD + "/stubs",
            "applethost.AppletHost", NODE });
        // Waits until the client's log in the process's home shows it ran with the node as its
        // only argument.
        String log = LaunchFixture.waitFor(new File(dir, "home/ctc-log"), "arguments: [" + NODE + "]");
        assertTrue(log, log.indexOf("NET client ran from file:" + dir + "/tmp/ctc-NET") >= 0);
    }

    @Test
    public void theCommandLineLaunchesTheClientWithItsBaseUrl() throws Exception {
        File dir = new File(DIR, "cmd");
        Process p = LaunchFixture.java(dir, new String[] { "-cp", ElementFixture.LAUNCHER,
            "sellatix.launcher.CtcLauncherApplet", "-Dctc.launcher.baseurl=http://" + NODE, NODE });
        assertEquals(0, p.waitFor());
        LaunchFixture.waitFor(new File(dir, "home/ctc-log"), "ElementFactory baseUrl=http://" + NODE);
    }

    @Test
    public void theAppletRefusesANewerElement() throws Exception {
        AppletHost.main(new String[] { NEWER });
        // answer waits for the dialog titled Error, presses OK and returns its message, which must
        // be the version-mismatch text.
        assertEquals(KEMC.EID_APPLET_VERSION_MISMATCH.getComposedMessage(),
            LaunchFixture.answer("Error", new Integer(JOptionPane.OK_OPTION)));
    }

    @Test
    public void theCacheButtonDeletesTheLaunchersJarsOnly() throws Exception {
        // Names the cache button must delete; the others differ from them only by extension or
        // prefix.
        String[] cached = { "ctc-LAUNCHER1.jar", "ctc-NET2.jar", "jhall2_0_0_1.jar", "jviews6_5_1.jar" };
        String[] others = { "other.jar", "ctc-notes.txt", "LAUNCHER.txt" };
        File tmp = new File(DIR, "tmp");
        for (int i = 0; i < cached.length; i++)
            LaunchFixture.write(new File(tmp, cached[i]), "jar");
        for (int i = 0; i < others.length; i++)
            LaunchFixture.write(new File(tmp, others[i]), "other");
        AppletHost.main(new String[] { NEWER });
        LaunchFixture.answer("Error", new Integer(JOptionPane.OK_OPTION));
        // Clicked on the event thread because the click opens a confirm dialog, which answer then
        // accepts with Yes.
        final AbstractButton button = (AbstractButton) LaunchFixture.find(NEWER, AbstractButton.class);
        assertEquals("Delete CTC Cache", button.getText());
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
        LaunchFixture.answer("Delete CTC Cache", "Yes");
        // Polls up to 100 times 100 ms for the last cached file to go, then flushes the event
        // queue so pending events have run before the checks.
        for (int i = 0; i < 100 && new File(tmp, cached[cached.length - 1]).exists(); i++)
            Thread.sleep(100);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        for (int i = 0; i < cached.length; i++)
            assertFalse(cached[i], new File(tmp, cached[i]).exists());
        for (int i = 0; i < others.length; i++)
            assertTrue(others[i], new File(tmp, others[i]).exists());
    }

    /** The user's policy file holds the launcher's grant but does not parse to its end: it is left as it is. */
    @Test
    public void aPolicyFileThatDoesNotParseIsLeftAsItIs() throws Exception {
        File policy = new File(DIR, "home/.java.policy");
        // The first grant is the launcher's; the last has no comma between the property name and
        // its actions, which is where parsing stops.
        String text = "grant codeBase \"http://*/fs/LAUNCHER.jar\" {\n    permission java.security.AllPermission;\n};\n"
            + "grant codeBase \"file:/opt/tools/-\" {\n    permission java.io.FilePermission \"/opt/tools/-\", \"read\";\n};\n"
            + "grant {\n    permission java.util.PropertyPermission \"user.home\" \"read\";\n};\n";
        LaunchFixture.write(policy, text);
        try {
            Thread t = new Thread() {
                public void run() {
                    PolicyTool.run();
                }
            };
            t.start();
            // PolicyTool runs on its own thread because it may block on a dialog; a thread still
            // alive after five seconds is taken to be waiting on it.
            t.join(5000);
            if (t.isAlive()) // asked to remove the launcher's grant, the user agrees
                LaunchFixture.answer("Change Policy File", new Integer(JOptionPane.YES_OPTION));
            t.join(60000);
            // The file must hold exactly the text written.
            assertEquals(text, new String(Files.readAllBytes(policy.toPath())));
        } finally {
            // Removed so the other tests see no policy file in DIR.
            policy.delete();
        }
    }
}
