/*
 * Opens the debug window through its main method and drives it on the Swing event thread. It types
 * a command into the editable combo box, opens the output area's popup with a right-click, and
 * presses buttons found by their text. It also answers the file chooser and the overwrite question
 * that "Save..." brings up. The helpers search the component tree recursively and poll
 * Window.getWindows for dialogs, because modal dialogs appear asynchronously. The boot.debug
 * preference is put back and the window closed in finally.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Needs a display (xvfb-run in CI). */
public class DebugWindowTest {
    /**
     * Depth-first search that returns the first component of the type. When text is given, the
     * match must also be an AbstractButton with exactly that text, or the cast throws.
     */
    private static Component find(Container c, Class type, String text) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (type.isInstance(cs[i]) && (text == null || text.equals(((AbstractButton) cs[i]).getText())))
                return cs[i];
            // Every container is searched, including one whose own type did not match.
            if (cs[i] instanceof Container) {
                Component found = find((Container) cs[i], type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * invokeAndWait makes the caller wait until the click's handler returns. A click that opens a
     * modal dialog would therefore block here, which is why "Save..." is clicked through
     * invokeLater instead.
     */
    private static void onEdt(final Container c, final Class type, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((AbstractButton) find(c, type, text)).doClick();
            }
        });
    }

    /** Waits for a showing dialog that holds a component of the type. */
    private static JDialog showing(Class type) throws Exception {
        // Polls up to 100 times, 100 ms apart, so about ten seconds, then gives null.
        for (int i = 0; i < 100; i++) {
            Window[] ws = Window.getWindows();
            for (int j = 0; j < ws.length; j++)
                if (ws[j] instanceof JDialog && ws[j].isShowing() && find((JDialog) ws[j], type, null) != null)
                    return (JDialog) ws[j];
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void typedCommandsRunAndTheButtonsAndMenuAct() throws Exception {
        DebugWindow.main(new String[0]);
        final DebugWindow w = DebugWindow.instance();
        final Container cp = w.getContentPane();
        final JTextArea area = (JTextArea) find(cp, JTextArea.class, null);
        final JComboBox box = (JComboBox) find(cp, JComboBox.class, null);
        // Saved so the toggle below can be undone in finally.
        boolean bootDebug = Preferences.instance().getBoolean("ctc", "boot.debug", false);
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JTextField field = (JTextField) box.getEditor().getEditorComponent();
                    field.setText("echo typed-in");
                    // Fires the field's action as pressing Enter would, which runs the typed
                    // command.
                    field.postActionEvent();
                    // A right-button press marked as a popup trigger at (5,5) opens the area's
                    // popup menu. That menu then heads MenuSelectionManager's selected path, which
                    // is used below.
                    area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
                }
            });
            // The area shows the command followed by its output on the next line.
            assertTrue(area.getText(), area.getText().indexOf("echo typed-in\ntyped-in") >= 0);
            // The command just run becomes item 0 of the combo box history.
            assertEquals("echo typed-in", box.getItemAt(0));

            onEdt((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0], AbstractButton.class, "Boot Debug");
            // The menu item flips the stored preference.
            assertEquals(!bootDebug, Preferences.instance().getBoolean("ctc", "boot.debug", false));

            final File saved = File.createTempFile("dbgwin", ".txt");
            // Deleted so the path names no existing file and the first save asks no overwrite
            // question; deleteOnExit removes what the save creates.
            saved.delete();
            saved.deleteOnExit();
            onEdt(cp, AbstractButton.class, "Add Diagnostic Dump");
            // invokeLater because the chooser is modal and would block an invokeAndWait until it
            // closes.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ((AbstractButton) find(cp, AbstractButton.class, "Save...")).doClick();
                }
            });
            JFileChooser chooser = null;
            // Waits up to about ten seconds for a showing dialog that holds a JFileChooser.
            for (int i = 0; i < 100 && chooser == null; i++) {
                Thread.sleep(100);
                Window[] ws = Window.getWindows();
                for (int j = 0; j < ws.length; j++)
                    if (ws[j] instanceof JDialog && ws[j].isShowing())
                        chooser = (JFileChooser) find(ws[j], JFileChooser.class, null);
            }
            final JFileChooser jfc = chooser;
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    jfc.setSelectedFile(saved);
                    // approveSelection closes the chooser as its approve button would, letting the
                    // queued save go on.
                    jfc.approveSelection();
                }
            });
            // queued behind the save, which runs on once the chooser closes
            onEdt(cp, AbstractButton.class, "Clear");
            // Clear empties the area, so a non-empty result would mean it ran before the save
            // finished.
            assertEquals("", area.getText());
            // The array is sized from the file length so one read takes the whole text.
            byte[] b = new byte[(int) saved.length()];
            FileInputStream in = new FileInputStream(saved);
            in.read(b);
            in.close();
            String s = new String(b);
            // The saved text holds both the diagnostic dump and the earlier command.
            assertTrue(s, s.indexOf("Diagnostic Dump") >= 0 && s.indexOf("echo typed-in") >= 0);

            // saved again to that file, its overwrite question closed unanswered: the file stays
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ((AbstractButton) find(cp, AbstractButton.class, "Save...")).doClick();
                }
            });
            // The chooser opens again and is found through the waiting helper.
            final JFileChooser again = (JFileChooser) find(showing(JFileChooser.class), JFileChooser.class, null);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    again.setSelectedFile(saved);
                    again.approveSelection();
                }
            });
            // Because the file now exists, approving it brings up a JOptionPane dialog asking
            // about overwriting.
            final JDialog question = showing(JOptionPane.class);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // WINDOW_CLOSING dismisses the question without choosing any of its options.
                    question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING));
                }
            });
            // queued behind the save, which runs on once the question closes
            onEdt(cp, AbstractButton.class, "Clear");
            in = new FileInputStream(saved);
            b = new byte[(int) saved.length()];
            in.read(b);
            in.close();
            // The file must be byte for byte what the first save wrote.
            assertEquals(s, new String(b));
        } finally {
            // Restores the preference as it was before the test.
            Preferences.instance().setBoolean("ctc", "boot.debug", bootDebug);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Closes the window as its close box would.
                    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                }
            });
        }
    }
}
