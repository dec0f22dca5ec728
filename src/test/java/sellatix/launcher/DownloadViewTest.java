/*
 * Checks that a download window closed with fini ignores a later progress step from its download
 * state. Exceptions thrown on other threads are collected through the default handler, and that
 * collection must stay empty.
 */
package sellatix.launcher;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The download window, driven by its download state. */
public class DownloadViewTest {
    @Test
    public void progressAfterFiniIsIgnored() throws Exception {
        // Vector is synchronized, and the handler adds to it from whichever thread failed.
        final Vector failures = new Vector();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                failures.add(e);
            }
        });
        try {
            DownloadState ds = new DownloadState("IF.jar");
            DownloadView view = new DownloadView(ds);
            view.fini();
            ds.doStep(1000);
            // An empty task, run and waited for on the event thread, lets the updates that doStep
            // queued run first.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            assertEquals("[]", failures.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
