package sellatix.util;

import java.awt.Component;
import java.awt.Dimension;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
* This class composes error messages from their Error Message IDs.
* In case there are replaceable parameters, the formatter will use this information to substitute these parameters.
* The messages are intended to be displayed using dialogs.
*
*/
public class KErrorMsg {
// constants
    /** Path to fatal icon */
    private static final String FATAL_ICON_STR = "/images/icons/fatal_error32.gif";

    /** Debug instance. */
    protected final static KDebug db = new KDebug("ErrorMsg");

    /** Error message icon. */
    public static ImageIcon FATAL_ICON;

// methods

    /** Default constructor does nothing.*/
    protected KErrorMsg() {}

    /**
    * getString method.  It's used to return the message without any parameters.
    * @param eid  the  Error Message ID.
    * @return If success, the formatted message.
    */
    public static String getString(EID eid) {
        return eid.getComposedMessage();
    }

    /**
    * getString method.  It's used to return the message with one formatting parameter.
    * @param eid  the  Error Message ID.
    * @param arg1 the first formatting parameter.
    * @return If success,  the formatted message.
    */
    public static String getString(EID eid, Object arg1) {
        Object arg[] = {arg1};
        return getString(eid, arg);
    }

    /**
    * getString method.  It's used to return the message with two formatting parameters.
    * @param eid  the  Error Message ID.
    * @param arg1 the first formatting parameter.
    * @param arg2 the second formatting parameter.
    * @return If success, the formatted message.
    */
    public static String getString(EID eid, Object arg1, Object arg2) {
        Object arg[] = {arg1, arg2};
        return getString(eid, arg);
    }

    /**
    * getString method.  It's used to return the message with three formatting parameters.
    * @param eid  the  Error Message ID.
    * @param arg1 the first formatting parameter.
    * @param arg2 the second formatting parameter.
    * @param arg3 the third formatting parameter.
    * @return If success, the formatted message.
    */
    public static String getString(EID eid, Object arg1, Object arg2, Object arg3) {
        Object arg[] = {arg1, arg2, arg3};
        return getString(eid, arg);
    }

    /**
    * getString method.  It's used to return the message with four formatting parameters.
    * @param eid  the  Error Message ID.
    * @param arg1 the first formatting parameter.
    * @param arg2 the second formatting parameter.
    * @param arg3 the third formatting parameter.
    * @param arg4 the fourth formatting parameter.
    * @return If success, the formatted message.
    */
    public static String getString(EID eid, Object arg1, Object arg2, Object arg3, Object arg4) {
        Object arg[] = {arg1, arg2, arg3, arg4};
        return getString(eid, arg);
    }

    /**
    * getString method.  It's used to return the message with an array of parameters.
    * @param eid  the  Error Message ID.
    * @param arguments an array of formatting parameters.
    * @return If success, the formatted message.
    */
    public static String getString(EID eid, Object[] arguments) {
        return buildMsg(eid, arguments);
    }

    /**
    * displayError method.  It's used to display the message without any parameters.
    * This method is expected to use a blocking dialog to show the message.
    * @param   parent  The parent of the dialog to be used to display the message.
    * @param eid  the  Error Message ID.
    */
    public static void displayError(Component parent, EID eid) {
        showMsg(parent, eid.getComposedMessage());
    }

    /**
    * displayError method.  It's used to display the message with one formatting parameter.
    * This method is expected to use a blocking dialog to show the message.
    * @param   parent  The parent of the dialog to be used to display the message.
    * @param eid  the  Error Message ID.
    * @param arg1 the first formatting parameter.
    */
    public static void displayError(Component parent, EID eid, Object arg1) {
        Object arg[] = {arg1};
        displayError(parent, eid, arg);
    }

    /**
    * displayError method.  It's used to display the message with an arbitrary number of parameters.
    * This method is expected to use a blocking dialog to show the message.
    * @param   parent  The parent of the dialog to be used to display the message.
    * @param eid  the  Error Message ID.
    * @param arg an array of formatting parameters.
    */
    public static void displayError(Component parent, EID eid, Object[] arg) {
        if (arg != null) showMsg(parent, buildMsg(eid, arg));
        else displayError(parent, eid);
    }

    /**
    * Local wrapper.  It's used to dispatch the message.
    * @param parent  The parent of the dialog to be used to display the message.
    * @param msg      the message to be displayed.
    */
    private static void showMsg(final Component parent, final String msg) {
        if (msg == null) return;

        if (SwingUtilities.isEventDispatchThread()) {
            showMessageDialog(parent, msg);
        }
        else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() { showMessageDialog(parent, msg); }
                });
            }
            catch (Exception e) {

                db.printStackTrace(e);
            }
        }
    } /*  showMsg()  private  */

    /**
    * showMessageDialog method.  It's used to display the message using JOptionPane dialogs.
    * If the message has an excessive lenght or excessive number of lines, the method uses a
    * text area to display the message data and a resulting scroll pane at the dialog.
    * @param parent  The parent of the dialog to be used to display the message.
    * @param msg      the message to be displayed.
    */
    private static void showMessageDialog(Component parent, String msg) {
        if (FATAL_ICON == null) {
            FATAL_ICON = new ImageIcon(KErrorMsg.class.getResource(FATAL_ICON_STR));
        }

        int index = -1;
        int lines = 0;
        while ((index = msg.indexOf('\n', index)) != -1) {
            lines++;
            index++;
        }

        if ((lines > 10) || ((lines == 0) && (msg.length() >= 80))) {
                JTextArea area = new JTextArea(msg);
                area.setEditable(false);
                area.setText(msg);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                JScrollPane scrollpane = new JScrollPane(area);
                scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                scrollpane.setPreferredSize(new Dimension(200, 150));

            JOptionPane.showMessageDialog(parent, scrollpane, "Error",
                                          JOptionPane.ERROR_MESSAGE, FATAL_ICON);
        }

        else JOptionPane.showMessageDialog(parent, msg, "Error",
                                              JOptionPane.ERROR_MESSAGE, FATAL_ICON);

    } /* showMessageDialog()  private  */


    /**
    * buildMsg method.  It's used to compose the message.
    * @param eid  the  Error Message ID.
    * @param arguments the formatting parameters.
    * @return the message.
    */
    protected static String buildMsg(EID eid, Object[] arguments) {
        String msg = eid.getComposedMessage();
        if (msg == null) return null;

        // Use MessageFormat to format message with limited number of arguments.
        //
        MessageFormat msgFormat = new MessageFormat("");
        msgFormat.setLocale(MsgMgr.currentLocale); // note: arguments aren't translated
        msgFormat.applyPattern(msg);

        return msgFormat.format(arguments);
    }

} /** public class KErrorMsg */
