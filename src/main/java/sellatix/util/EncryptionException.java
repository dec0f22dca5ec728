package sellatix.util;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

/**
 * This is a general exception used to indicate that a failure has occurred. It is base class to
 * embed another exception generated during runtime, or it can stand on its own.
 * <p>
 * When this exception wraps another exception, only the directly wrapped exception is stored.
 * When this exception is printed out, the stack trace of the originating exception in the chain
 * is printed out as well. For example, if you create this EncryptionException:
 * 
 * <pre><code>
 * // Create 3 exceptions: create an exception,
 * // use that as the cause for a new one,
 * // and use that as the cause for a third.
 * Exception e = new Exception(&quot;test&quot;);
 * InvocationTargetException ite = new InvocationTargetException(e);
 * EncryptionException ce = new EncryptionException(ite);
 * </code></pre>
 * 
 * If you were to get the target exception, you would be given the InvocationTargetException 'ite'
 * instead of the exception 'e', but the stack trace would be of the original exception 'e'.
 */
public class EncryptionException extends Exception {

  /**
   * Exception embedded in this exception.
   */
  private Throwable target = null;

  /**
   * This constructor sets the default message.
   * 
   * @param message Message associated with the exception
   */
  public EncryptionException(String message) {
    super(message);
  }

  /**
   * This constructor takes as input other Exception, and the message.
   *
   * @param message Message associated with the exception
   * @param target Exception that caused this exception
   */
  public EncryptionException(String message, Throwable target) {
    super(message);
    // Stored apart from Throwable's own cause. getOriginatingException follows only this field and
    // InvocationTargetException targets.
    this.target = target;
  }

  /**
   * This constructor derives its message from the passed in Exception.
   *
   * @param target Exception that caused this exception
   */
  public EncryptionException(Throwable target) {
    // target must not be null. Its message, which may be null, becomes this exception's message.
    super(target.getMessage());
    this.target = target;
  }

  /**
   * Constructor.
   */
  public EncryptionException() {}

  /**
   * Get the Exception embedded inside this EncryptionException.
   *
   * @return target Exception
   */
  public Throwable getTargetException() {
    return target;
  }

  /**
   * Retrieve the last exception in the 'cause' chain of any object that descends from Throwable.
   * 
   * @param t root
   * @return the last non-null exception in the chain
   */
  protected static Throwable getOriginatingException(Throwable t) {
    // Only EncryptionException and InvocationTargetException targets are followed, and the first
    // other type ends the walk. For ce -> ite -> e it returns e. With no target it returns t
    // itself.
    Throwable cause = t;

    // Go through the chain of exceptions, find the last 'cause'.
    do {
      if (cause instanceof EncryptionException) {
        t = cause;
        cause = ((EncryptionException) t).getTargetException();
      } else if (cause instanceof InvocationTargetException) {
        t = cause;
        cause = ((InvocationTargetException) t).getTargetException();
      } else {
        t = cause;
        cause = null;
      }
    } while (cause != null);

    return t;
  }

  /**
   * Get the last exception in the 'cause' chain.
   *
   * @return Throwable target cause
   */
  public Throwable getOriginatingException() {
    return getOriginatingException(this);
  }

  // --------------------------------------------------------------- Display

  /**
   * Print the stack trace to the passed PrintWriter.
   * 
   * @param pw PrintWriter
   */
  public void printStackTrace(PrintWriter pw) {
    // When a deeper exception exists, its trace is printed before this one's. Only this
    // PrintWriter form prints the target's trace.
    Throwable finalTarget = getOriginatingException();

    if (finalTarget != this) {
      pw.println("Stack Trace of target exception " + finalTarget);
      finalTarget.printStackTrace(pw);
    }

    pw.println("Stack Trace of " + this);
    super.printStackTrace(pw);
  }
}
