package sellatix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The start line and fields of one HTTP message: a request to write, or a status line and fields
 * read from a stream. Field names match whatever their case.
 */
public class MimeHeader
{
  private String requestLine;
  private int responseCode = -1;
  private TreeMap fields = new TreeMap(String.CASE_INSENSITIVE_ORDER);

  public MimeHeader()
  {
  }

  public MimeHeader(String method, String host, String file, String contentType, long length)
  {
    requestLine = method + " " + file + " HTTP/1.0";
    setProperty("Host", host);
    if (contentType != null)
      setProperty("Content-Type", contentType);
    setProperty("Content-Length", Long.toString(length));
  }

  public void reset()
  {
    responseCode = -1;
    fields.clear();
  }

  /**
   * Reads a status line and its fields up to the empty line. Without a status line the response
   * code is -1.
   */
  public void read(InputStream is) throws IOException
  {
    reset();
    String line = readLine(is);
    if (line == null)
      return;
    if (line.startsWith("HTTP/"))
    {
      StringTokenizer st = new StringTokenizer(line);
      st.nextToken();
      responseCode = Integer.parseInt(st.nextToken());
    }
    readFields(is);
  }

  // fields up to the empty line or the end of the stream
  void readFields(InputStream is) throws IOException
  {
    String line;
    while ((line = readLine(is)) != null && line.length() > 0)
    {
      int c = line.indexOf(':');
      if (c > 0)
        setProperty(line.substring(0, c).trim(), line.substring(c + 1).trim());
    }
  }

  // one line without its CR LF, read a byte at a time so the body stays in the stream; null at end
  static String readLine(InputStream is) throws IOException
  {
    StringBuffer sb = new StringBuffer();
    int b;
    while ((b = is.read()) != -1 && b != '\n')
    {
      if (b != '\r')
        sb.append((char)b);
    }
    if (b == -1 && sb.length() == 0)
      return null;
    return sb.toString();
  }

  public int getResponseCode()
  {
    return responseCode;
  }

  public long getContentLength()
  {
    String s = getProperty("Content-Length");
    return s == null ? -1 : Long.parseLong(s);
  }

  public String getProperty(String key)
  {
    return (String)fields.get(key);
  }

  public void setProperty(String key, String value)
  {
    fields.put(key, value);
  }

  public void generateRequest(PrintStream ps)
  {
    ps.print(requestLine + "\r\n");
    for (Iterator i = fields.keySet().iterator(); i.hasNext();)
    {
      String key = (String)i.next();
      ps.print(key + ": " + fields.get(key) + "\r\n");
    }
    ps.print("\r\n");
    ps.flush();
  }

  public String toString()
  {
    return responseCode + " " + fields;
  }
}
