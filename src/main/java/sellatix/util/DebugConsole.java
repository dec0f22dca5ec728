package sellatix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The debug front-end on the process's own console: each line typed on standard input runs
 * through DebugManager, and its output goes to standard output.
 */
public class DebugConsole extends Thread {
    private static DebugConsole instance;

    private DebugConsole() {
        super("DebugConsole");
        setDaemon(true);
        // attached before the thread starts, so lines the caller prints next (the boot pause
        // prompt) reach the console
        DebugManager.instance().addPrintStream(System.out);
    }

    public static synchronized void startInstance() {
        if (instance == null) {
            instance = new DebugConsole();
            instance.start();
        }
    }

    public void run() {
        DebugManager dbm = DebugManager.instance();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            boolean done = false;
            while (!done) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                try {
                    done = dbm.exec(line);
                } catch (Exception e) {
                    System.out.println("Exception occurred: " + e);
                }
            }
        } catch (IOException e) {
            KDebug.printStackTrace(e);
        } finally {
            dbm.removePrintStream(System.out);
        }
    }
}
