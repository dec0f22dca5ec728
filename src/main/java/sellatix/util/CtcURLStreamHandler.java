package sellatix.util;

import com.cisco.sot.SotSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import sellatix.launcher.CtcHttpRetriever;
import sellatix.util.proxy.CtcProxyFactory;

/**
 * Opens http and https URLs as CtcHttpURLConnection. A node in the secure-node set is reached
 * over SSL on 443. With the proxy in use the socket comes from CtcProxyFactory, otherwise from
 * SotSocketFactory, so a TL1 tunnel serves it where one applies.
 */
public class CtcURLStreamHandler extends URLStreamHandler
{
  protected URLConnection openConnection(URL u) throws IOException
  {
    String host = u.getHost();
    if (host == null)
      throw new IOException("no host in " + u);
    boolean secure = CtcHttpRetriever.getSecureNodes().contains(host);
    int port = u.getPort() != -1 ? u.getPort() : secure ? 443 : 80;
    Socket s;
    if (CtcHttpRetriever.useProxy())
    {
      s = (secure ? CtcProxyFactory.sslConnect(host, port) : CtcProxyFactory.connect(host, port)).getSocket();
    }
    else
    {
      s = SotSocketFactory.getDefault().createSocket(host, port);
      if (secure)
        s = CtcSslFactory.getSSLSocketFactory().createSocket(s, host, port, true);
    }
    return new CtcHttpURLConnection(u, s);
  }
}
