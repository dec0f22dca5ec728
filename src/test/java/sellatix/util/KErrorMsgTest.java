/*
 * Calls KErrorMsg.displayError on its own thread, because the call blocks until its dialog closes.
 * The test then polls for a showing dialog titled "Error" and checks the message built from the
 * EID and the argument. It closes the dialog by setting the option pane's value on the event
 * thread and finally checks that the blocked thread has ended.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Needs a display (xvfb-run in CI). */
public class KErrorMsgTest {
    @Test
    public void displayErrorBlocksOnADialogUntilClosed() throws Exception {
        // Run off the test thread so the test can go on to find and close the dialog.
        Thread shower = new Thread() {
            public void run() {
                KErrorMsg.displayError(null, new EID(42, "Broken {0}"), "here");
            }
        };
        shower.start();
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            Window[] ws = Window.getWindows();
            for (int j = 0; j < ws.length; j++)
                if (ws[j] instanceof JDialog && ws[j].isShowing() && "Error".equals(((JDialog) ws[j]).getTitle()))
                    dialog = (JDialog) ws[j];
        }
        assertNotNull("no error dialog", dialog);
        final JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        // The message is the "EID-" line followed by the text with "{0}" replaced by the argument.
        assertEquals("EID-42\nBroken here", pane.getMessage());
        assertNotNull(pane.getIcon());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Setting the value closes the pane's dialog as an OK click would.
                pane.setValue(new Integer(JOptionPane.OK_OPTION));
            }
        });
        // Waits at most ten seconds for displayError to return.
        shower.join(10000);
        assertFalse(shower.isAlive());
    }
}
