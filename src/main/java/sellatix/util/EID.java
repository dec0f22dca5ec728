package sellatix.util;

/**
 * Error identifier with its associated message.
 */
public class EID {
  protected int id;
  protected String message;

  /**
   * Constructor.
   * 
   * @param id Error ID
   * @param msg Error message to associate with this ID
   */
  public EID(int id, String msg) {
    this.id = id;
    message = msg;
  }

  /**
   * Accessor for the error ID.
   * 
   * @return int value that is the ID
   */
  public int getId() {
    return id;
  }

  /**
   * Accessor for the message.
   * 
   * @return a String that correlates to the ID
   */
  public String getMessage() {
    return message;
  }

  /**
   * Retrieve a String which is "EID-" with the error ID appended to it. For instance,
   * "EID-3018".
   * 
   * @return a String representation of this ID
   */
  public String getIdString() {
    // The ID is printed in decimal without padding: 42 gives "EID-42".
    return "EID-" + id;
  }

  /**
   * Retrieve a String which includes the error ID and the message. The format is "EID-3018\nDoes
   * not compute"
   * 
   * @return a String representation of this ID
   */
  public String getComposedMessage() {
    return getIdString() + "\n" + message;
  }


  /**
   * Converts this error ID to a useful String.
   * 
   * @return a String
   */
  public String toString() {
    // One line with ": ", unlike the newline in getComposedMessage().
    return (getIdString() + ": " + getMessage());
  }
}
