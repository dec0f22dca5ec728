/*
 * Defines the fixed catalog of error (EID) and confirmation (WID) constants, each built from a
 * distinct integer code and a display text. KErrorMsg turns an EID into text through
 * getComposedMessage and, when arguments are given, applies that text as a MessageFormat pattern,
 * so {0} and {1} are filled in order before the text is shown in an error dialog. The constants
 * are created once during class initialization and are reached only through the static fields.
 */
package sellatix.util;

/**
*<p>Keys for Error Messages and Confirmations</p>
*This class defines constants describing error messages and confirmation
* requests. Each constant in this class consists of these parts:
* <ul>
*   <li><b>Prefix</b> &quot;EID&quot; (Error message) or &quot;WID&quot; (Confirmation).</li>
*   <li><b>Detail string</b> &quot;<code>_</code>&quot;, followed by the keys to distinguish
*		one message from another.</li>
*   <li>(optional) If the message takes arguments, the parts above
*       may be followed by the string &quot;<code>_PARAM</code>&quot;,
*       followed <i>by a number</i> indicating the number of
*       arguments. For example, &quot;<code>_PARAM_2</code>&quot; indicates a message
*       with two arguments.</li>
* </ul>
* Each constant holds an integer code and a message text (with optional
* &quot;<code>{0}</code>&quot;, &quot;<code>{1}</code>&quot; placeholders).
*/
public class KEMC
{

  /**
   * Private, so no code outside KEMC can create an instance; callers use the static constants
   * directly.
   */
  private KEMC () { }

  /** reference to WID for internal usage */
  String dummy = WID.class.getName();
   
/* Error List */
  public static final EID EID_CANT_RESOLVE_HOSTNAME = new EID(
    1000, "The host name of the network element cannot\nbe resolved to an address."
  );

  /**
   * The pieces are joined with + into one string, and each \n becomes a line break in the dialog;
   * with six breaks this text stays under the ten-newline limit above which KErrorMsg switches to
   * a scrolling text area.
   */
  public static final EID EID_UNABLE_TO_LAUNCH_CTC = new EID(
    1001,
    "Unable to launch CTC due to applet security restrictions.\n\n" +
    "Please review the installation instructions to make sure\n" +
    "that the CTC launcher is given the permissions it needs.\n\n" +
    "Note that you must exit and re-start your browser in order\n" +
    "for the new permissions to take effect."
  );

  public static final EID EID_NO_ROUTE = new EID(
    1002, "The host name (e.g., for the network element)\n" +
    "was successfully resolved to its address, but\n" +
    "no route can be found through the network to\n" +
    "reach the address."
  );
 
  /**
   * {0} follows a \n, so a detail string such as an exception message appears on its own line
   * below the fixed sentence.
   */
  public static final EID EID_ERROR_LAUNCHING_CTC_PARAM_1 = new EID(
    1003, "An error was encountered while attempting to launch CTC.\n{0}"
  );
  
  /**
   * Two arguments fill {0} and {1} in order, each on its own line; for example, arguments "dir"
   * and "denied" give "Problem Deleting CTC Cache:\ndir\ndenied".
   */
  public static final EID EID_PROBLEM_DELETING_CTC_CACHE_PARAM_2 = new EID(
    1004, "Problem Deleting CTC Cache:\n{0}\n{1}"
  );
  
  /**
   * {0} names the file, so the argument "log" gives "An error occurred while writing to the log
   * file.".
   */
  public static final EID EID_CANT_WRITE_TO_FILE_PARAM_1 = new EID(
    1005, "An error occurred while writing to the {0} file."
  );

  public static final EID EID_MALFORMED_URL_PARAM_1 = new EID(
    1006, "The URL used to download {0} is malformed."
  );

  public static final EID EID_CANT_DOWNLOAD_PARAM_1 = new EID(
    1007, "An I/O error occurred while trying to download {0}."
  );
  
  /**
   * The two string pieces are joined without a newline, so the first sentence stays on one line
   * and only the \n before "Password" breaks the text.
   */
  public static final EID EID_PASSWORD_TOO_SIMPLE = new EID(
    1018, "Password must contain at least 1 alphabetic, 1 numeric, and " +
    " 1 special character (+, # or %).\nPassword shall not contain the associated user-ID."
  );

  /**
   * Paired with code 1037 below, which uses the same two-line layout for opening rather than
   * creating the file.
   */
  public static final EID EID_FILE_SAVE_EXCEPTION_PARAM_1 = new EID(
    1019, "Could not create {0}.\nPlease enter another filename."
  );
  
  public static final EID EID_FATAL_NAVIGATION_EXCEPTION = new EID(
    1020, "Fatal exception occurred, exiting CTC." +
    "\nUnable to switch to the Network view."
  );
  
  public static final EID EID_NAVIGATION_FAILURE_PARAM_1 = new EID(
    1021, "Unable to navigate to {0}."
  );
  
  public static final EID EID_IOS_TELNET_CONNECT_FAILURE = new EID(
    1022,
    "A session cannot be opened right now with this slot.\n" +
    "Most likely someone else (using a different CTC) already\n" +
    "has a session opened with this slot.\n" +
    "Please try again later."
  );
  
  public static final EID EID_IOS_TELNET_SESSION_TERMINATED = new EID(
    1023,
    "This session has been terminated.\n" +
    "Terminations are caused when the session has timed out,\n" +
    "the card resets,\n" +
    "there is already a session with the slot\n" +
    "or, password configuration is required"
  );
  
  public static final EID EID_HELP_BROKER_CREATION_FAILURE = new EID(
    1025, "Unable to create Help Broker"
  );
  
  public static final EID EID_HELPSET_NOT_FOUND = new EID(
    1026, "Error found in the Help Set file"
  );
  
  /**
   * Double quotes are literal in a MessageFormat pattern, so the help ID abc shows as "abc"; a
   * single quote here would instead start a quoted section and stop {0} from being replaced.
   */
  public static final EID EID_HELPID_NOT_FOUND_PARAM_1 = new EID(
    1027, "Unable to locate help content for Help ID: \"{0}\"."
  );
  
  /**
   * This text has no newline, and KErrorMsg measures the final formatted text, so a long {0} can
   * push it to 80 characters or more and into the scrolling text area.
   */
  public static final EID EID_EXPORT_TABLE_ERROR_PARAM_1 = new EID(
    1028, "Error saving table. {0}"
  );
  
  public static final EID EID_HELP_MANUAL_ERROR = new EID(
    1031,
    "CTC cannot locate the online user manual files. The\n" +
    "files may have been moved, deleted, or not installed.\n" +
    "To install online user manuals, run the CTC installation\n" +
    "wizard on the software or documentation CD."
  );
  
  public static final EID EID_ACROBAT_READER_REQUIRED = new EID(
    1032,
    "CTC cannot locate Acrobat Reader.  If Acrobat Reader is not\n" +
    "installed, you can install the Reader using the CTC installation\n" +
    "wizard provided on the software or documentation CD."
  );
  
  public static final EID EID_IO_EXC_IN_RLOS = new EID(
    1035,
    "CTC experienced an I/O error while working with the log files.\n" +
    "Usually this means that the computer has run out of disk space.\n" +
    "This problem may or may not cause CTC to stop responding.\n" +
    "Ending this CTC session is recommended, but not required."
  );
  
  /**
   * A WID is a confirmation text rather than an error; this one has no placeholders, so its text
   * is shown as written.
   */
  public static final WID WID_DELETE_CTC_CACHE = new WID(
    1036,
    "WARNING: Deleting the CTC cache may cause any CTC\n" +
    "running on this system to behave in an unexpected manner."
   );
    
  public static final EID EID_FILE_LOAD_EXCEPTION_PARAM_1 = new EID(
    1037, "Could not open {0}.\nPlease enter another filename."
  );
  
  public static final EID EID_FILE_DOES_NOT_EXIST_PARAM_1 = new EID(
    1038, "The file {0} does not exist."
  );
  
  public static final EID EID_APPLET_VERSION_MISMATCH = new EID(
    1039, "The version of the browser applet does not match\n" +
    "the version required by the network element. Please\n" +
    "close and restart your browser in order to launch the\n" +
    "Cisco Transport Controller."
  );
  
  public static final WID WID_JRE_VERSION_NOT_RECOMMENDED = new WID(
    1040, "WARNING: The selected JRE version is outside of the\n" +
    "recommended range.\n" +
    "lead to unexpected behavior."
  );

  /**
   * The field is typed EID but holds a WID, which compiles only because WID is assignable to EID;
   * {0} names the connection being closed.
   */
  public static final EID EID_TERMINAL_DISCONNECT_EXCEPTION= new WID(
    1041,"An error occured while closing the {0} connection."
  );
  
  /**
   * {0} is the selected version; passing it as a String, such as "1.3.1", keeps MessageFormat from
   * applying locale number formatting to it.
   */
  public static final WID WID_JRE_VERSION_NOT_RECOMMENDED_P1 = new WID(
    1042,
    "You have selected Java version {0}.\n" +
    "This version is outside of the recommended range\n" +
    "and may cause an unpredictable behavior of the software.\n" +
    "Do you wish to continue?"
  );
}
