/*
 * Checks JreChooser's command-line listing of JRE folders and the current JRE requirements. The
 * first test swaps System.out for a buffer to capture main's output and restores it in finally, so
 * later tests print normally.
 */
package com.cisco.ctc.core.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cisco.ctc.core.JreReqs;
import com.cisco.ctc.core.JreVersion;

import sellatix.launcher.LaunchFixture;

public class JreChooserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsTheVersionOfEachJre() throws Exception {
        String home = System.getProperty("java.home");
        File old = LaunchFixture.jre(tmp.getRoot(), "1.5.0_22");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // The running JRE's home and a fixture JRE folder, in that order.
            JreChooser.main(new String[] { home, old.getPath() });
        } finally {
            System.setOut(stdout);
        }
        // One line per argument, as path -> version, in argument order; the fixture JRE reports
        // the version it was made with.
        assertEquals(home + " -> " + System.getProperty("java.version") + "\n" + old + " -> 1.5.0_22\n", out.toString());
    }

    @Test
    public void theCurrentRequirementsAreJre5Only() {
        // The requirements must accept a 1.5 update as tested, reject 1.4.2, and recommend 1.5.
        assertTrue(JreReqs.CURRENT.isTested(new JreVersion("1.5.0_22")));
        assertFalse(JreReqs.CURRENT.meetsReqs(new JreVersion("1.4.2")));
        assertEquals("1.5", JreReqs.CURRENT.getRecommended().toString());
    }
}
