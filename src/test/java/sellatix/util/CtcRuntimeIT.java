/*
 * Runs CtcRuntime against a local element server with a preferred JRE whose java reports 1.8, and
 * answers the dialogs it shows from the test thread. Each launch runs exec on a thread of its own,
 * since exec waits on those dialogs. The tests then check which JRE ends up in the preferences and
 * what arguments its bin/java received. The last test runs CtcRuntime.main in a child JVM and
 * checks that it empties the temp folder, the download areas and the stored settings.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sellatix.cms.ui.JreInfoPane;
import sellatix.launcher.ElementFixture;
import sellatix.launcher.LaunchFixture;

/**
 * The JRE the launcher is started with, chosen in the "Select JRE" dialog, and the cache deletion
 * of CtcRuntime.main, against the stand-in element 127.0.0.82. Needs a display.
 */
public class CtcRuntimeIT {
    /**
     * Initialized when the class loads, so user.home and java.io.tmpdir already point at fresh
     * folders under DIR before start() opens the preferences.
     */
    private static final File DIR = LaunchFixture.useTempFolders();
    private static final String NODE = "127.0.0.82";
    private static Preferences prefs;
    private static ElementFixture element;
    private static File old;
    /**
     * Set by the launch thread; the test reads it only after join, which makes the write visible.
     */
    private Exception failure;

    @BeforeClass
    public static void start() throws Exception {
        // the applet's preferences
        prefs = Preferences.setDefault(Preferences.getDefaultLauncherPrefsFileName(), true);
        element = new ElementFixture(NODE, new File(DIR, "element"));
        old = LaunchFixture.jre(new File(DIR, "jre18"), "1.8.0_202");
    }

    @AfterClass
    public static void stop() {
        element.stop();
        LaunchFixture.stopAll();
    }

    /** Launches on a thread of its own with the unsupported JRE 1.8 as the preferred one, and makes the choice. */
    private Thread launch(String choice) throws Exception {
        // Stored before exec starts, so CtcRuntime finds the 1.8 JRE as the preferred one and asks
        // about it.
        prefs.setProperty("ctc.launcher", "CTC0920.jre", old + "/bin/java");
        prefs.store();
        Thread t = new Thread() {
            public void run() {
                try {
                    new CtcRuntime(NODE).exec();
                } catch (Exception e) {
                    failure = e;
                }
            }
        };
        t.start();
        // The dialog's message is a JreInfoPane naming the preferred JRE's java.
        JreInfoPane pane = (JreInfoPane) LaunchFixture.answer("Select JRE", choice);
        assertEquals(old + "/bin/java", pane.getJreDir());
        return t;
    }

    private static void choose(final File dir) throws Exception {
        final JFileChooser fc = (JFileChooser) LaunchFixture.find("Open", JFileChooser.class);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fc.setSelectedFile(dir);
                fc.approveSelection();
            }
        });
    }

    /** Answers the warning that jre is not the recommended one, waits for the launch and returns the arguments jre got. */
    private String launched(Thread t, File jre) throws Exception {
        LaunchFixture.answer("JRE Version Not Recommended", new Integer(JOptionPane.OK_OPTION));
        t.join(60000);
        assertNull(failure);
        assertEquals(jre + "/bin/java", prefs.getProperty("ctc.launcher", "CTC0920.jre", null));
        // The JRE's script writes its arguments with echo, which ends them with a newline, so
        // waiting for a newline waits for the full line.
        return LaunchFixture.waitFor(new File(jre, "bin/java.args"), "\n");
    }

    @Test
    public void aDifferentJreChosenInTheDialogStartsTheLauncher() throws Exception {
        Thread t = launch("Select a different JRE");
        File chosen = LaunchFixture.jre(new File(DIR, "jre16"), "1.6.0_45");
        choose(chosen);
        String args = launched(t, chosen);
        assertTrue(args, args.matches("-Xmx256m -jar " + DIR + "/tmp/ctc-LAUNCHER\\d+\\.jar " + NODE + "\n"));
    }

    @Test
    public void theCurrentJreChosenInTheDialogStartsTheLauncher() throws Exception {
        launched(launch("Select current JRE"), old);
    }

    @Test
    public void aFolderWithoutJavaIsRefusedWithItsMessage() throws Exception {
        Thread t = launch("Select a different JRE");
        // DIR holds no bin/java, so the dialog comes back with the refusal message; answering Quit
        // makes exec fail.
        choose(DIR);
        assertEquals("The directory you selected does not contain java.\n\nPlease select a JRE to use for launching CTC.",
            LaunchFixture.answer("Select JRE", "Quit"));
        t.join(60000);
        assertEquals("No Java Runtime Enviornment selected.", failure.getMessage());
    }

    @Test
    public void mainDeletesTheCachedJarsTheDownloadAreasAndTheirPreferences() throws Exception {
        File dir = new File(DIR, "main");
        File tmp = new File(dir, "tmp");
        LaunchFixture.write(new File(tmp, "ctc-LAUNCHER1.jar"), "jar");
        LaunchFixture.write(new File(tmp, "ctc-NET2.jar"), "jar");
        Properties ctc = new Properties();
        ctc.setProperty("ctc.launcher.ctc-jar-NET", tmp + "/ctc-NET2.jar");
        LaunchFixture.areas(new File(dir, "areas"), new String[] { "09.20-005" }, ctc);
        LaunchFixture.store(ctc, new File(dir, "home/.ctcrc"));
        // The child gets dir/home and dir/tmp through JAVA_TOOL_OPTIONS, so it finds the .ctcrc
        // written above and the two jars in tmp.
        Process p = LaunchFixture.java(dir, new String[] { "-cp", ElementFixture.LAUNCHER, "sellatix.util.CtcRuntime" });
        assertEquals(0, p.waitFor());
        assertEquals(0, tmp.list().length);
        assertFalse(new File(dir, "areas").exists());
        assertEquals(new Properties(), LaunchFixture.load(new File(dir, "home/.ctcrc")));
    }
}
