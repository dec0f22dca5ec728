package sellatix.util;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An HTTP/1.0 exchange over a socket of its own: the request goes out and the status and fields
 * are read on first use; the body is handed back as it comes, undecoded. A 404 is a
 * FileNotFoundException and any other status from 400 on an IOException, as the JDK's
 * HttpURLConnection does; the error stream is the socket's input whatever the status.
 */
public class CtcHttpURLConnection extends HttpURLConnection
{
  private static KDebug db = new KDebug("CtcHttpURLConnection");

  private Socket socket;
  private InputStream in;
  private PrintStream out;
  private MimeHeader response = new MimeHeader();

  public CtcHttpURLConnection(URL u, Socket socket) throws IOException
  {
    super(u);
    this.socket = socket;
    in = socket.getInputStream();
    out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()));
  }

  public void setSoTimeout(int timeout) throws SocketException
  {
    socket.setSoTimeout(timeout);
  }

  public InputStream getStatusStream()
  {
    return in;
  }

  public PrintStream getPrintStream()
  {
    return out;
  }

  /**
   * These connections are never reused, so there is nothing to take this one out of.
   */
  public boolean retain(KDebug db)
  {
    return false;
  }

  public void connect() throws IOException
  {
    if (connected)
      return;
    MimeHeader request = new MimeHeader(getRequestMethod(), url.getHost(), url.getFile(), null, 0);
    Map p = getRequestProperties();
    for (Iterator i = p.keySet().iterator(); i.hasNext();)
    {
      String key = (String)i.next();
      request.setProperty(key, (String)((List)p.get(key)).get(0));
    }
    connected = true;
    request.generateRequest(out);
    response.read(in);
    if (db.on()) db.println(getRequestMethod() + " " + url + " => " + response);
  }

  public InputStream getInputStream() throws IOException
  {
    int code = getResponseCode();
    if (code == HTTP_NOT_FOUND)
      throw new FileNotFoundException(url.toString());
    if (code >= HTTP_BAD_REQUEST)
      throw new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
    return in;
  }

  public InputStream getErrorStream()
  {
    return in;
  }

  public int getResponseCode() throws IOException
  {
    connect();
    return response.getResponseCode();
  }

  public String getHeaderField(String name)
  {
    return response.getProperty(name);
  }

  public void disconnect()
  {
    try
    {
      socket.close();
    }
    catch (IOException e)
    {
      if (db.on()) db.println("disconnect: " + e);
    }
  }

  public boolean usingProxy()
  {
    return false;
  }
}
