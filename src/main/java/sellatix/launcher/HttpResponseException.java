package sellatix.launcher;

import java.io.IOException;
import java.net.URL;

/**
 * An exception used to signal a failed HTTP response.
 */
public class HttpResponseException
  extends IOException
{

  private URL                url;
  private CtcHttpErrorInfo   errInfo;

  /** Construct a new exception for the specified URL. */
  public HttpResponseException( final URL url,
                                final CtcHttpErrorInfo  errInfo )
  {
    // errInfo must not be null; its response message becomes the exception message.
    super( errInfo.httpResponseMsg( ));
    this.url = url;
    this.errInfo = errInfo;
  }
  
  /** Get the url */
  public URL getURL( ) { return url; }
  public CtcHttpErrorInfo getCtcHttpErrorInfo( ) { return errInfo; }
  /**
   * Replaces the default form, which shows the class name and message.
   */
  public String toString( ) { return "HTTP failure: " + errInfo + "; URL: " + url; }
}
