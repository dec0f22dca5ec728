package sellatix.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class represents a message log with several levels of detail. This class can contain up to
 * three elements: (1) a description of the message, (2) an exception associated with the log, and
 * (3) an optional list of additional messages associated with this log. A type is assigned to this
 * message log, depending on the level of detail desired.
 */
public class DetailedLog {
  private String desc;
  private Exception exc;
  private long time;
  /**
   * Created on first use. Null means there are no children.
   */
  private List list;

  private int type;

  public static final int DL_NONE = 0;
  public static final int DL_INFO = 1;
  public static final int DL_WARNING = 2;
  public static final int DL_ERROR = 3;

  private static final String INDENT = "   ";

  /**
   * Construct a new DetailedLog with the given type and no description or exception.
   * 
   * @param tp message log type
   */
  public DetailedLog(int tp) {
    // The description stays null and is printed by prettyPrint, so it must be set before printing.
    this(tp, null, null);
  }

  /**
   * Constructor.
   * 
   * @param dsc message string
   */
  public DetailedLog(String dsc) {
    this(DL_NONE, dsc, null);
  }

  /**
   * Construct a new DetailedLog with the given type and description but no exception.
   * 
   * @param tp message log type
   * @param dsc message string
   */
  public DetailedLog(int tp, String dsc) {
    this(tp, dsc, null);
  }

  /**
   * Construct a new DetailedLog with the given type and description and exception.
   * 
   * @param tp message log type
   * @param dsc message string
   * @param ex exception to be reported along with the message
   */
  public DetailedLog(int tp, String dsc, Exception ex) {
    desc = dsc;
    exc = ex;
    time = System.currentTimeMillis();
    // Out-of-range types such as -1 or 7 become DL_NONE.
    if (tp < DL_NONE || tp > DL_ERROR)
      tp = DL_NONE;
    type = tp;
  }

  // -------------------------------------------------------------- accessors

  /**
   * Retrieve the description (e.g., log message) of this DetailedLog.
   * 
   * @return the description of this log message
   */
  public String getDesc() {
    return desc;
  }

  /**
   * Set the description (e.g., log message) of this DetailedLog.
   * 
   * @param desc new description value
   */
  public void setDesc(String desc) {
    this.desc = desc;
  }

  /**
   * Retrieve the type (DL_INFO, etc.) of this DetailedLog.
   * 
   * @return the type of this log message
   */
  public int getType() {
    return type;
  }

  /**
   * Set the type of this message log. If the type isn't within the allowable range (DL_NONE,
   * DL_INFO, DL_WARNING, DL_ERROR), a type of DL_NONE is assigned.
   * 
   * @param tp new type
   */
  public void setType(int tp) {
    if (tp < DL_NONE || tp > DL_ERROR)
      tp = DL_NONE;
    type = tp;
  }

  /**
   * Retrieve the Exception associated with this DetailedLog.
   * 
   * @return an Exception value
   */
  public Exception getException() {
    return exc;
  }

  /**
   * Set the Exception associated with this DetailedLog.
   * 
   * @param ex The new Exception value.
   */
  public void setException(Exception ex) {
    this.exc = ex;
  }

  /**
   * Get the time of this event.
   * 
   * @return time value
   */
  public long getTime() {
    return time;
  }

  /**
   * The current system time is assigned to this DetailedLog (by default, the time this object is
   * created).
   */
  public void updateTime() {
    time = System.currentTimeMillis();
  }

  /**
   * Add a new DetailedLog to this object.
   * 
   * @param dl log message to add
   */
  public void addChild(DetailedLog dl) {
    if (dl != null) {
      if (list == null) {
        list = new LinkedList();
      }
      list.add(dl);
    }
  }

  /**
   * Add a collection of DetailedLog children to this object.
   * 
   * @param c collection of log messages to add
   */
  public void addChild(Collection c) {
    if (c != null) {
      if (list == null) {
        // The collection is copied, but its elements are not checked. printDl casts each child to
        // DetailedLog.
        list = new LinkedList(c);
      } else {
        list.addAll(c);
      }
    }
  }

  /**
   * @return a list of the children of this message log
   */
  public List getChildren() {
    // Returns the live list, so changes made through it change this log.
    if (list == null) {
      list = new LinkedList();
    }
    return list;
  }

  /**
   * @return a count of the number of children which this object contains
   */
  public int getChildCount() {
    if (list == null) {
      return 0;
    }
    return list.size();
  }

  /**
   * Print a String representation of this object.
   * 
   * @return a String value
   */

  public String toString() {
    // May return null when no description was given.
    return getDesc();
  }

  /**
   * Pretty print the contents of this object to the given writer.
   */

  public void prettyPrint(PrintWriter pw) {
    printDl(pw, "");
  }

  /**
   * Internal routine to pretty print the contents of this object to the given writer.
   * 
   * @param pw writer to print into
   * @param indent each line should be indented by this string
   */
  private void printDl(PrintWriter pw, String indent) {
    printShift(pw, desc, indent);
    String ind = null;

    if (exc != null) {
      pw.println();
      StringWriter write = new StringWriter();
      exc.printStackTrace(new PrintWriter(write));
      // One INDENT deeper than this entry. The stack trace and the children share it.
      ind = indent + INDENT;

      printShift2(pw, write.toString(), ind);
    }

    List ch = getChildren();
    if (ch.size() > 0) {
      if (ind == null)
        ind = indent + INDENT;
      for (Iterator i = ch.iterator(); i.hasNext();) {
        pw.println();
        ((DetailedLog) i.next()).printDl(pw, ind);
      }
    }
  }

  /**
   * Internal routine to display multi-line strings with a prefix.
   * 
   * @param pw Buffer to print into
   * @param s String to format
   * @param pre prefix clue to format
   */
  private void printShift(PrintWriter pw, String s, String pre) {
    // Every line of s gets the prefix. "a\nb" with "  " prints "  a" and "  b". A trailing newline
    // gives a final line holding only the prefix.
    int last = 0;

    while (true) {
      pw.print(pre);
      int i = s.indexOf('\n', last);

      if (i < 0) {
        pw.println(s.substring(last));
        break;
      } else {
        pw.println(s.substring(last, i));
        last = i + 1;
      }
    }
  }

  /**
   * Internal routine to display multi-line strings with a prefix, replacing a leading tab on each
   * line with the indent.
   * 
   * @param pw Buffer to print into
   * @param s String
   * @param pre prefix clue to format
   */
  private void printShift2(PrintWriter pw, String s, String pre) {
    int last = 0;

    while (true) {
      pw.print(pre);

      // Stack trace frame lines start with a tab. One leading tab is replaced by INDENT, so "\tat
      // X" with prefix "   " prints "      at X".
      if (s.indexOf('\t', last) == last) {
        pw.print(INDENT);
        last++;
      }

      int i = s.indexOf('\n', last);

      if (i < 0) {
        pw.println(s.substring(last));
        break;
      } else {
        pw.println(s.substring(last, i));
        last = i + 1;
      }
    }
  }
}
