/*
 * Compiles two small class folders with the system Java compiler and checks the text
 * ClassDiffUtil.main prints when comparing them. The left folder holds p.A with alpha and zeta,
 * p.Gone, and a class in sellatix.cms.model. The right holds only p.A with alpha and zulu.
 */
package sellatix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellatix.launcher.LaunchFixture;

public class ClassDiffUtilTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File left;
    private static File right;

    /**
     * Writes each source to S<i>.java in the folder and compiles them all with -d into that same
     * folder; the classes are not public, so the file names need not match them.
     */
    private static File classes(String name, String[] sources) throws Exception {
        File dir = tmp.newFolder(name);
        String[] args = new String[sources.length + 2];
        args[0] = "-d";
        args[1] = dir.getPath();
        for (int i = 0; i < sources.length; i++) {
            File src = new File(dir, "S" + i + ".java");
            LaunchFixture.write(src, sources[i]);
            args[i + 2] = src.getPath();
        }
        ToolProvider.getSystemJavaCompiler().run(null, null, null, args);
        return dir;
    }

    @BeforeClass
    public static void compile() throws Exception {
        left = classes("left", new String[] {
            "package p; class A { public void alpha() {} public void zeta() {} }",
            "package p; class Gone {}",
            "package sellatix.cms.model; class FooModel {}"});
        right = classes("right", new String[] {
            "package p; class A { public void alpha() {} public void zulu() {} }"});
    }

    /**
     * Builds the argument list with options first, then the left and right folders as file URIs,
     * then the classes p.A and p.Gone.
     */
    private static String run(String[] opts) {
        String[] args = new String[opts.length + 4];
        System.arraycopy(opts, 0, args, 0, opts.length);
        args[opts.length] = left.toURI().toString();
        args[opts.length + 1] = right.toURI().toString();
        args[opts.length + 2] = "p.A";
        args[opts.length + 3] = "p.Gone";
        return main(args);
    }

    private static String main(String[] args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Output is captured with auto-flush, and the old stream is restored in finally even if
        // main throws.
        System.setOut(new PrintStream(out, true));
        try {
            ClassDiffUtil.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /** Equal method counts with the difference last: both sides' trailing methods are reported. */
    @Test
    public void reportsTrailingDifferencesAndMissingClasses() {
        // Both sides of p.A have two methods and share only alpha, so zeta is reported as left
        // only and zulu as right only; p.Gone exists only on the left.
        String out = run(new String[0]);
        assertTrue(out, out.indexOf("left only: ") >= 0 && out.indexOf("zeta") >= 0);
        assertTrue(out, out.indexOf("right only: ") >= 0 && out.indexOf("zulu") >= 0);
        assertTrue(out, out.indexOf("p.Gone new to left") >= 0);
    }

    @Test
    public void leftAndRightOptionsLimitTheReport() {
        String out = run(new String[] {"-l"});
        assertTrue(out, out.indexOf("zeta") >= 0);
        assertFalse(out, out.indexOf("zulu") >= 0);
        out = run(new String[] {"-r"});
        assertTrue(out, out.indexOf("zulu") >= 0);
        assertFalse(out, out.indexOf("zeta") >= 0);
    }

    /** With no class named, the model classes are diffed; a class path folder that does not exist holds none. */
    @Test
    public void theModelScanPassesOverAMissingFolder() {
        String missing = new File(tmp.getRoot(), "missing").toURI().toString();
        // The left side is a path of two URIs joined by a semicolon, the second naming a folder
        // that was never made.
        String out = main(new String[] {left.toURI() + ";" + missing, right.toURI().toString()});
        assertTrue(out, out.indexOf("FooModel new to left") >= 0);
    }
}
