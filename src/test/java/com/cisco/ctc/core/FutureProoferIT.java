package com.cisco.ctc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import sellatix.launcher.ElementFixture;
import sellatix.launcher.LaunchFixture;
import sellatix.util.CtcRuntime;
import sellatix.util.Preferences;

/**
 * A launch through the newest launcher jar (the built one) when the running JRE is older than
 * that launcher requires: its FutureProofer gives the arguments, and the JRE comes from the
 * JreChooser dialog. Needs a display.
 */
public class FutureProoferIT {
    private static final File DIR = LaunchFixture.useTempFolders();
    private Exception failure;

    static {
        System.setProperty("java.version", "1.3.1");
    }

    @Test
    public void theFutureLauncherStartsWithTheJreChosenForIt() throws Exception {
        Preferences prefs = Preferences.setDefault(Preferences.getDefaultLauncherPrefsFileName(), true);
        prefs.setProperty("ctc.launcher", "ctc-jar-futurelauncher", ElementFixture.LAUNCHER);
        prefs.store();
        final File jre = LaunchFixture.jre(new File(DIR, "jre16"), "1.6.0_45");
        Thread t = new Thread() {
            public void run() {
                try {
                    new CtcRuntime("127.0.0.83").exec();
                } catch (Exception e) {
                    failure = e;
                }
            }
        };
        t.start();
        final JFileChooser fc = (JFileChooser) LaunchFixture.find("Java Directory Selection", JFileChooser.class);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fc.setSelectedFile(jre);
                fc.approveSelection();
            }
        });
        // 1.6 is at or past the launcher's tested maximum
        LaunchFixture.answer("Select JRE", new Integer(JOptionPane.OK_OPTION));
        t.join(60000);
        assertNull(failure);
        assertEquals("-jar " + ElementFixture.LAUNCHER + " 127.0.0.83\n", LaunchFixture.waitFor(new File(jre, "bin/java.args"), "\n"));
        assertEquals(jre + "/bin/java", prefs.getProperty("ctc.launcher", "CTC0920.jre", null));
    }
}
