package sellatix.util;

import java.io.IOException;

/**
 * A body ended before its length or its last chunk.
 */
public class PrematureEOFException extends IOException
{
  public PrematureEOFException()
  {
    super("premature end of body");
  }
}
