package sellatix.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Class used to display the stdout of the process in a separate window. The "input" allows for
 * inputting debug commands.
 */
public class DebugWindow extends JFrame implements ActionListener, WindowListener, MouseListener {
  /**
   * Every write to this stream is appended to the text area through DbgOutputStream. It is
   * registered with the DebugManager, taken off during save() and removed in dispose().
   */
  private PrintStream writer;
  private DebugManager dbm;
  private JTextArea area = new JTextArea(20, 80);
  private JComboBox input = new JComboBox();
  private JCheckBox addDiagCB = new JCheckBox("Add Diagnostic Dump");
  private JCheckBox addExceptCB = new JCheckBox("Add Exceptions Dump");
  private ComboBoxEditor editor = input.getEditor();
  private JButton clearButton = new JButton("Clear");
  private JButton saveButton = new JButton("Save...");
  private ScrollerWriter sw = new ScrollerWriter();
  private ScrollerDispatcher scrollerd = new ScrollerDispatcher();
  /**
   * Largest line count the area keeps before trimming. setBufferSize keeps it at MIN_HIWATER or
   * above.
   */
  private int hiWater;

  // Popup menu
  private JPopupMenu popup = new JPopupMenu();
  private JMenuItem itemBufferSize = new JMenuItem("");
  private JMenuItem itemMore = new JMenuItem("Double buffer size");
  private JMenuItem itemLess = new JMenuItem("Half buffer size");
  /**
   * Created in the constructor because its initial check state is read from preferences.
   */
  private JCheckBoxMenuItem itemBootDB;
  private JCheckBoxMenuItem itemScroll = new JCheckBoxMenuItem("Auto Scroll", true);

  // Preferences
  private static String debugWindowName = "CTC Debug Window";
  private static final String BOOT_DEBUG_NAME = "boot.debug.name";
  private static DebugWindow _instance;
  private static final String PREF_CTC = "ctc.dbgwin";
  private static final String PREF_PATH = "ctc";
  private static final String PREF_BOOT_DEBUG = "boot.debug";
  private static final String PREF_X = "x";
  private static final int DEFAULT_X = 20;
  private static final String PREF_Y = "y";
  private static final int DEFAULT_Y = 20;
  private static final String PREF_W = "w";
  private static final int DEFAULT_W = 640;
  private static final String PREF_H = "h";
  private static final int DEFAULT_H = 425;
  private static final String PREF_HIWATER = "hiwater";
  private static final int DEFAULT_HIWATER = 32000;
  private static final int MIN_HIWATER = 1000;
  private static final int SCROLL_TIMER = 500; // milliseconds

  /**
   * Constructor.
   * 
   * @param title Title of the DebugWindow
   */
  private DebugWindow(String title) {
    super(title);
    dbm = DebugManager.instance();

    // CREATE COMPONENTS ///////////////////////
    writer = new PrintStream(new DbgOutputStream());
    // Registered before the window is shown, so debug output is collected even while the window is
    // hidden.
    dbm.addPrintStream(writer);

    // the text area to output to
    Container cp = getContentPane();
    JScrollPane sp = new JScrollPane(area);

    // Enable blitting for the viewport
    sp.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);

    // SET UP THE LAYOUT
    cp.setLayout(new BorderLayout());
    cp.add(sp);
    cp.add(input, BorderLayout.NORTH);

    area.setEditable(false);
    input.setEditable(true);

    Box southPanelControls = Box.createHorizontalBox();
    southPanelControls.add(new JLabel("Save Options: "));
    southPanelControls.add(addDiagCB);
    southPanelControls.add(addExceptCB);
    southPanelControls.add(Box.createHorizontalGlue());
    southPanelControls.add(saveButton);
    southPanelControls.add(Box.createVerticalStrut(40));
    southPanelControls.add(clearButton);
    southPanelControls.add(Box.createHorizontalGlue());
    cp.add(southPanelControls, BorderLayout.SOUTH);

    // SET UP THE EVENT LISTENERS
    clearButton.addActionListener(this);
    saveButton.addActionListener(this);
    area.setFont(new Font("Monospaced", Font.PLAIN, 12));
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(this);

    // The listener is added to the editor, and actionPerformed recognises these events by
    // comparing the source with the editor's component.
    editor.addActionListener(this);

    area.setBackground(new Color(240, 240, 255));

    Preferences prefs = Preferences.instance();
    // A stored value below MIN_HIWATER is raised to it here.
    setBufferSize(prefs.getInt(PREF_CTC, PREF_HIWATER, DEFAULT_HIWATER));

    // Retrieve boot debug property
    boolean bootDB = prefs.getBoolean(PREF_PATH, PREF_BOOT_DEBUG, false);
    itemBootDB = new JCheckBoxMenuItem("Boot Debug", bootDB);

    addMenuItem(itemBufferSize);
    popup.addSeparator();
    addMenuItem(itemScroll);
    addMenuItem(itemMore);
    addMenuItem(itemLess);
    popup.addSeparator();
    addMenuItem(itemBootDB);

    area.addMouseListener(this);

    // The scroller runs until dispose() sets its flag. It only acts when output has arrived since
    // its last tick.
    scrollerd.start();
  }

  // Add menu item action
  private void addMenuItem(JMenuItem mt) {
    popup.add(mt);
    mt.addActionListener(this);
  }

  /**
   * Get the one-and-only DebugWindow.
   * 
   * @return DebugWindow instance
   */
  public static synchronized DebugWindow instance() {
    // Created on first use. dispose() clears _instance, so the next call builds a new window.
    if (_instance == null) {
      String title = debugWindowName;
      if (Preferences.instance().propertyExist(PREF_PATH, BOOT_DEBUG_NAME)) {
        title += " : "
            + Preferences.instance().getProperty(PREF_PATH, BOOT_DEBUG_NAME, "");
      }
      _instance = new DebugWindow(title);
    }
    return _instance;
  }

  /**
   * Output data to the debug window.
   * 
   * @param data Data to display
   */
  private void output(String data) {
    sw.output(data);
  }

  /**
   * Output data to the debug window.
   * 
   * @param ch Character to display
   */
  private void output(char ch) {
    // Each byte passed to DbgOutputStream.write(int) is shown as one character.
    StringBuffer sb = new StringBuffer();
    sb.append(ch);
    output(sb.toString());
  }

  /**
   * Output data to the debug window.
   * 
   * @param b Buffer to display
   * @param offset Starting index of the data to display
   * @param len Number of characters to display
   */
  private void output(byte[] b, int offset, int len) {
    // The bytes are decoded with the platform default charset.
    output(new String(b, offset, len));
  }

  /**
   * Clean up this window prior to disposing it.
   */
  public synchronized void dispose() {
    // The writer is detached first so no more text arrives. The scroller is stopped before the
    // frame goes, and the singleton is cleared last.
    dbm.removePrintStream(writer);
    scrollerd.dispose(); // stop the auto scrolling
    super.dispose();
    _instance = null;
  }

  /**
   * Creates and displays the one-and-only DebugWindow.
   * 
   * @param args Command-line args (none are recognized)
   */
  public static void main(String[] args) {
    instance().display();
  }

  // --------------------------------------------------------- Private Methods

  // Set the size of the text buffer in the display area
  private void setBufferSize(int size) {
    // For example, halving 1500 gives 750, which is raised to 1000.
    if (size < MIN_HIWATER)
      size = MIN_HIWATER;

    hiWater = size;
    itemBufferSize.setText("Max Buffer Size=" + hiWater + " lines");
  }

  /**
   * Display a new DebugWindow based on preferences.
   */
  public void display() {
    // Packing first makes getSize() return the preferred size, used when a stored width or height
    // is zero.
    pack();
    // If reading the preferences fails, the window keeps its packed size and default location.
    try {
      Preferences prefs = Preferences.instance();
      int x = prefs.getInt(PREF_CTC, PREF_X, DEFAULT_X);
      int y = prefs.getInt(PREF_CTC, PREF_Y, DEFAULT_Y);
      int w = prefs.getInt(PREF_CTC, PREF_W, DEFAULT_W);
      int h = prefs.getInt(PREF_CTC, PREF_H, DEFAULT_H);

      // a zero width or height falls back to the packed size
      Dimension packd = this.getSize();
      if (w == 0)
        w = packd.width;
      if (h == 0)
        h = packd.height;
      this.setBounds(x, y, w, h);
    } catch (Exception ignored) {
      // use default size
    }
    this.show();
  }

  /**
   * Listener for action events.
   * 
   * @param ev Action event
   */
  public void actionPerformed(ActionEvent ev) {
    Object src = ev.getSource();
    // Enter in the input field. The entry is echoed to the area, added to the history and passed
    // to DebugManager.exec.
    if (src == editor.getEditorComponent()) {
      // Retrieve the new entry.
      String newEntry = (String) editor.getItem();

      // Clear the editor
      editor.setItem("");

      // Avoid duplicating identical consecutive entries
      String firstOne = (String) input.getItemAt(0);
      // Only the newest history item is compared. Entering "a", "b", "a" gives three items.
      if (firstOne == null || !firstOne.equals(newEntry)) {
        input.insertItemAt(newEntry, 0);
      }
      output(newEntry + "\n");
      dbm.exec(newEntry);
    } else if (src == clearButton) {
      // The area is locked because ScrollerWriter and save() also change or read its text from
      // other threads.
      synchronized (area) {
        area.setText("");
      }
    } else if (src == saveButton) {
      save();
    } else if (src == itemMore) {
      // The new limit is applied at the next trim in ScrollerWriter.run and is stored when the
      // window closes.
      setBufferSize(hiWater * 2);
    } else if (src == itemLess) {
      setBufferSize(hiWater / 2);
    } else if (src == itemBootDB) {
      // Stored at once, unlike the bounds and buffer size, which are stored in windowClosed.
      Preferences.instance().setBoolean(PREF_PATH, PREF_BOOT_DEBUG, itemBootDB.isSelected());
    }

    // Put the cursor back into the input area
    input.requestFocus();
  }

  /**
   * Internal class to implement an OutputStream for getting data from an external source.
   */
  class DbgOutputStream extends OutputStream {
    /**
     * Write a character to the internal output stream.
     * 
     * @param b Character to write
     * @exception IOException if a problem occurs during writing
     */
    public void write(int b) throws IOException {
      // No buffering: each call goes straight to the area, so flush has nothing to do.
      output((char) b);
    }

    /**
     * Write bytes to the internal output stream.
     * 
     * @param b Buffer to write
     * @param off Starting index of the data to write
     * @param len Number of bytes to write
     * @exception IOException if a problem occurs during writing
     */
    public void write(byte[] b, int off, int len) throws IOException {
      output(b, off, len);
    }
  }

  // --------------------------------------------------------------- Listeners

  /**
   * Listener for window opened event.
   * 
   * @param ev Window event
   */
  public void windowOpened(WindowEvent ev) {
    // Put the cursor back into the input area
    input.requestFocus();
  }

  /**
   * Listener for window closing event.
   * 
   * @param ev Window event
   */
  public void windowClosing(WindowEvent ev) {
    // Everything is now done in the windowClosed handler.
  }

  /**
   * Listener for window closed event.
   * 
   * @param ev Window event
   */
  public void windowClosed(WindowEvent ev) {
    // Preserve current x, y, w and h values for the next run.
    Preferences prefs = Preferences.instance();

    // With DISPOSE_ON_CLOSE this runs after the window is disposed, and records the bounds it had
    // when closed.
    Rectangle rect = this.getBounds();
    prefs.setInt(PREF_CTC, PREF_X, rect.x);
    prefs.setInt(PREF_CTC, PREF_Y, rect.y);
    prefs.setInt(PREF_CTC, PREF_W, rect.width);
    prefs.setInt(PREF_CTC, PREF_H, rect.height);

    prefs.setInt(PREF_CTC, PREF_HIWATER, hiWater);
  }

  /**
   * Listener for window iconified event.
   * 
   * @param ev Window event
   */
  public void windowIconified(WindowEvent ev) {}

  /**
   * Listener for window de-iconified event.
   * 
   * @param ev Window event
   */
  public void windowDeiconified(WindowEvent ev) {}

  /**
   * Listener for window activated event.
   * 
   * @param ev Window event
   */
  public void windowActivated(WindowEvent ev) {
    // Put the cursor back into the input area
    input.requestFocus();
  }

  /**
   * Listener for window de-activated event.
   * 
   * @param ev Window event
   */
  public void windowDeactivated(WindowEvent ev) {}

  // ---------------------------------------------------------------- accessors

  /**
   * Accessor to the PrintStream to writer to this DebugWindow.
   * 
   * @return PrintStream for writing
   */
  public PrintStream getWriter() {
    return writer;
  }

  /**
   * Writes a header, the optional dumps and then the area text to a chosen file. While writing,
   * debug output goes to the file instead of the window.
   */
  private void save() {
    JFileChooser jfc = new JFileChooser();
    if (jfc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    File file = jfc.getSelectedFile();
    String path = jfc.getSelectedFile().getAbsolutePath();

    // try closing any dialog underneath
    try {
      Container jd = jfc.getTopLevelAncestor();
      if (jd instanceof JDialog) {
        JDialog jdd = (JDialog) jd;
        if (jdd != null) {
          jdd.getContentPane().removeAll();
          jdd.dispose();
        }
      }
    } catch (Exception ignored) {
    }

    // ask if overwrite: 0 = overwrite, 1 = append, 2 = cancel
    int saveOption = 2;
    // saveOption is only asked for when the file exists. For a new file it stays 2.
    if (file.exists()) {
      String[] options = {"Overwrite", "Append", "Cancel"};
      saveOption =
          JOptionPane.showOptionDialog(this, "File " + path + " already exists.\n"
              + "Do you want to replace it?", "Saving Debug Log",
              JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
              options[2]);
      if (saveOption == 2 || saveOption == JOptionPane.CLOSED_OPTION)
        return;
    }

    FileOutputStream fos;
    PrintStream ps = null;
    try {
      // Only option 1 appends. Any other value, including the initial 2 for a new file, truncates.
      if (saveOption == 1)
        // append
        fos = new FileOutputStream(path, true);
      else
        // overwrite
        fos = new FileOutputStream(path, false);

      ps = new PrintStream(fos);

      // print out the header
      SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      long now = System.currentTimeMillis();
      String nowStr = fmt.format(new Date(now));
      ps.println("######################################");
      ps.println("#   " + nowStr + "              #");
      ps.println("######################################");

      // redirect the debug output to the file
      dbm.removePrintStream(writer);
      dbm.addPrintStream(ps, false);

      // write the diagnose dump
      if (addDiagCB.isSelected()) {
        dbm.getRoot().dumpVitalMessages();
        dbm.getRoot().dumpDiag();
      }

      // dump exceptions
      if (addExceptCB.isSelected()) {
        // The flag is cleared only for the exception dump, then restored to its original value.
        boolean origFlag = dbm.getExcToSysOut();
        if (origFlag == true)
          dbm.setExcToSysOut(false);
        dbm.getRoot().dumpExceptions();
        dbm.setExcToSysOut(origFlag);
      }

      // finally output the text in the buffer
      synchronized (area) {
        // Written under the area lock so appends from other threads cannot change the text
        // mid-copy.
        ps.println(area.getText());
      }

      // Flushed before the stream is detached. The writer is then re-added so output shows in the
      // window again.
      ps.flush();
      dbm.removePrintStream(ps);
      dbm.addPrintStream(writer, false);
    } catch (FileNotFoundException e) {
      JOptionPane.showMessageDialog(this, "Unable to save to " + path + "\n" + e.getMessage(),
          "Error Saving", JOptionPane.ERROR_MESSAGE);
      DebugManager.printStackTrace(e);
    } finally {
      if (ps != null) {
        ps.close();
      }
    }
  }

  /**
   * Thread to do automatic scrolling
   */
  class ScrollerDispatcher extends Thread {
    /**
     * Checked once per loop, so the thread ends up to about SCROLL_TIMER ms after dispose().
     */
    private volatile boolean disposed = false;

    ScrollerDispatcher() {
      super("DebugWindow-Scroller");
    }

    /**
     * Every SCROLL_TIMER ms, passes any pending scroll request to the event thread. An interrupt
     * only shortens one sleep.
     */
    public void run() {
      while (!disposed) {
        try {
          Thread.sleep(SCROLL_TIMER);
        } catch (InterruptedException ie) {}
        sw.forceScroll();
      }
    }

    void dispose() {
      disposed = true;
    }
  }

  /**
   * Handler to write to the text area and to scroll to the proper place afterwards
   */
  class ScrollerWriter implements Runnable {
    /**
     * A 1x1 rectangle moved to the bottom of the area. Scrolling it into view shows the last line.
     */
    private Rectangle visible = new Rectangle(1, 1);
    /**
     * invokeLaterQueued keeps at most one run() queued on the event thread. scrollRequest records
     * that text arrived since the last tick. Many writes between ticks therefore cause a single
     * trim and scroll.
     */
    private boolean invokeLaterQueued = false;
    private boolean scrollRequest = false;
    private int lines;

    void forceScroll() {
      if (scrollRequest) {
        if (!invokeLaterQueued) {
          invokeLaterQueued = true;
          SwingUtilities.invokeLater(this);
        }
        scrollRequest = false;
      }
    }

    /**
     * May be called from any thread. Text is appended at once, and trimming and scrolling wait for
     * the next tick.
     */
    void output(String s) {
      synchronized (area) {
        area.append(s);
      }
      scrollRequest = true;
    }

    public void run() {
      synchronized (area) {
        // If size larger than high water, cut off
        if (area.getLineCount() > hiWater) {
          int cutEnd;

          try {
            cutEnd = area.getLineEndOffset(hiWater / 2);
            area.replaceRange("--- cut ---\n", 0, cutEnd);
          } catch (BadLocationException ex) {
          }
        }
        if (itemScroll.isSelected()) {
          // y is the area's height minus 1, the last pixel row.
          visible.setLocation(0, area.getHeight() - 1);
          area.scrollRectToVisible(visible);
        }
      }
      // Cleared after the work, so a request arriving later queues a fresh run.
      invokeLaterQueued = false;
    }
  }

  // Mouse listener for user interaction with the display area

  /**
   * Event on a mouse click.
   * 
   * @param ev Mouse event
   */
  public void mouseClicked(MouseEvent ev) {
    // The popup trigger comes on press on some platforms and on release on others, so all three
    // events are checked.
    displayPopup(ev);
  }

  /**
   * Event on a mouse pressed.
   * 
   * @param ev Mouse event
   */
  public void mousePressed(MouseEvent ev) {
    displayPopup(ev);
  }

  /**
   * Event on a mouse release.
   * 
   * @param ev Mouse event
   */
  public void mouseReleased(MouseEvent ev) {
    displayPopup(ev);
  }

  /**
   * Event on a mouse entering the area.
   * 
   * @param ev Mouse event
   */
  public void mouseEntered(MouseEvent ev) {}

  /**
   * Event on a mouse leaving the area.
   * 
   * @param ev Mouse event
   */
  public void mouseExited(MouseEvent ev) {}

  // Display the popup menu for user clicked events
  private void displayPopup(MouseEvent ev) {
    if (ev.isPopupTrigger()) {
      popup.show(area, ev.getX(), ev.getY());
    }
  }
}
