/*
 * Each test drives the DebugManager singleton by passing command strings to exec and capturing
 * what it prints through an added PrintStream. That stream is removed in finally, so the shared
 * singleton stops writing to this buffer once the test ends. The first test covers abbreviated
 * command names, wrong argument forms and "!!" history replay. The second checks that dumping
 * exceptions leaves the exception buffer's size unchanged.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DebugManagerTest {
    @Test
    public void commandsMatchByPrefixAndArgumentCountAndRepeatFromHistory() {
        DebugManager dbm = DebugManager.instance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true);
        dbm.addPrintStream(ps, false);
        try {
            // Both words are shortened ("sy" and "dumpT"), yet the dump still runs, with a stack
            // header and "\tat " frame lines.
            dbm.exec("sy dumpT 0");
            String dump = out.toString();
            assertTrue(dump, dump.indexOf("Dumping Stack for") >= 0 && dump.indexOf("\tat ") >= 0);
            // Cleared so the count below sees only the output of the next two calls.
            out.reset();
            dbm.exec("Sys dumpThread");
            dbm.exec("Sys dumpThread x");
            // With limit -1, split keeps trailing empty pieces, so three pieces mean exactly two
            // "Syntax error" occurrences, one for each call above.
            assertEquals(out.toString(), 3, out.toString().split("Syntax error", -1).length);
            out.reset();
            // The last command in history is "sy dumpT 0", not either call that failed with a
            // syntax error.
            dbm.exec("!!");
            // Replay first echoes the recalled command after "->", then runs it again.
            assertTrue(out.toString(), out.toString().startsWith("->sy dumpT 0"));
            assertTrue(out.toString(), out.toString().indexOf("Dumping Stack for") >= 0);
        } finally {
            dbm.removePrintStream(ps);
        }
    }

    @Test
    public void dumpingTheExceptionsKeepsTheBufferAsItWas() {
        DebugManager dbm = DebugManager.instance();
        RootDebug root = dbm.getRoot();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true);
        dbm.addPrintStream(ps, false);
        try {
            // Emptied first so the size checked below counts only this test's traces.
            root.resetExceptionBuffer();
            root.rootPrintStackTrace(new Exception("first"));
            root.rootPrintStackTrace(new Exception("second"));
            dbm.exec("dumpExceptions");
            dbm.exec("dumpExceptions");
            assertTrue(out.toString(), out.toString().indexOf("java.lang.Exception: first") >= 0);
            // The two traces above give four entries; the two dumps must add none.
            assertEquals(4, root.getExceptionBuffer().size());
        } finally {
            dbm.removePrintStream(ps);
            // Emptied again so later tests do not see these exceptions.
            root.resetExceptionBuffer();
        }
    }
}
