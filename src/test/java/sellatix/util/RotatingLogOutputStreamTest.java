/*
 * Writes a single byte and a byte array to a RotatingLogOutputStream whose folder does not exist,
 * then flushes and closes it; the test passes if none of these calls throws.
 */
package sellatix.util;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

public class RotatingLogOutputStreamTest {
    @Test
    public void aMissingLogFolderLosesTheTextWithoutThrowing() throws Exception {
        // the once-a-process warning dialog is not this test's matter
        Field warned = RotatingLogOutputStream.class.getDeclaredField("userWarned");
        warned.setAccessible(true);
        // The field is static, so the instance argument is null; setting it to true stops the
        // dialog from appearing.
        warned.setBoolean(null, true);
        // nanoTime makes the folder name unique, so it surely does not exist.
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-log-folder-" + System.nanoTime());
        RotatingLogOutputStream out = new RotatingLogOutputStream(missing.getPath(), "ctc-log");
        out.write('x');
        out.write("a line\n".getBytes());
        out.flush();
        out.close();
    }
}
