/*
 * Runs DownloadArea's main in a separate JVM against a fixture element that serves from a
 * temporary folder. It then checks what the child printed, what it recorded in the preferences
 * file and what it left on disk. The element is stopped even when the child fails.
 */
package com.cisco.ctc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellatix.launcher.ElementFixture;
import sellatix.launcher.LaunchFixture;

/** DownloadArea's self-test against the stand-in element 127.0.0.84. */
public class DownloadAreaIT {
    @Rule
    public TemporaryFolder scratch = new TemporaryFolder();

    @Test
    public void theSelfTestCompletesCleansAndRecordsTheArea() throws Exception {
        File dir = scratch.getRoot();
        ElementFixture e = new ElementFixture("127.0.0.84", dir);
        try {
            Process p = LaunchFixture.java(dir, new String[] { "-cp", ElementFixture.LAUNCHER, "com.cisco.ctc.core.DownloadArea",
                "127.0.0.84" });
            // The child must exit with 0, which is waited for before anything else is read.
            assertEquals(0, p.waitFor());
        } finally {
            e.stop();
        }
        // The child writes its output to this file in the scratch folder.
        String out = ElementFixture.read(new File(dir, "out"));
        String area = "download area: host: 127.0.0.84; version: downloadarea-09.20-005";
        String expected = "old-core " + area + " is initially incomplete? true\n"
            + "old-core " + area + " complete? true\n"
            + "old-core " + area + " after cleaning is incomplete? true\n"
            + "old-core " + area + " complete? true\n"
            + "present-core download area: version: downloadarea-09.20-005 complete? true\n"
            + "unit test done!\n";
        // The regex drops every line that does not start with old-core, present-core download or
        // unit, leaving only the lines compared with expected; the full output becomes the failure
        // message.
        assertEquals(out, expected, out.replaceAll("(?m)^(?!old-core|present-core download|unit).*\n", ""));
        // The area's folder is recorded under a key named after the version.
        assertEquals(dir + "/tmp/127.0.0.84", LaunchFixture.load(new File(dir, "home/.ctcrc")).getProperty("ctc.downloadarea-09.20-005"));
        // A jar in the area's fs folder shows the area was filled, not only recorded.
        assertTrue(new File(dir, "tmp/127.0.0.84/fs/NET.jar").exists());
    }
}
