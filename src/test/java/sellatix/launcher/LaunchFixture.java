package sellatix.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper for the launches, the JRE choice, the cache and the download areas: a user.home and
 * java.io.tmpdir of their own, for this JVM or for a JVM started with them together with the JVMs
 * it starts; dialogs answered as a user would; stand-in JREs; recorded download areas.
 */
public class LaunchFixture {
    private static List processes = new ArrayList();

    /** Points this JVM's user.home and java.io.tmpdir at new folders home and tmp; returns their parent. */
    public static File useTempFolders() {
        try {
            File dir = Files.createTempDirectory("launch").toFile();
            new File(dir, "home").mkdir();
            new File(dir, "tmp").mkdir();
            System.setProperty("user.home", dir + "/home");
            System.setProperty("java.io.tmpdir", dir + "/tmp");
            return dir;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts java with the arguments; it and the JVMs it starts use dir/home and dir/tmp. Its output goes to dir/out. */
    public static Process java(File dir, String[] args) throws IOException {
        new File(dir, "home").mkdirs();
        new File(dir, "tmp").mkdirs();
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        for (int i = 0; i < args.length; i++)
            cmd.add(args[i]);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "out"));
        pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + dir + "/home -Djava.io.tmpdir=" + dir + "/tmp");
        Process p = pb.start();
        processes.add(p);
        return p;
    }

    /** Starts java -cp the stand-ins with the arguments, its output added to log; waits until log holds ready. */
    public static void stub(List args, final StringBuffer log, String ready) throws Exception {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(ElementFixture.BUILD + "/stubs");
        cmd.addAll(args);
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        processes.add(p);
        Thread t = new Thread() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    for (String line; (line = r.readLine()) != null;)
                        log.append(line).append('\n');
                } catch (IOException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        waitFor(log, ready);
    }

    /** Waits up to 10 s for log to hold the text. */
    public static void waitFor(StringBuffer log, String text) throws InterruptedException {
        for (int i = 0; i < 100 && log.indexOf(text) < 0; i++)
            Thread.sleep(100);
        if (log.indexOf(text) < 0)
            throw new AssertionError(text + " not in " + log);
    }

    /** Ends every process started here and the processes they started. */
    public static void stopAll() {
        for (Iterator i = processes.iterator(); i.hasNext();) {
            Process p = (Process) i.next();
            for (Iterator d = p.descendants().iterator(); d.hasNext();)
                ((ProcessHandle) d.next()).destroy();
            p.destroy();
        }
    }

    /** Waits up to 60 s for the file to hold the text; returns the file's text. */
    public static String waitFor(File f, String text) throws Exception {
        String s = "";
        for (int i = 0; i < 600 && s.indexOf(text) < 0; i++, Thread.sleep(100))
            s = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        if (s.indexOf(text) < 0)
            throw new AssertionError(text + " not in " + f + ": " + s);
        return s;
    }

    /** The first component of the type in a showing window with the title, waited for up to 60 s. */
    public static Component find(String title, Class type) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Window[] ws = Window.getWindows();
            for (int j = 0; j < ws.length; j++) {
                String t = ws[j] instanceof Dialog ? ((Dialog) ws[j]).getTitle()
                    : ws[j] instanceof Frame ? ((Frame) ws[j]).getTitle() : null;
                Component c = ws[j].isShowing() && title.equals(t) ? find(ws[j], type) : null;
                if (c != null)
                    return c;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    private static Component find(Component c, Class type) {
        if (type.isInstance(c))
            return c;
        Component[] cs = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (int i = 0; i < cs.length; i++) {
            Component f = find(cs[i], type);
            if (f != null)
                return f;
        }
        return null;
    }

    /** Answers the dialog with the title as a click on the value would; returns its message. */
    public static Object answer(String title, final Object value) throws InterruptedException {
        final JOptionPane pane = (JOptionPane) find(title, JOptionPane.class);
        // The dialog clears its value when it handles its own showing, an event it posts just after
        // it shows; a value set before that is lost and the dialog reads as closed.
        Thread.sleep(200);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                pane.setValue(value);
            }
        });
        return pane.getMessage();
    }

    /**
     * A stand-in JRE in dir: bin/java tells the version to -version and writes any other
     * arguments to bin/java.args; lib/rt.jar names the version in its manifest.
     */
    public static File jre(File dir, String version) throws IOException {
        File java = new File(dir, "bin/java");
        write(java, "#!/bin/sh\nif [ \"$1\" = -version ]; then echo 'java version \"" + version
            + "\"' >&2; else echo \"$@\" > \"$0.args\"; fi\n");
        java.setExecutable(true);
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        new File(dir, "lib").mkdirs();
        new JarOutputStream(new FileOutputStream(new File(dir, "lib/rt.jar")), m).close();
        return dir;
    }

    /**
     * Download areas of the versions under root, each holding the built launcher and one core
     * file, recorded in prefs as DownloadArea records them.
     */
    public static void areas(File root, String[] versions, Properties prefs) throws IOException {
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < versions.length; i++) {
            File dir = new File(root, versions[i]);
            new File(dir, "fs").mkdirs();
            Files.copy(new File(ElementFixture.LAUNCHER).toPath(), new File(dir, "fs/LAUNCHER.JAR").toPath());
            write(new File(dir, "fs/core.jar"), "core");
            write(new File(dir, "getCtcFiles"), "fs/LAUNCHER.JAR\nfs/core.jar");
            prefs.setProperty("ctc.downloadarea-" + versions[i], dir.getPath());
            list.append(i == 0 ? "" : "\n").append("downloadarea-" + versions[i] + ";getCtcFiles;fs/LAUNCHER.JAR");
        }
        prefs.setProperty("ctc.downloadareas", list.toString());
    }

    public static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes());
        out.close();
    }

    public static void store(Properties p, File f) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        p.store(out, null);
        out.close();
    }

    public static Properties load(File f) throws IOException {
        Properties p = new Properties();
        InputStream in = Files.newInputStream(f.toPath());
        p.load(in);
        in.close();
        return p;
    }
}
