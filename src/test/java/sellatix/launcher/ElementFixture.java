package sellatix.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in element (stubs/element) serving a copy of the built docroot (target/element: the
 * version texts and the client jars) on a loopback address, and the launcher run against it, each
 * as a process. Every run gets the fixture's own user.home, java.io.tmpdir and
 * ctc.logFile.directory, is headless and shows no download window.
 */
public class ElementFixture {
    public static final String BUILD = System.getProperty("build.dir");
    public static final String LAUNCHER = System.getProperty("launcher.jar");
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    public final File docroot, home, tmp, log;
    private final File scratch;
    private final Process element;
    private int exit;

    /** Starts the element on address (127.0.0.x, port 80), with its files under scratch. */
    public ElementFixture(String address, File scratch) throws Exception {
        this.scratch = scratch;
        docroot = new File(scratch, "docroot");
        copy(new File(BUILD, "element"), docroot);
        home = new File(scratch, "home");
        tmp = new File(scratch, "tmp");
        log = new File(scratch, "log");
        home.mkdirs();
        tmp.mkdirs();
        log.mkdirs();
        element = new ProcessBuilder(new String[] {JAVA, "-cp", BUILD + "/stubs", "element.ElementServer", address,
            docroot.getPath()}).redirectErrorStream(true).redirectOutput(new File(scratch, "element.out")).start();
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(address, 80), 1000);
                s.close();
                break;
            } catch (IOException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    public void stop() {
        element.destroy();
    }

    /** Runs java with the fixture's options, then these (JVM options, class or -jar, arguments); returns its output. */
    public String run(String[] command) throws Exception {
        ArrayList cmd = new ArrayList(Arrays.asList(new String[] {JAVA, "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-Djava.io.tmpdir=" + tmp, "-Dctc.logFile.directory=" + log,
            "-Dctc.download.showui=false"}));
        cmd.addAll(Arrays.asList(command));
        File out = new File(scratch, "run.out");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroy();
            throw new IOException("still running after 60 s: " + cmd);
        }
        exit = p.exitValue();
        return read(out);
    }

    /** Runs java -jar LAUNCHER.jar with the arguments, its output on the console; returns that output. */
    public String launch(String[] args) throws Exception {
        ArrayList cmd = new ArrayList(Arrays.asList(new String[] {"-Dctc.console.available=true",
            "-Dctc.debug.excsysout=true", "-jar", LAUNCHER}));
        cmd.addAll(Arrays.asList(args));
        return run((String[]) cmd.toArray(new String[0]));
    }

    /** The exit status of the last run. */
    public int exit() {
        return exit;
    }

    /** What the element has printed: a line per request. */
    public String requests() throws IOException {
        return read(new File(scratch, "element.out"));
    }

    public void write(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(docroot, path));
        out.write(data);
        out.close();
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++)
                copy(new File(from, names[i]), new File(to, names[i]));
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
