package com.cisco.ctc.core.launcher;

import sellatix.util.KEMC;
import sellatix.util.KErrorMsg;

import com.cisco.ctc.core.IJreReqs;
import com.cisco.ctc.core.JreVersion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This class displays a file chooser dialog. When a JRE can be selected meeting
 * the CTC requirements and given by a user the dialog closes.
 * 
 */
public class JreChooser extends JDialog implements ActionListener {
    // the JFileChooser
    private JFileChooser fc;

    // Last directory selected, used as the starting directory of the next
    // chooser.
    private static String lastDir = null;

    // A way for the caller to know when the dialog has closed along with
    // retrieving the chosen value.
    private Object lock = new Object();

    private boolean done = false;

    private JreVersion pickedJreVersion = null;

    private File pickedJreDir = null;

    private IJreReqs reqs;

    /**
     * Constructor.
     * 
     * @param parent
     *                the owning frame
     * @param reqs
     *                the JRE requirements
     * @param release
     *                the launcher release number, shown in the requirements
     *                border title
     */
    public JreChooser(Frame parent, IJreReqs reqs, String release) {
        // Modal, so showing the dialog blocks the caller. getJavaDirectory() and getJavaVersion()
        // wait separately on the done flag that dispose() sets.
        super(parent, "Java Directory Selection", true);
        getContentPane().setLayout(new BorderLayout());

        JPanel info = new JPanel(new BorderLayout());
        info.setBorder(BorderFactory
                .createTitledBorder("Java Version Requirements for CTC R"
                        + release));
        JPanel instructions = new JPanel(new GridLayout(2, 2));
        instructions.add(new JLabel("Minimum Java Version:  ", JLabel.RIGHT));
        instructions.add(new JLabel(reqs.getMinimum().toString()));
        instructions.add(new JLabel("Recommended Java Version:  ",
                JLabel.RIGHT));
        instructions.add(new JLabel(reqs.getRecommended().toString()));

        JTextArea area = new JTextArea();
        // This text only informs the user. Whether a version is accepted is decided by
        // reqs.meetsReqs() and reqs.isUntested() in actionPerformed().
        area.append("\nSelecting a Java version greater or equal to "
                + reqs.getMaximum().toString()
                + " will be allowed but may cause unexpected issues using"
                + " the software");
        area.setWrapStyleWord(true);
        area.setLineWrap(true);
        // Uses the dialog's background so the text area reads as a label and not as an input
        // field.
        area.setBackground(this.getBackground());

        info.add(instructions, BorderLayout.NORTH);
        info.add(area);

        // lastDir is static, so each new chooser opens where the previous one was left. A null
        // lastDir gives JFileChooser's default directory.
        fc = new JFileChooser(lastDir);
        fc.setBorder(BorderFactory.createEmptyBorder(20, 5, 10, 5));
        // The user picks a Java home directory, not the executable. getJreDir() then looks for
        // bin/java under it.
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setApproveButtonText("Select Directory");

        getContentPane().add(info, BorderLayout.NORTH);
        getContentPane().add(fc, BorderLayout.CENTER);
        // This listener receives both the approve and the cancel action from the chooser.
        fc.addActionListener(this);

        // Closing the window goes through dispose(), which releases the waiters with pickedJreDir
        // and pickedJreVersion still null.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.reqs = reqs;
        pack();
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension size = kit.getScreenSize();
        Dimension me = this.getSize();
        // Centers the dialog. For example, a 1280x1024 screen and a 500x400 dialog give a location
        // of (390, 312).
        setLocation((size.width - me.width) / 2, (size.height - me.height) / 2);
    }

    /**
     * Override dispose to signal the owner it is time to retrieve the return
     * value.
     */
    public void dispose() {
        super.dispose();
        // Every way of closing ends here: cancel, window close, or an accepted choice. notifyAll
        // wakes both getters if both are waiting.
        synchronized (lock) {
            done = true;
            lock.notifyAll();
        }
    }

    /**
     * Used by the owner to pause and wait for the dialog to close.
     * 
     * @return a File representing the directory chosen.
     */
    public File getJavaDirectory() {
        // Blocks until dispose() has run. Returns null if the thread is interrupted, or if the
        // dialog closed without an accepted choice.
        synchronized (lock) {
            while (!done) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        return pickedJreDir;
    }

    /**
     * Same waiting contract as getJavaDirectory(), but returns the version of the accepted JRE.
     */
    public JreVersion getJavaVersion() {
        synchronized (lock) {
            while (!done) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        return pickedJreVersion;
    }

    /**
     * Process the callback from the JFileChooser.
     * 
     * @param event
     *                the ActionEvent
     */
    public void actionPerformed(ActionEvent event) {
        // Canceled the dialog close and return.
        if (event.getActionCommand() == JFileChooser.CANCEL_SELECTION) {
            dispose();
            // A directory has been chosen. Make sure it looks ok
            // by running its java executable to get the version. If this
            // is ok save the chosen directory and close the dialog.
        } else {
            File dir = fc.getSelectedFile();
            // Recorded even when the choice is later rejected, so the next chooser reopens at this
            // directory.
            lastDir = dir.getAbsolutePath();
            // here we really want the jre dir to be set to the jre
            // directory under the selected directory
            File jreDir;
            try {
                // Accepts a Java home or its bin or lib directory, and prefers a nested jre
                // directory when one exists.
                jreDir = getJreDir(dir);
            } catch (Exception ex) {
                // Returns without closing, so the user can pick again.
                JOptionPane.showMessageDialog(null, "Invalid Java Directory:"
                        + ex.toString(), "Invalid Java Directory",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            JreVersion ver;
            try {
                // Runs the chosen java executable. A process failure keeps the dialog open.
                ver = getRtJarVer(jreDir);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null,
                        "Cannot get Java version:" + ex.getMessage(),
                        "Invalid Java Runtime", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (reqs.meetsReqs(ver)) {
                // Cancel keeps the chooser open. OK, or closing the confirm box (the default
                // branch), accepts the version.
                if (reqs.isUntested(ver)) {
                    // if the JRE version is untested check with the user
                    // that this is ok. We do this before we
                    // set the done flag so we don't "race" with the caller.
                    switch (JOptionPane.showConfirmDialog(
                            this,
                            KErrorMsg.getString(
                                    KEMC.WID_JRE_VERSION_NOT_RECOMMENDED_P1,
                                    ver), "Select JRE",
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE)) {
                    case JOptionPane.CANCEL_OPTION:
                        return;
                    default:
                        // continue
                    }
                }
                // These fields are set before dispose(), so the getters see them once they are
                // released.
                pickedJreDir = jreDir;
                pickedJreVersion = ver;
                done = true;
                dispose();
            } else {
                // The dialog stays open after a rejection.
                JOptionPane.showMessageDialog(null,
                        "Selected Java version " + ver
                                + " does not meet requirements",
                        "Invalid Java Version", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Constructs a File object corresponding to the JRE directory.
     * 
     * @param dir
     *                A File representing a path to a Java directory, or a bin
     *                or lib directory under it.
     * @return A File object giving the full path to the JRE
     *         directory.
     * @exception IOException
     *          if the java executable cannot be found there
     */
    public static File getJreDir(File dir) throws IOException {
        // A trailing bin or lib directory, matched ignoring case, is replaced by its parent. For
        // example, /opt/jdk/bin becomes /opt/jdk, then /opt/jdk/jre is used if it is a directory
        // and /opt/jdk otherwise.
        if (dir.getName().equalsIgnoreCase("bin")
                || dir.getName().equalsIgnoreCase("lib")) {
            dir = dir.getParentFile();
        }
        File f = new File(dir, "jre");
        if (!f.isDirectory()) {
            f = dir;
        }

        File fexe = getJavaCmd(f);
        // Only existence is checked here. Whether the file runs is found out later by
        // getRtJarVer().
        if (!fexe.exists()) {
            throw new IOException("Cannot find:" + fexe);
        }
        return f;

    }

    /**
     * Private helper class to extract Java version info from exec()'d
     * java -version input/error streams.
     */
    private static class JavaVersionMatcher implements Runnable {
        private Pattern vP;

        private InputStream in;

        private IOException exception;

        private JreVersion jreVersion;

        private Thread t;

        /**
         * The reading thread starts at once. Both of the process's output streams are drained at
         * the same time, so the child cannot stall on a full pipe while the other stream is being
         * read.
         */
        JavaVersionMatcher(String name, Pattern p, InputStream in) {
            this.vP = p;
            this.in = in;
            exception = null;
            jreVersion = null;
            t = new Thread( this, name );
            t.start();
        }

        public void run() {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line = reader.readLine();
                while (line != null) {
                    Matcher matcher = vP.matcher(line);
                    // The whole line must match. group(1) is the text between the quotes, e.g.
                    // java version "1.8.0_202" gives 1.8.0_202. If several lines match, the last
                    // one wins.
                    if (matcher.matches()) {
                        jreVersion = new JreVersion(matcher.group(1));
                    }
                    line = reader.readLine();
                }
            } catch (IOException e) {
                exception = e;
            } finally {
                if ((reader != null)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // A failure on close replaces any earlier read exception.
                        exception = e;
                    }
                }
            }
        }
        
        /**
         * The join is retried after each interrupt, so the fields are read only after the reader
         * thread has ended. The interrupt itself is not passed on.
         */
        private JreVersion getVersion() throws IOException {
            boolean interrupted = false;
            do {
                try {
                    t.join();
                    interrupted = false;
                } catch ( InterruptedException ie ) {
                    interrupted = true;
                }
            } while ( interrupted );
            
            // A stream error takes precedence over any version that was found.
            if ( exception != null ) {
                throw exception;
            }
            return jreVersion;
        }
    }

    private static JavaVersionMatcher makeMatcher(String name, Pattern p, InputStream in) {        
        return new JavaVersionMatcher( name, p, in );
    }
    
    /**
     * Check which version of Java the JRE meets and return a JreVersion
     * object.
     * 
     * @param jreDir the File referencing the Java directory
     * @return a JreVersion object
     * @exception IOException if
     *          the operating system returns an error
     */
    public static JreVersion getRtJarVer(File jreDir) throws IOException {
        JreVersion result = null;
        File fexe = getJavaCmd(jreDir);
        String javaPath = fexe.getAbsolutePath();
        // java -version may print to stderr, so both stdout and stderr
        // are scanned
        Process p = Runtime.getRuntime().exec(new String[] { javaPath, "-version" });
        // regular expression pattern
        Pattern pattern = Pattern.compile("(?:java|openjdk) version \"([^\"]*)\".*");
        // One reader thread per stream, named after the executable path plus -input or -error.
        JavaVersionMatcher matchers[] = {
            makeMatcher(javaPath + "-input", pattern, p.getInputStream() ),
            makeMatcher(javaPath + "-error", pattern, p.getErrorStream() )
        };

        // Both readers are joined even if the first one found a version. A match on stderr
        // overrides one on stdout, and the result is null if neither matched.
        for ( int i = 0; i < matchers.length; i++ ) {
            JreVersion ver = matchers[i].getVersion();
            if ( ver != null ) {
                result = ver;
            }
        }
        return result;
    }
    
    /**
     * Constructs a File object corresponding to Java Exec binary.
     * 
     * @param jre
     *                A File representing a path to the jre directory.
     * @return A File object giving the full path to the Java binary.
     */
    private static File getJavaCmd(File jre) {
        // A "/" separator selects the Unix name java; any other separator selects java.exe.
        return new File(new File(jre, "bin"), File.separator.equals("/") ? "java"
                : "java.exe");
    }

    /**
     * Test by processing command-line args as java directories and printing
     * the version.
     */
    public static void main(String[] argv) {
        for (int i = 0; i < argv.length; i++) {
            System.out.print(argv[i]);
            try {
                // Each argument is used directly as the JRE directory, without passing through
                // getJreDir(), so it must contain bin/java.
                System.out.println(" -> " + getRtJarVer(new File(argv[i])));
            } catch (IOException ex) {
                System.out.println(": " + ex.toString());
            }
        }
    }
}
