/*
 * Drives the TL1 tunnel dialog from inside a launched JVM. premain starts a daemon thread that
 * polls every 100 ms for a showing Tl1TunnelDialog, fills in its fields on the Swing event thread
 * and presses OK once. Tl1TunnelIT also calls fill directly on a dialog it shows itself.
 */
package com.cisco.sot;

import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Java agent for the start test: fills in the TL1 tunnel dialog that the launcher puts up and
 * presses OK. Its argument: GNE host,PNE TID,encoding name,GNE TID,user,password.
 */
public class Tl1StartDriver {
    /**
     * f must hold six fields in the order of the class comment; with fewer, this throws
     * ArrayIndexOutOfBoundsException.
     */
    static void fill(Tl1TunnelDialog d, String[] f) {
        d.hostBox.setSelectedItem(f[0]);
        d.pneTidField.setText(f[1]);
        d.encodingBox.setSelectedItem(f[2]);
        d.gneTidField.setText(f[3]);
        d.userField.setText(f[4]);
        d.passwordField.setText(f[5]);
    }

    public static void premain(final String args) {
        Thread t = new Thread() {
            public void run() {
                // Split on commas, so no field can itself contain a comma.
                final String[] f = args.split(",");
                try {
                    while (true) {
                        Window[] w = Window.getWindows();
                        for (int i = 0; i < w.length; i++) {
                            if (w[i] instanceof Tl1TunnelDialog && w[i].isShowing()) {
                                final Tl1TunnelDialog d = (Tl1TunnelDialog) w[i];
                                // The fields and the click are handled on the event thread, as
                                // Swing needs.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        fill(d, f);
                                        d.okButton.doClick();
                                    }
                                });
                                // Only the first showing dialog is handled, then the thread ends.
                                return;
                            }
                        }
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        // A daemon, so the poll never keeps the JVM alive if no dialog ever appears.
        t.setDaemon(true);
        t.start();
    }
}
