/*
 * Writes ini files into a temporary folder and loads them with Preferences.instance(path). The
 * tests check lookup by section and key, and that keys from a CTC.include file are read but not
 * written back by store. They also check that a system property with the same full "section.key"
 * name overrides the file, and that a file that fails to load is not stored over.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellatix.launcher.LaunchFixture;

public class PreferencesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storedValuesReadBackAndIncludesStayOutOfTheFile() throws Exception {
        File inc = tmp.newFile("inc.ini");
        LaunchFixture.write(inc, "CTC.shared=fromInclude\nCTC.both=fromInclude\n");
        File main = tmp.newFile("main.ini");
        // Backslashes become forward slashes because properties syntax treats a backslash as an
        // escape, which would spoil a Windows path.
        LaunchFixture.write(main, "CTC.include=" + inc.getPath().replace('\\', '/') + "\nCTC.both=fromMain\n");

        Preferences prefs = Preferences.instance(main.getPath());
        assertEquals("fromInclude", prefs.getProperty("CTC", "shared", null));
        // For a key in both files, the main file's value wins over the included one.
        assertEquals("fromMain", prefs.getProperty("CTC", "both", null));
        prefs.setProperty("CTC", "set", "value");
        prefs.store();

        Properties stored = LaunchFixture.load(main);
        assertEquals("value", stored.getProperty("CTC.set"));
        // Keys that came from the include are not written into the main file.
        assertEquals(null, stored.getProperty("CTC.shared"));
        File copy = new File(tmp.getRoot(), "copy.ini");
        // store with a path and a comment writes elsewhere, and loading that copy gives the set
        // value back.
        prefs.store(copy.getPath(), "copy");
        assertEquals("value", Preferences.instance(copy.getPath()).getProperty("CTC", "set", null));
    }

    @Test
    public void systemPropertyOfTheSameFullNameWins() throws Exception {
        File main = tmp.newFile("sys.ini");
        LaunchFixture.write(main, "CTC.prefTestKey=fromFile\n");
        // Cleared in finally so no other test sees this override.
        System.setProperty("CTC.prefTestKey", "fromSystem");
        try {
            assertEquals("fromSystem", Preferences.instance(main.getPath()).getProperty("CTC", "prefTestKey", null));
        } finally {
            System.clearProperty("CTC.prefTestKey");
        }
    }

    /** A file that cannot be read, here for a Windows path written with single backslashes, is left as it is. */
    @Test
    public void aFileThatCannotBeReadIsNotStoredOver() throws Exception {
        File main = tmp.newFile("unread.ini");
        String text = "CTC.keep=mine\nCTC.jre=C:\\users\\me\\jre\\bin\\java\n";
        LaunchFixture.write(main, text);

        Preferences prefs = Preferences.instance(main.getPath());
        prefs.setProperty("CTC", "set", "value");
        try {
            prefs.store();
            // store must throw IOException rather than write the file.
            fail("stored over " + main);
        } catch (IOException e) {
            // not stored
        }
        // The file keeps its exact original text.
        assertEquals(text, new String(Files.readAllBytes(main.toPath())));
    }
}
