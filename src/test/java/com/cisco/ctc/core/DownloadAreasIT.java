/*
 * Records two download areas in a preferences file, runs DownloadAreas.main in this JVM, and
 * expects every area folder and every recorded preference to be gone.
 */
package com.cisco.ctc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

import sellatix.launcher.LaunchFixture;

/** DownloadAreas.main cleaning up the download areas that the preferences record. */
public class DownloadAreasIT {
    /**
     * Made once for the class; the areas folder and the preferences file both live under it.
     */
    private static final File DIR = LaunchFixture.useTempFolders();

    @Test
    public void mainCleansUpEveryRecordedArea() throws Exception {
        Properties prefs = new Properties();
        LaunchFixture.areas(new File(DIR, "areas"), new String[] { "09.10-001", "09.20-005" }, prefs);
        LaunchFixture.store(prefs, new File(DIR, "home/.ctcrc"));
        DownloadAreas.main(new String[0]);
        assertFalse(new File(DIR, "areas").exists());
        // An empty Properties means every key written for the areas was removed.
        assertEquals(new Properties(), LaunchFixture.load(new File(DIR, "home/.ctcrc")));
    }
}
