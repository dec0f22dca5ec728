/*
 * Feeds the debug console three lines on a replaced System.in. From the captured System.out it
 * checks that the console runs the first echo, says goodbye on quit and never reaches the last
 * line.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;

import org.junit.Test;

public class DebugConsoleTest {
    @Test
    public void consoleRunsPipedLinesUntilQuit() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream("echo piped\nquit\necho after\n".getBytes()));
        System.setOut(new PrintStream(buf, true));
        try {
            DebugConsole.startInstance();
            // Joins the console's thread, found by its name, for up to 10 s so its output is
            // complete before the streams are restored.
            Iterator it = Thread.getAllStackTraces().keySet().iterator();
            while (it.hasNext()) {
                Thread t = (Thread) it.next();
                if (t.getName().equals("DebugConsole"))
                    t.join(10000);
            }
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String s = buf.toString();
        assertTrue(s, s.indexOf("piped") >= 0 && s.indexOf("Goodbye") >= 0);
        assertEquals(s, -1, s.indexOf("after"));
    }
}
