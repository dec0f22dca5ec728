package sellatix.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a body sent with Transfer-Encoding: chunked. The trailer fields after the last chunk go
 * into the header.
 */
public class ChunkedInputStream extends InputStream
{
  private InputStream in;
  private MimeHeader header;
  private long remain;
  private boolean eof;

  public ChunkedInputStream(InputStream in, MimeHeader header)
  {
    this.in = in;
    this.header = header;
  }

  public int read() throws IOException
  {
    byte[] b = new byte[1];
    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (remain == 0 && !eof)
    {
      String line = MimeHeader.readLine(in);
      if (line == null)
        throw new PrematureEOFException();
      remain = Long.parseLong(line.trim(), 16);
      if (remain == 0)
      {
        eof = true;
        header.readFields(in);
      }
    }
    if (eof)
      return -1;
    int n = in.read(b, off, (int)Math.min(len, remain));
    if (n == -1)
      throw new PrematureEOFException();
    remain -= n;
    // the CR LF that ends the chunk's data
    if (remain == 0)
      MimeHeader.readLine(in);
    return n;
  }
}
