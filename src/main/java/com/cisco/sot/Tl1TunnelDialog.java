/*
 * A modal dialog that collects a TL1 tunnel address, prefilled from the address book, and opens
 * the tunnel when OK is pressed. It shows a failed open as an error message and stays open for
 * another try. getTl1Tunnel shows the dialog and returns the tunnel once it is disposed. The
 * constructor fills the fields before it adds the listeners, and actionPerformed handles the host
 * box, OK and Cancel.
 */
package com.cisco.sot;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal dialog that asks for a TL1 tunnel (GNE host, PNE TID, encoding, port, GNE TID and login)
 * and opens it. A blank port means the default port of the encoding.
 */
public class Tl1TunnelDialog extends JDialog implements ActionListener {
    /**
     * Passed unchanged to Tl1TunnelFactory.openTunnel.
     */
    private static final int OPEN_TIMEOUT = 30000;
    /**
     * ENCODING_NAMES and ENCODINGS are parallel arrays: the combo box index picks the value, so
     * both must keep the same order and length; "LV+Binary" is LV combined with the DATA_RAW flag.
     */
    private static final String[] ENCODING_NAMES = { "LV+Base64", "LV+Binary", "RAW", "Telnet" };
    private static final int[] ENCODINGS = { Tl1TunnelAddr.TL1_ENCODING_LV, Tl1TunnelAddr.TL1_ENCODING_LV | Tl1TunnelAddr.TL1_DATA_RAW,
        Tl1TunnelAddr.TL1_ENCODING_RAW, Tl1TunnelAddr.TL1_ENCODING_TELNET };

    /**
     * Editable so that a host not yet in the address book can be typed.
     */
    JComboBox hostBox = new JComboBox(Tl1TunnelAddrBook.instance().getUniqueGneHosts());
    JTextField pneTidField = new JTextField(16);
    JComboBox encodingBox = new JComboBox(ENCODING_NAMES);
    JTextField portField = new JTextField();
    JTextField gneTidField = new JTextField();
    JTextField userField = new JTextField();
    JPasswordField passwordField = new JPasswordField();
    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");

    /**
     * Set only when OK opens a tunnel; Cancel, closing the window or a failure leaves it null.
     */
    private Tl1Tunnel tunnel = null;

    public Tl1TunnelDialog() {
        super((Frame) null, "TL1 Tunnel", true);
        hostBox.setEditable(true);

        JPanel fields = new JPanel(new GridLayout(7, 2, 5, 5));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("GNE Host:"));
        fields.add(hostBox);
        fields.add(new JLabel("PNE TID:"));
        fields.add(pneTidField);
        fields.add(new JLabel("Encoding:"));
        fields.add(encodingBox);
        fields.add(new JLabel("Port (blank for default):"));
        fields.add(portField);
        fields.add(new JLabel("GNE TID:"));
        fields.add(gneTidField);
        fields.add(new JLabel("User:"));
        fields.add(userField);
        fields.add(new JLabel("Password:"));
        fields.add(passwordField);

        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // The most recent tunnel prefills the form; this runs before hostBox gets its listener, so
        // setSelectedItem here does not trigger an address book lookup.
        Tl1TunnelAddr[] mru = Tl1TunnelAddrBook.instance().getTunnels();
        if (mru.length > 0)
            fill(mru[0]);
        hostBox.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        // Closing the window disposes the dialog, which ends the modal setVisible in getTl1Tunnel
        // with tunnel still null.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Shows the dialog; returns the opened tunnel, or null when cancelled.
     */
    public Tl1Tunnel getTl1Tunnel() {
        // Blocks until dispose because the dialog is modal.
        setVisible(true);
        return tunnel;
    }

    private void fill(Tl1TunnelAddr addr) {
        hostBox.setSelectedItem(addr.host);
        pneTidField.setText(addr.pneTid);
        // An encoding not in ENCODINGS leaves the current selection unchanged.
        for (int i = 0; i < ENCODINGS.length; i++) {
            if (ENCODINGS[i] == addr.encoding)
                encodingBox.setSelectedIndex(i);
        }
        // A default port shows as blank, matching the 0 that a blank field is turned into on OK.
        portField.setText(addr.isDefaultPort() ? "" : String.valueOf(addr.gneTl1Port));
        gneTidField.setText(addr.gneTid == null ? "" : addr.gneTid);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            dispose();
        } else if (e.getSource() == hostBox) {
            // Refills the fields from the first known tunnel of the chosen host; user and password
            // are left as typed, since fill does not touch them.
            Tl1TunnelAddr[] known = Tl1TunnelAddrBook.instance().getTunnelFromGneHost(String.valueOf(hostBox.getSelectedItem()));
            if (known.length > 0)
                fill(known[0]);
        } else {
            try {
                // A non-numeric port makes Integer.parseInt throw, which lands in the catch below
                // as an error message.
                String port = portField.getText().trim();
                // Reads the editor's text instead of the selected item, so a host typed but not
                // yet committed is still used.
                Tl1TunnelAddr addr = new Tl1TunnelAddr(hostBox.getEditor().getItem().toString().trim(),
                    pneTidField.getText().trim(), ENCODINGS[encodingBox.getSelectedIndex()], gneTidField.getText(),
                    port.length() == 0 ? 0 : Integer.parseInt(port), userField.getText(),
                    new String(passwordField.getPassword()));
                // The address is saved as most recent, and the dialog closed, only after
                // openTunnel returns without throwing.
                tunnel = Tl1TunnelFactory.instance().openTunnel(addr, OPEN_TIMEOUT);
                Tl1TunnelAddrBook.instance().setMruTunnel(addr);
                dispose();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
