package sellatix.util;

import javax.net.ssl.SSLSocketFactory;

/**
 * The SSL sockets of secure nodes: the JDK's default SSL context, set up by the standard
 * javax.net.ssl.* properties (key store, trust store).
 */
public class CtcSslFactory
{
  public static SSLSocketFactory getSSLSocketFactory()
  {
    return (SSLSocketFactory)SSLSocketFactory.getDefault();
  }
}
