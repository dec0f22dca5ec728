/*
 * Talks to network elements over HTTP or HTTPS for several kinds of request: short text queries,
 * PM statistics downloads, binary uploads with streamed progress, and one-shot command requests.
 * makeUrl picks the protocol from the shared secureNodes set. Every connection is opened through
 * ctcURLConnection, so http and https URLs get a CtcURLStreamHandler connection. Text answers and
 * supports() results are kept in static URL-keyed caches for 60 seconds, and are filled under a
 * reference-counted per-host lock so that concurrent callers for one host wait for a single
 * request. Transfer methods run on an instance whose abort flag their loops poll, and they pass
 * the final HTTP or embedded status through getExpectedErrorCode, which yields a return code or an
 * IOException.
 */
package sellatix.launcher;

import sellatix.util.ChunkedInputStream;
import sellatix.util.CtcHttpURLConnection;
import sellatix.util.CtcURLStreamHandler;
import sellatix.util.KDebug;
import sellatix.util.MimeHeader;
import sellatix.util.Preferences;
import sellatix.util.PrematureEOFException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import java.util.Base64;

public class CtcHttpRetriever
{
  /**
   * Passed to setSoTimeout for both the POST upload and the command request; the other requests
   * never set it.
   */
  private static final int      						_responseTimeout	= 0;

  /**
   * Maps URL to a TimedEntry holding the String body fetched by getContentFrom; every access
   * synchronizes on the map itself, and invalidate uses the same monitor.
   */
  private static final HashMap _contents = new HashMap();
  /**
   * Maps URL to a TimedEntry holding the Boolean answer of supports(), with the same locking and
   * 60-second lifetime as _contents.
   */
  private static final HashMap _supports = new HashMap();
  /**
   * Maps host name to the RefCount used as that host's request lock; an entry exists only while at
   * least one caller holds it.
   */
  private static final HashMap _retrievers = new HashMap();
  
  /**
   * Hosts that makeUrl addresses with https; wrapped as a synchronized set because any thread may
   * add, remove or test members.
   */
  private static Set secureNodes = Collections.synchronizedSet(new HashSet());
  private static boolean firewallEnable =
    Preferences.instance().getBoolean("ctc.firewall", "enable", true);  

  /**
   * Walks the keys with the iterator's own remove so deleting during the walk is allowed, and
   * holds the map's monitor like the cache readers do. Every entry whose URL host equals host is
   * dropped, whichever protocol or path it used.
   */
  private static void invalidate(String host, HashMap cache)
  {
    synchronized(cache)
	{
      for(Iterator i = cache.keySet().iterator(); i.hasNext();)
	  {
	    URL url = (URL)i.next();
	    if (url.getHost().equals(host))
		{
		  i.remove();
		}
	  }
	}
  }

  // for secure connect
  public static Set getSecureNodes()
  {
    // Hands out the live synchronized set rather than a copy, so changes made through it affect
    // makeUrl directly; iterating it needs the caller to synchronize on the set.
    return secureNodes;
  }

  /**
   * A host that is newly marked secure loses its cached answers first, so nothing fetched over
   * http is served after the switch. The return value is Set.add's, which is false when the host
   * was already present.
   */
  public static boolean addSecureNode(String host)
  {
    if (!secureNodes.contains(host)) 
	{
	  invalidate(host);
	}
    return secureNodes.add(host);
  }

  /**
   * Mirrors addSecureNode: the caches are cleared only if the host really was secure, and
   * Set.remove's result is returned.
   */
  public static boolean removeSecureNode(String host)
  {
    if (secureNodes.contains(host)) 
	{
	  invalidate(host);
	}
    return secureNodes.remove(host);
  }

  /**
   * Clears both answer caches for the host; the per-host locks in _retrievers are left alone,
   * because their lifetime follows their holders.
   */
  public static void invalidate(String host)
  {
    if (db.isFineEnabled()) 
	{
      db.fine("invalidating " + host);
    }
    invalidate(host, _contents);
    invalidate(host, _supports);
  }

  public static URL makeUrl(String host) throws MalformedURLException
  {
    return makeUrl(host, "");
  }
  
  public static URL makeUrl(String host, String file) throws MalformedURLException
  {
    String protocol = secureNodes.contains(host) ? HTTPS : HTTP;
    return new URL(protocol, host, -1, file);
  }

  /**
   * Goes through getContentFrom, so repeated calls within 60 seconds are answered from the content
   * cache.
   */
  public static String getSwVersion(String host) throws IOException
  {
    URL   url = makeUrl(host, "/getSwVersion");
	return getContentFrom(url);
  }

  /**
   * When the API version has no '-', the suffix of the software version from its first '-' is
   * appended. Example: API "05.00" and software "05.00-E17" give "05.00-E17". An IOException from
   * either request inside the try falls back to the plain software version, and that request can
   * itself throw.
   */
  public static String getApiVersion(String host) throws IOException
  {
    try
	{
	  URL	url = makeUrl(host, "/getApiVersion");
	  String apiVersion = getContentFrom(url);
	  if(apiVersion != null && apiVersion.indexOf("-") < 0)
	  {
	    String swVersion = getSwVersion(host);
        if(swVersion != null)
        {
          int pos;
		  if( (pos = swVersion.indexOf("-")) >= 0)
		  {
		    apiVersion = apiVersion + swVersion.substring(pos);
		  }
        }
      }
	  return apiVersion;
	}
	catch(IOException e)
	{
	  return getSwVersion(host);
	}
  }
  
  /**
   * Failures are only logged, with their stack trace when debugging is on, and then rethrown
   * unchanged.
   */
  public static String getNodeId(String host) throws IOException
  {
    try
    {
      URL   url = makeUrl(host, "/getNodeId");
      return getContentFrom(url);
    }
    catch (IOException e)
    {
      if (db.on())
	  {
        Debug.printStackTrace(e);
      }
      throw e;
    }
  }

  public static String getFullSwVersion(String host) throws IOException
  {
    return getSwVersion(host);
  }
  
  /**
   * A reply containing a space after position 0 is cut to its last word, so "Node Type 15454"
   * yields "15454". A 404-style FileNotFoundException always defaults to "15454".
   */
  public static String getNeType(String host) throws IOException
  {
    URL             url = CtcHttpRetriever.makeUrl(host, "/getNeType");
    String          neTypeString;
    int             index;
    try
    {
      neTypeString = getContentFrom(url);
      if ((index = neTypeString.lastIndexOf(" ")) > 0)
        neTypeString = neTypeString.substring(index + 1);
    }
    catch (FileNotFoundException e)
    {
      neTypeString = "15454";
      if (db.on())
	  {
        Debug.printStackTrace(e);
	  }
    }
    catch (IOException e)
    {
      // version() returns a fixed "NN.NN" prefix, so a plain string comparison orders versions.
      // Any unrecognised format becomes "99.99" and therefore counts as new enough to rethrow.
      if (version(getSwVersion(host)).compareTo("02.30") >= 0)
        // from version 02.30 on a failure here is a real error
        throw e;
      neTypeString = "15454";
      if (db.on())
	  {
        Debug.printStackTrace(e);
	  }
    }
    return neTypeString;
  }
  
  /**
   * Exceptions reach the caller unchanged; a successful reply is cached like every getContentFrom
   * result.
   */
  public static String getLegalDisclaimer(String host) throws IOException
  {
	String disclaimerString = null;
	try
	{
	  URL url = CtcHttpRetriever.makeUrl(host, "/getLegalDisclaimer");
      disclaimerString = CtcHttpRetriever.getContentFrom(url);
	}
	catch(IOException ioe)
	{
	  throw ioe;
	}
	return disclaimerString;
  }

  /**
   * Builds /pm/<interval>/<history>. Examples: PM15MIN with history 5 gives /pm/15min/5; PM15MIN
   * with DONOTCARE gives /pm/15min/; a null interval gives /pm/ and skips every range check.
   * History must be 0..32 for 15-minute data and 0..1 for day data, and interval values other than
   * these two are rejected only when a history is given.
   */
  public static URL getPMStatsURL(String host, Interval interval, int history, String state) throws IllegalArgumentException,
                                                                           MalformedURLException
  {
	  URL url = null;

		StringBuffer sb = new StringBuffer("/pm/");

		if (db.on()) db.println("int history: " + history);
		if (interval != null)
		{
			sb.append(interval.toString());
			sb.append("/");
			if (history != CtcHttpRetriever.DONOTCARE)
			{
				switch(interval.value())
				{
				case Interval._PM15MIN:
					if (history < CtcHttpRetriever.MINHIST || history > CtcHttpRetriever.MAX15HIST)
						throw new IllegalArgumentException("15Minute PM history value out of range(0-32)");
					sb.append(Integer.toString(history));
					break;
				case Interval._PMDAY:
					if (history < CtcHttpRetriever.MINHIST || history > CtcHttpRetriever.MAXDAYHIST)
						throw new IllegalArgumentException("Day PM history value out of range(0,1)");
					sb.append(Integer.toString(history));
					break;
				default:
					throw new IllegalArgumentException("Invalid interval, must be 0 or 1 ");
				}
			}
		}
	
		url = CtcHttpRetriever.makeUrl(host, sb.toString());
		if (db.on()) db.println("getPMStatsURL: " + url);

	  return url;
  }

  /**
   * Never throws IOException. A failed transfer, including an unknown status that
   * getExpectedErrorCode turns into an exception, is reported as INCOMPLETE_TRANSFER. The body is
   * then whatever bytes reached the buffer, decoded with the platform charset. The buffer stays
   * readable even though transferContent closes it, since closing a ByteArrayOutputStream has no
   * effect.
   */
  public static CtcHttpErrorInfo getPMStats(String host, Interval interval, int history, String state) throws IllegalArgumentException,
                                                                 MalformedURLException
  {
    URL url = getPMStatsURL(host, interval, history, state);
	if (db.on()) db.println("getPMStats url: " + url);
    int		      status;
	ByteArrayOutputStream  os	= new ByteArrayOutputStream();
    DownloadState ds = new DownloadState("getPMStats");
    try
	{
	  status = new CtcHttpRetriever().transferContent(url, state, os, ds);
	}
    catch(IOException e)
    {
      db.println("getPMStats(" + url + ") failed: " + e);
      status = CtcHttpRetriever.INCOMPLETE_TRANSFER;
    }
	return new CtcHttpErrorInfo(status, os.toString());
  }
  
  private static boolean _useProxy = true; 
  
  public static void useProxy(boolean use) { _useProxy = use; }
  public static boolean useProxy() { return _useProxy; }

  /**
   * Rebuilds http and https URLs with a CtcURLStreamHandler, so openConnection returns that
   * handler's connection type; the upload path relies on this when it casts to
   * CtcHttpURLConnection. Other protocols use the default handler. openConnection only creates the
   * connection object; nothing is sent yet.
   */
  private static URLConnection ctcURLConnection(URL url) throws IOException
  {
    String urlProtocol = url.getProtocol();
    if ( urlProtocol.equals(HTTP) || urlProtocol.equals(HTTPS) )
      url = new URL(urlProtocol, url.getHost(), url.getPort(), url.getFile(), new CtcURLStreamHandler());
    return url.openConnection();
  }
  
  /** Get the IOR from the file named by the
   * serverName parameter, found at http://<host>/<serverName>.
   * 
   * @params host and serverName
   * @return IOR for the desired server.  Null if the file
   * is not found.
   */
  public static String getIOR(String host, String serverName) throws IOException
  {
      String      ior = null;
      URL          url = CtcHttpRetriever.makeUrl(host, "/" + serverName);
      try
      {
        String iorResult = getContentFrom(url);
        int index;
        // Text before "IOR:" is discarded only when the marker is found past position 0; a reply
        // that starts with it or lacks it is kept whole. Other IOExceptions are not caught and
        // propagate.
        if ((index = iorResult.indexOf("IOR:")) > 0)
          iorResult = iorResult.substring(index);
        ior = iorResult;
      }
      catch (FileNotFoundException e)
      {
        if (db.on())
		{
          Debug.printStackTrace(e);
		}
      }
      return ior;   
    }  
  
  /**
   * Decodes the stream through ChunkedInputStream with an empty header and joins the lines with
   * "\n", so the result always ends in a newline when there was any text. A PrematureEOFException
   * keeps the text read so far instead of failing, and the reader is closed in every case.
   */
  private static String readChunkedBody(InputStream is) throws IOException
  {
      String     body = "";
      String     line;
      BufferedReader reader = null;
      try
      {
        reader = getReader(is, new MimeHeader());
        for (line = reader.readLine(); line != null; line = reader.readLine())
        {
          body = body + line + "\n";
        }
      }
      catch (PrematureEOFException e) {
        if (db.on()) Debug.printStackTrace(e);
      }
      finally {
        if (reader != null) reader.close();
      }
      return body;
    }

  /**
   * With a positive length, exactly that many bytes are read unless EOF comes first, each read
   * capped at 1024 or at what remains. Example: length 2500 asks for 1024, 1024, then 452. A
   * length of zero or below, such as -1 for unknown, reads until EOF. Bytes are decoded with the
   * platform charset.
   */
  private static String readNonChunkedBody(InputStream is, long contentLength) throws IOException
  {
      ByteArrayOutputStream     baos = new ByteArrayOutputStream();
      byte[]                    buf  = new byte[1024];
      int                       nread;
      long                      remain;
      if (contentLength > 0)
      {
        remain = contentLength;        
        while (remain > 0)
        {
          if (buf.length < remain)
          {
            nread = buf.length;
          }
          else
          {
            nread = (int) remain;
          }
          if ((nread = is.read(buf, 0, nread)) == -1)
            break;
          baos.write(buf, 0, nread);
          remain -= nread;
        }
      }
      else
      {
        while ((nread = is.read(buf, 0, buf.length)) != -1)
        {
          baos.write(buf, 0, nread);
        }
      }
      String contents = baos.toString();
      baos.close();
      if (db.on()) db.println("content => " + contents);
      return contents;
    }
  
  // reference-counted lock object, one per host
  private static class RefCount 
  {
    /**
     * Number of current holders; it is changed only while _retrievers is locked, in getHostLock
     * and putHostLock.
     */
    private int   _count = 0;

    public RefCount() { }

    public void reference() { _count++; }
    public int dereference() { return --_count; }
  }

  /**
   * Holds a cached value together with its creation time; entries are never refreshed, only
   * replaced.
   */
  private static class TimedEntry
  {
    private Object      _value;
    private long     _lastUpdated;

    public TimedEntry(Object value)
    {
      _value = value;
      _lastUpdated = System.currentTimeMillis();
    }

    public boolean expired() 
	{
      // Example: an entry created at time T counts as expired once the clock passes T + 60000 ms,
      // that is, after 60 seconds.
      long threshold = _lastUpdated + 60000;
      return System.currentTimeMillis() > threshold;
    }

    public Object value() { return _value; }
  }

  /**
   * Concurrent callers for one host get the same RefCount, whose count is raised under the map
   * lock. Each call must be matched by putHostLock in a finally block, or the host's entry never
   * leaves the map. Callers then synchronize on the returned object, so requests to one host
   * through getContentFrom and supports run one at a time.
   */
  private static RefCount getHostLock(String host)
  {
    RefCount rc = null;
    synchronized(_retrievers)
	{
      rc = (RefCount)_retrievers.get(host);
      if (rc == null) 
	  {
        rc = new RefCount();
        _retrievers.put(host, rc);
      }
      rc.reference();
    }
    return rc;
  }
  
  /**
   * When the last holder releases, the entry is removed and the next caller gets a fresh object.
   * Because creation and removal both happen under _retrievers, no caller can pick up an object
   * that has already been dropped.
   */
  private static void putHostLock(String host, RefCount rc)
  {
    synchronized(_retrievers)
	{
      if (rc.dereference() == 0) 
	  {
        _retrievers.remove(host);
      }
    }
  }

  /**
   * Returns a live entry or null. An expired entry is deleted here, so the cache only shrinks on
   * lookup or invalidate.
   */
  private static TimedEntry getCachedContent(URL url)
  {
    TimedEntry entry = null;
    synchronized(_contents)
	{
      entry = (TimedEntry) _contents.get(url);
      if (entry != null) 
	  {
        if (!entry.expired()) 
		{
          if (db.on()) db.println("using cache for " + url + " content => " + entry.value());
        }
		else 
		{
          // remove expired entry from future consideration
          _contents.remove(url);
          entry = null;
        }
      }
    }
    return entry;
  }

  /**
   * Checks the cache first without the host lock, then checks again under it. A caller that waited
   * behind a fetch of the same URL then reuses that result instead of sending its own request. A
   * return from inside the synchronized block still runs the finally block, which disconnects and
   * releases the host lock.
   */
  private static String getContentFrom(URL url) throws IOException
  {
    TimedEntry cachedEntry;

    cachedEntry = getCachedContent(url);
    if (cachedEntry != null) return (String)cachedEntry.value();

    String host = url.getHost();
    RefCount hl = getHostLock(host);

    URLConnection   c 	 = null;
    boolean			isHttp = false;
    try {
      synchronized(hl)
      {
	    cachedEntry = getCachedContent(url);
	    if (cachedEntry != null) return (String)cachedEntry.value();

	    if (db.on()) db.println("getContentFrom(" + url + ")");

	    c = ctcURLConnection(url);
		isHttp = c instanceof HttpURLConnection;

	    // For HTTP, a failure to open the stream is swallowed here so that the status and error
	    // body can still be read below.
	    InputStream     is = getInputStream(c, isHttp);
 	    if (isHttp) 
		{
          HttpURLConnection httpc = (HttpURLConnection)c;
          CtcHttpErrorInfo errorinfo = getCtcHttpErrorInfo(httpc);
          switch (errorinfo.httpStatusCode()) 
		  {
	      case HttpURLConnection.HTTP_OK:
	        // Length -1 means a non-chunked body is read until EOF. Only a 200 reply is cached;
	        // any other status becomes an IOException carrying the server's message, and nothing
	        // is cached.
	        cachedEntry = new TimedEntry(read(httpc, is, -1));
			break;
	      default:
	        throw new IOException(errorinfo.httpResponseMsg());
	      }
        }
        synchronized(_contents)
	    {
          _contents.put(url, cachedEntry);
        }
      }
    }
    finally
	{
      if (isHttp) ((HttpURLConnection)c).disconnect();
      putHostLock(host, hl);
    }
    return (String)cachedEntry.value();
  }
  
  /**
   * Opens the file for writing; the main overload closes it in its finally block even when the
   * transfer fails. The status code is not passed back to the caller.
   */
  public void transferContent(URL fromUrl, String toFileName, DownloadState ds)
      throws IOException
  {
    transferContent(fromUrl, null, new FileOutputStream(toFileName), ds);
  }

  /**
   * os names an InputStream class with an (InputStream) constructor, used to wrap the response
   * stream before copying.
   */
  public void transferContent(URL fromUrl, Class os, String toFileName, DownloadState ds)
      throws FileNotFoundException, IOException, MalformedURLException
  {
    transferContent(fromUrl, os, null, new FileOutputStream(toFileName), ds);
  }

  /**
   * Copies the response unwrapped; stateToCheck may carry database markers and credentials, as
   * parsed by setDbTypes and setAuthorization.
   */
  public int transferContent(URL fromUrl, String stateToCheck, OutputStream os, DownloadState ds)
      throws IOException, MalformedURLException
  {
    return transferContent(fromUrl, null, stateToCheck, os, ds);
  }
  
  /**
   * A value of the form |session|credentials sends session as X-ONS-SESSION and Base64-encodes the
   * rest as Basic authorization. Example: "|abc|user:pw" gives session "abc" and "Basic " plus the
   * Base64 of "user:pw". Without a leading '|', or without a closing one, the whole value is
   * encoded. A null value sets no headers. getBytes uses the platform charset.
   */
  private void setAuthorization(URLConnection c, String value) {
    if (value != null) {
      if (value.startsWith("|")) {
        int j = value.indexOf("|", 1);
        if (j != -1) {
          c.setRequestProperty("X-ONS-SESSION", value.substring(1, j));
          value = value.substring(j+1);
        }
      }
      c.setRequestProperty(
        "AUTHORIZATION",
        "Basic " + Base64.getEncoder().encodeToString(value.getBytes()));
    }
  }
    
  /**
   * Builds the wrapper reflectively around the connection's stream and turns every reflective
   * failure into an IOException that names the class without its package. Example: a.b.Foo is
   * reported as Foo. An exception thrown by the wrapper's constructor is unwrapped so that its
   * text appears in the message.
   */
  private InputStream wrapStream(Class os, URLConnection c, boolean isHttp)
    throws IOException
  {
    String osExceptionString = os.getName();
    int index = osExceptionString.lastIndexOf('.');
    if (index > 0) osExceptionString = osExceptionString.substring(index + 1);
    try {
      return (InputStream)os.getDeclaredConstructor(
        InputStream.class
        ).newInstance(getInputStream(c, isHttp));
    }   
    catch (NoSuchMethodException e) {
      throw new IOException(
        new StringBuffer("Caught NoSuchMethodException wrapping ")
        .append(" InputStream as a ").append(osExceptionString)
        .toString()
      );
    }
    catch (InvocationTargetException e) {
      Throwable targetException = e.getTargetException();
      Throwable exception;
      if (targetException instanceof IOException) {
        exception = targetException;

        throw new IOException(
            new StringBuffer("Caught IOException wrapping ")
            .append(" InputStream as a ").append(osExceptionString)
            .append(": ").append(exception)
            .toString()
          );
      }
	  else
	  {
        exception = targetException;

        throw new IOException(
            new StringBuffer("Caught InvocationTargetException ")
            .append(" wrapping InputStream as a ").append(osExceptionString)
            .append(": ").append(exception)
            .toString()
          );
      }
    }
    catch (InstantiationException e) {
      throw new IOException(
          new StringBuffer("Caught InstantiationException wrapping ")
          .append(" InputStream as a ").append(osExceptionString)
          .toString()
        );
    }
    catch (IllegalAccessException e) {
      throw new IOException(
          new StringBuffer("Caught IllegalAccessException wrapping ")
          .append(" InputStream as a ").append(osExceptionString)
          .toString()
        );
    }
  }

  /**
   * Returns an open stream rather than copying, and the caller owns it: closing it also
   * disconnects an HTTP connection. On HTTP, a FileNotFoundException becomes an
   * HttpResponseException carrying 404 with the original as its cause. Other HTTP IOExceptions are
   * deferred to the status check, where any non-200 status throws HttpResponseException. On 200
   * the progress maximum is the content length, -1 when unknown. No authorization header is sent.
   */
  public static InputStream createTransferContentInputStream(URL fromUrl, DownloadState ds)
	throws FileNotFoundException, IOException, MalformedURLException
  {
    InputStream i = null;
    CtcHttpErrorInfo err = new CtcHttpErrorInfo(HttpURLConnection.HTTP_OK, null);    //  presume

    URLConnection c = ctcURLConnection(fromUrl);

    c.setUseCaches(false);

    try {
      i = c.getInputStream();
    }
    catch (FileNotFoundException fnfe) {
      if (c instanceof HttpURLConnection) {
        HttpResponseException hre = new HttpResponseException(
          fromUrl,
          new CtcHttpErrorInfo(HttpURLConnection.HTTP_NOT_FOUND, "File not found")
        ); 
        hre.initCause(fnfe);
        throw hre;
      }
      else {
        throw fnfe;
      }
    }
    catch (IOException ioe) {
      if (c instanceof HttpURLConnection) {
        // for http the error is reported through the status check below
      }
      else {
        throw ioe;
      }
    }

    if (c instanceof HttpURLConnection) {
      err = getCtcHttpErrorInfo((HttpURLConnection) c);
      switch (err.httpStatusCode()) {
	    case HttpURLConnection.HTTP_OK:
	      long length = c.getContentLength();
	      if (ds != null) ds.setMaximum(length);
	      break;
	    default:
	      throw new HttpResponseException(fromUrl, err);
        }
    }

    return new URLConnectionInputStream(c, i);
  }
  
  /**
   * The transfer runs only on status 200. Any other status skips straight to cleanup and is then
   * mapped by getExpectedErrorCode, which returns known codes and throws for the rest.
   */
  public int transferContent(URL fromUrl, Class os, String stateToCheck, OutputStream o, DownloadState ds)
      throws IOException, MalformedURLException
  {
    InputStream     i = null;
    int             nread;
    byte[]          buf = new byte[1024];
    int             bytesTotalMultiplier = 1;
    CtcHttpErrorInfo  err = new CtcHttpErrorInfo(HttpURLConnection.HTTP_OK, null);

    URLConnection   c 	= null;
	boolean			isHttp	= false;

    try {
      c = ctcURLConnection(fromUrl);
	  isHttp = c instanceof HttpURLConnection;
      c.setUseCaches(false);
      setAuthorization(c, setDbTypes(c, stateToCheck));

      // an error reply has no stream to wrap: its status and body are read below
      if(os != null && getInputStream(c, isHttp) != null)
      {
        i = wrapStream(os, c, isHttp);
        // With a wrapper class, the progress maximum is four times the reported content length.
        bytesTotalMultiplier = 4;
      }
      else
      {
        i = getInputStream(c, isHttp);
      }

      if (isHttp) {
        err = getCtcHttpErrorInfo((HttpURLConnection) c);
      }

      switch (err.httpStatusCode()) {
	    case HttpURLConnection.HTTP_OK:
	      long bytesTotal = c.getContentLength();
	      if (db.on()) db.println("Content Length is " + bytesTotal);

	      // Example: a 1000-byte body read through a wrapper sets the maximum to 4000. An unknown
	      // or zero length leaves the maximum unchanged, unless a state string is present, in
	      // which case it becomes 256000.
	      if (bytesTotal > 0) {
	          ds.setMaximum(bytesTotal*bytesTotalMultiplier);
		  }
          else if (stateToCheck != null) {
	          ds.setMaximum(256000L);
		  }

	      // read the actual file content
		  nread = i.read(buf, 0, buf.length);

	      // Stops on abort or when a read returns -1 at end of stream; each chunk written advances
	      // progress by its size.
	      while (!aborted() && (nread > 0)) {
	        o.write(buf, 0, nread);
	        ds.doStep(nread);
	        nread = i.read(buf, 0, buf.length);
	      }
	      // An abort wins over the completeness check. Without a state string, the final step is
	      // only signalled; with one, a non-zero result from doFinalStep(bytesTotal) marks the
	      // transfer incomplete.
	      if (aborted()) {
	        err.httpStatusCode(INCOMPLETE_TRANSFER);
	        err.httpResponseMsg("aborted");
	      }
		  else if (stateToCheck == null) {
	          ds.doFinalStep();
		  }
		  else if(ds.doFinalStep(bytesTotal) != 0){    
	          err.httpStatusCode(INCOMPLETE_TRANSFER);
	          err.httpResponseMsg("incomplete transfer");
	      }

	      break;
      } // end switch             
    }
    finally {
	  // The output stream is always closed, even though the caller supplied it. The input stream
	  // is closed only when this method created a wrapper around it; otherwise disconnecting the
	  // HTTP connection ends it.
	  if(o != null){
		  o.close();
	  }      
      if (c != null)
          if (isHttp) ((HttpURLConnection) c).disconnect();
      if (i != null)
          if (os != null) i.close();
    }

    return getExpectedErrorCode(err);
  }

  /**
   * Same lookup-and-expire logic as getCachedContent, applied to the supports cache.
   */
  private static TimedEntry getCachedSupports(URL url)
  {
    TimedEntry entry = null;
    synchronized(_supports)
	{
      entry = (TimedEntry) _supports.get(url);
      if (entry != null) 
	  {
        if (!entry.expired()) 
		{
          if (db.on()) db.println("using cache for " + url + " supports => " + entry.value());
        }
        else 
		{
          _supports.remove(url);
          entry = null;
		}
      }
    }
    return entry;
  }
  
  /**
   * Stores a new 60-second entry and returns it so the caller can read its value directly.
   */
  private static TimedEntry putCachedSupports(URL url, Boolean supports)
  {
    TimedEntry entry = new TimedEntry(supports);
    synchronized(_supports)
	{
      _supports.put(url, entry);
    }
    return entry;
  }

  /**
   * Asks at most once per URL every 60 seconds whether the request gets a 200 reply. The check
   * runs under the host lock and double-checks the cache, like getContentFrom. An IOException is
   * logged and cached as false, so a failing host also stays false until the entry expires.
   */
  public boolean supports(URL url, String stateToCheck)
  {
    String host = url.getHost();
    RefCount hl = getHostLock(host);

    CtcHttpErrorInfo err = new CtcHttpErrorInfo(HttpURLConnection.HTTP_OK, null);

    URLConnection c = null;
    boolean result = false;
	boolean isHttp = false;

    TimedEntry cachedEntry = null;
    try 
	{
      synchronized(hl)
	  {
        if ((cachedEntry = getCachedSupports(url)) == null) 
		{
          try {
            c = ctcURLConnection(url);
			isHttp = c instanceof HttpURLConnection;
	        c.setUseCaches(false);
	        setAuthorization(c, setDbTypes(c, stateToCheck));

	        getInputStream(c, isHttp);
			if (isHttp) err = getCtcHttpErrorInfo((HttpURLConnection) c);
				
	        result = err.httpStatusCode() == HttpURLConnection.HTTP_OK;
          }
          catch (IOException ioe) {
            db.println("supports(" + url + "): " + ioe);
          }
          cachedEntry = putCachedSupports(url, new Boolean(result));
          if (db.on()) db.println("supports(" + url + ") => " + cachedEntry.value());
        }
      }
    }
    finally 
	{
      if (isHttp && c != null) ((HttpURLConnection) c).disconnect();
      putHostLock(host, hl);
    }
    return ((Boolean)cachedEntry.value()).booleanValue();
  }

  /**
   * Removes a ?name? marker and a #name# marker from the state string, sends them as
   * X-ONS-DATABASE and X-COMPLETE-DATABASE, and returns the rest for setAuthorization. Example:
   * "?A?#B#|s|u:p" sets A and B and returns "|s|u:p". The '#' search runs on the already shortened
   * string, and an unclosed marker is left in place.
   */
  private String setDbTypes(URLConnection c, String value) {
    int i = -1;
    if (value != null) {
      if ((i = value.indexOf("?")) != -1) {
        int j = value.indexOf("?", i+1);
        if (j != -1) {
          c.setRequestProperty("X-ONS-DATABASE", value.substring(i+1, j));
          value = value.substring(0, i) + value.substring(j+1);
        }
      }
      if ((i = value.indexOf("#")) != -1) {
        int j = value.indexOf("#", i+1);
        if (j != -1) {
          c.setRequestProperty("X-COMPLETE-DATABASE", value.substring(i+1, j));
          value = value.substring(0, i) + value.substring(j+1);
        }
      }
    }
    return value;
  }

  // both 100 (continue) and 200 (ok) count as success
  private boolean isContinueOrOk(CtcHttpErrorInfo err)
  {
    switch (err.httpStatusCode()) 
	{
	    case 100:
	    case HttpURLConnection.HTTP_OK:

	      return true;
    }
    return false;
  }

  /**
   * Only 100 counts, so readNonChunked loops exactly while the server keeps sending continue
   * replies.
   */
  private boolean isContinue(CtcHttpErrorInfo err)
  {
    switch (err.httpStatusCode()) 
	{
	  case 100:
	      return true;
    }
    return false;
  }

  /**
   * Each call creates a fresh ChunkedInputStream over the same raw stream, using the given header.
   */
  private static BufferedReader getReader(InputStream is, MimeHeader h) throws IOException 
  { 
    return new BufferedReader(new InputStreamReader(new ChunkedInputStream(is, h))); 
  }
    
  /**
   * Status lines such as "OK - ..." and "ERROR - ..." contain "- ", so any other non-null line
   * counts as a progress line.
   */
  private boolean isProgressLine(String line) { return line != null && line.indexOf("- ") == -1; }

  /**
   * The first line is either a total count or already the status. Each later progress line is one
   * step, and the first non-progress line, or null at EOF, becomes the status. Example: lines "3",
   * "a", "b", "c", "OK - done" give a total of 3, three steps and status 200. A final line without
   * an "ERROR -" or "OK -" prefix yields INCOMPLETE_TRANSFER.
   */
  private long readChunked(InputStream is, MimeHeader h, DownloadState ds, CtcHttpErrorInfo err) throws IOException
  {
	  String                line;
	  BufferedReader reader = null;
	  long				  bytesTotal	= 0;
	  
	  if (db.on()) db.println("handling chunked encoding");
	  h.reset();
	  
	  try
	  {
	    reader = getReader(is, h);
	    //read to first CR
	    line = reader.readLine();
	    //compute the number of chunks when present
	    if (isProgressLine(line)) 
		{
		  bytesTotal = getNumber(line, 0);
	      ds.reset("copying to stby", bytesTotal);
	      while (!aborted() && isProgressLine(line = reader.readLine()))
		  {
	        ds.doStep(1L);
		  }
		}
		else
		{
	      if (db.on()) db.println("no copy to standby");
		}
	    //read success/status
	    err.httpStatusCode(getErrorNumber(line, CtcHttpRetriever.INCOMPLETE_TRANSFER));
	    err.httpResponseMsg(line);
      } 
	  finally 
	  {
        if (reader != null) reader.close();
	  }
	  return bytesTotal;
  }

  /**
   * Runs only while the current status is 100: that reply's body holds the total. Every further
   * 100 reply is one progress step, and the first other status ends the loop and stays in err.
   * Example: a 100 reply with body "5", four more 100 replies, then 200 give a total of 5, four
   * steps and status 200.
   */
  private long readNonChunked(InputStream is, MimeHeader h, DownloadState ds, CtcHttpErrorInfo err) throws IOException
  {
	  long bytesTotal = 0;
	  
	  if (db.on()) db.println("reading non-chunked encoding");
	  if (isContinue(err))
      {
		String line = readNonChunkedBody(is, h.getContentLength());
		
                bytesTotal = getNumber(line, 0);
                
        ds.reset("copying to stby", bytesTotal);
                
		while(!aborted())
		{
		  //read next status
		  getCtcHttpErrorInfo(h, is, err);
		  if (!isContinue(err))
		  {
		    break;
		  }
		  line = readNonChunkedBody(is, h.getContentLength());
                  ds.doStep(1L);
		} 
	  }
	  else
          {
            if (db.on()) db.println("no copy to standby");
          }
	return bytesTotal; 
  }

  /**
   * Writes the request header, then up to bytesTotal bytes of file in 1024-byte pieces. It stops
   * early on file EOF, a PrintStream error, an abort, or as soon as the status stream has bytes
   * waiting, which means the server already answered. The piece written just before that last
   * check is sent but not counted in progress.
   */
  private void writeData(MimeHeader header, InputStream file, long bytesTotal, DownloadState ds, InputStream is, PrintStream os) throws IOException
  {
	byte[] buf = new byte[1024];
    int  nread;
    long nremain;
	
    //write header
    header.setProperty("X-ONS-ENCODING","chunked");
    header.generateRequest(os);

    ds.setMaximum(bytesTotal);
    nremain = bytesTotal;
    while (nremain > 0) {
      nread = file.read(buf, 0, (buf.length < nremain ? buf.length : (int)nremain));
      if (nread <= 0) 
	  {
        if (db.on()) db.println("nread => " + nread);
	    break;
	  }
      os.write(buf, 0, nread);
	  if (os.checkError())
	  {
        if (db.on()) db.println("output stream error!");
	    break;
	  }
	  if (aborted())
	  {
        if (db.on()) db.println("aborted!");
	    break;
	  }
      //check status stream first
      if (is.available() > 0) 
	  {
	    if (db.on()) db.println("is.available() => " + is.available());
	    break;
      }
	  nremain -= nread;
      ds.doStep(nread);
    }
  }
  
  /**
   * Sends a chunked POST: it opens the connection, reads the first status, then takes the status
   * and print streams. Only an initial 100 or 200 lets the data be written; any other status is
   * mapped at once. Every return path, including the early ones, runs the finally block that
   * closes the caller's file stream, disconnects and closes the print stream.
   */
  public int transferContent(URL fromUrl, String toStateToCheck, InputStream file, long bytesTotal, DownloadState ds)
      throws IOException
  {
    int             expectedError;
	PrintStream     os = null;
	InputStream     is = null;
    CtcHttpErrorInfo  err = new CtcHttpErrorInfo(HttpURLConnection.HTTP_OK, null);    //  presume
    CtcHttpURLConnection c = null;

    try {
      c = (CtcHttpURLConnection) ctcURLConnection(fromUrl);
      c.setSoTimeout(_responseTimeout);
      c.setRequestMethod("POST");
      c.setRequestProperty("X-ONS-ENCODING", "chunked");
      setAuthorization(c, setDbTypes(c, toStateToCheck));
      c.setDoOutput(true);
      getInputStream(c, true);
      err = getCtcHttpErrorInfo(c);
      is = c.getStatusStream();
      os = c.getPrintStream();
	  // Only logged here; the transfer continues the same way whatever retain returns.
	  boolean keepChannel = c.retain(db);
      if (db.on()) db.println("Connection " + (keepChannel ? "removed from cache" : "not in cache"));
      if (isContinueOrOk(err))
      {
        MimeHeader header = new MimeHeader(
          "POST",
          fromUrl.getHost(), 
          fromUrl.getFile(), 
          "application/binary",
          bytesTotal);

	    // Writing may stop early. The status read below then picks up whatever the server has
	    // already sent.
	    writeData(header, file, bytesTotal, ds, is, os);
	    // A write that stopped because of an abort or a stream error is reported as
	    // INCOMPLETE_TRANSFER with "aborted" before anything else is read.
	    if (aborted() || os.checkError()) 
	    {
	      err.httpStatusCode(INCOMPLETE_TRANSFER);
	      err.httpResponseMsg("aborted");
	      return getExpectedErrorCode(err);
	    }
	    os.flush();
	    //read first CR
		getCtcHttpErrorInfo(header, is, err); 
        if (isContinueOrOk(err))
	    {
	      // A non-zero result means the write phase did not finish, and the transfer is reported
	      // as incomplete.
	      if (ds.doFinalStep(bytesTotal) != 0)  //write phase complete
	      {
	        err.httpStatusCode(INCOMPLETE_TRANSFER);
	        err.httpResponseMsg("incomplete transfer");
	        return getExpectedErrorCode(err);
	      }
          if (isContinueOrOk(err))
	      {
			String transferEncoding;

			// The reply's Transfer-Encoding decides how the progress phase is read: chunked
			// progress lines or repeated 100 replies. Either way bytesTotal becomes the progress
			// count reported by the server.
			if ((transferEncoding = header.getProperty("Transfer-Encoding")) != null &&  transferEncoding.equalsIgnoreCase("chunked"))
            {
			  bytesTotal = readChunked(is, header, ds, err);
            }
			else
			{
			  bytesTotal = readNonChunked(is, header, ds, err);
			}  
            if (db.on()) db.println("len=" + bytesTotal + " err=" + err);
	        if (aborted())
			{
	          err.httpStatusCode(INCOMPLETE_TRANSFER);
	          err.httpResponseMsg("aborted");
	          return getExpectedErrorCode(err);
	        }
            if (isContinueOrOk(err))
	        {
			  return getExpectedErrorCode(err);
	        }
	      }
          // Reached only when the progress phase ended without 100 or 200. A non-zero final step
          // turns it into INCOMPLETE_TRANSFER; otherwise the server's status is mapped below.
          if (ds.doFinalStep(bytesTotal) != 0)      //download complete
          {
	        err.httpStatusCode(INCOMPLETE_TRANSFER);
	        err.httpResponseMsg("incomplete transfer");
	        return getExpectedErrorCode(err);
	      }
        }
        else
        {
          return getExpectedErrorCode(err);
        }
      } 
      expectedError = getExpectedErrorCode(err);
    }
	finally
	{
	  file.close();
      if (c != null) c.disconnect();
      if (os != null) os.close();
    }
    return expectedError;
  }
  
  /**
   * Sends one request and returns the mapped status without reading a body. The state string is
   * used for authorization as given, without stripping database markers. The timeout is set only
   * when the connection is the custom type.
   */
  public int transferContent(URL fromUrl, String logstate)
      throws IOException
  {
    int             expectedError;
    CtcHttpErrorInfo  err = new CtcHttpErrorInfo(HttpURLConnection.HTTP_OK, null);
    
    URLConnection   c 	= null;
	boolean			isHttp	= false;

    try {
      c = ctcURLConnection(fromUrl);
	  isHttp = c instanceof HttpURLConnection;
      c.setUseCaches(false);
      setAuthorization(c, logstate);

      if (db.on()) db.println("Sending request for activate/revert via HTTP...");
	  if (c instanceof CtcHttpURLConnection) ((CtcHttpURLConnection)c).setSoTimeout(_responseTimeout);

      getInputStream(c, isHttp);
	  if (isHttp) err = getCtcHttpErrorInfo((HttpURLConnection) c);

      expectedError = getExpectedErrorCode(err);
    }
	finally
	{
      if (isHttp) ((HttpURLConnection) c).disconnect();
    }
    return expectedError;
  }

  /**
   * Returns the first five characters when they have the form DD.DD, "99.99" for any other
   * non-null string (including ones shorter than five characters), and null for null. Examples:
   * "02.40-017" gives "02.40", and "R5" gives "99.99".
   */
  public static String version(String swVersion)
  {
    String v = "99.99";
    int vlen = 5;

    if (swVersion == null)
      v = null;
    else if ((swVersion.length() >= vlen) && 
       Character.isDigit(swVersion.charAt(0)) &&
       Character.isDigit(swVersion.charAt(1)) &&
       (swVersion.charAt(2) == '.') &&
       Character.isDigit(swVersion.charAt(3)) &&
       Character.isDigit(swVersion.charAt(4)))
      v = swVersion.substring(0,vlen);

    return v;
  }

  /**
   * Polled by every transfer loop; only abort() changes it, so once set it stays set for the life
   * of the instance.
   */
  private boolean aborted = false;
  public boolean aborted() { return aborted; }
  public void abort() { aborted = true; }
  
  // converts HttpResponse values into error constants
  private int getExpectedErrorCode(CtcHttpErrorInfo err) throws IOException
  {
    // Passes 200, 400, 401, 503, the listed command codes and INCOMPLETE_TRANSFER through
    // unchanged, and turns -1 into CONNECTION_REFUSED. Anything else, including 100, 404 and 500,
    // throws an IOException carrying the response message.
    switch (err.httpStatusCode()) {
      
      case HttpURLConnection.HTTP_OK:
	      if (db.on()) db.println("getExpectedErrorCode: " + err + ", returning OK");
	      return HttpURLConnection.HTTP_OK;
     
      case HttpURLConnection.HTTP_BAD_REQUEST:
	      if (db.on()) db.println("getExpectedErrorCode: " + err + ", returning BAD_REQUEST");
	      return HttpURLConnection.HTTP_BAD_REQUEST;
      
      case HttpURLConnection.HTTP_UNAUTHORIZED:
	      if (db.on()) db.println("getExpectedErrorCode: " + err + ", returning UNAUTHORIZED");
	      return HttpURLConnection.HTTP_UNAUTHORIZED;
      
      case HttpURLConnection.HTTP_UNAVAILABLE:
	      if (db.on()) db.println("getExpectedErrorCode: " + err + ", returning UNAVAILABLE");
	      return HttpURLConnection.HTTP_UNAVAILABLE;
      
      // command result error codes are passed through unchanged
      case -12400:
      case -12300:
      case -12200:
      case -12100:
      case -12000:
      case -11100:
      case -11000:
      case -10900:
      case -10800:
      case -10700:
      case -10600:
      case -10500:
      case -10400:
      case -10300:
      case -10200:
      case -10100:
      case -10000:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 17:
      case 18:
      case INCOMPLETE_TRANSFER:
	      if (db.on()) db.println("getExpectedErrorCode: " + err + ", returning actual code");
	      return err.httpStatusCode(); // the actual error code

      // HttpURLConnection.getResponseCode returns -1 when the reply has no valid status line.
      case -1:
        if (db.on()) db.println("getExpectedErrorCode: " + err + ", returning CONNECTION_REFUSED");
        return CONNECTION_REFUSED;

	  default:
	    if (db.on()) db.println("getExpectedErrorCode:" + err + ", throwing IOException");
	    throw new IOException(err.httpResponseMsg());
    }
  }

  /**
   * "ERROR -..." takes its code from the message and "OK -..." becomes 200. Any other message, or
   * none, keeps responseCode.
   */
  private static int getErrorNumber(String responseMsg, int responseCode)
  {
    // A null message keeps the given code. Example: "ERROR - -10300 busy" yields -10300 through
    // getNumber, and "OK - done" yields 200.
    if (responseMsg == null)
      return responseCode;
    //ERROR - <number>
    if (responseMsg.startsWith("ERROR -"))
      responseCode = getNumber(responseMsg, responseCode);
	 
    else if (responseMsg.startsWith("OK -"))
    {
      responseCode = HttpURLConnection.HTTP_OK;
    }

	return responseCode;    
  }

  /**
   * Parses the first run of digits, together with a '-' directly before it as a sign. Examples:
   * "ERROR - -10300 x" gives -10300, and "copied 12 of 40" gives 12. With no digits, an "OK -"
   * prefix gives 200 and anything else keeps value. A digit run beyond int range throws
   * NumberFormatException.
   */
  private static int getNumber(String responseMsg, int value)
  {
    int retval = value;
    if (responseMsg != null)
    {
      int   len = responseMsg.length();
      int   first = 0;
      
      for (; first < len; first++)
      {
        if (Character.isDigit(responseMsg.charAt(first)))
          break;
      }
      int   last = first + 1;
      for (; last < len; last++)
      {
        if (!Character.isDigit(responseMsg.charAt(last)))
          break;
      }
      if (first < len)
	  {
        retval = Integer.parseInt(responseMsg.substring(first > 0 && responseMsg.charAt(first-1) == '-'?first-1:first, last));
      } else if (responseMsg.startsWith("OK -")) {
          retval = HttpURLConnection.HTTP_OK;
      }
    }
    return retval;
  }
  
  /**
   * For 200, the status is normally kept as is. Only when the connection reports a content length
   * below -1 is a MIME header and body parsed from the stream, with the status taken from the
   * body's "ERROR -" or "OK -" text and that header's response code as the default. For any other
   * status, the error body is read and its text may override the HTTP code. A null connection
   * gives an empty info object.
   */
  private static CtcHttpErrorInfo getCtcHttpErrorInfo(HttpURLConnection c) throws IOException
  {
	  CtcHttpErrorInfo err = new CtcHttpErrorInfo();
	  
	  if (c != null)
	  {
		int responseCode;
		if ((responseCode = c.getResponseCode()) == HttpURLConnection.HTTP_OK)
		{
		  err.httpStatusCode(responseCode);
		  int contentLength = c.getContentLength();
		  if (db.on()) db.println("getErrorInfo content length " + contentLength);
		  if (contentLength < -1)
		  {
			MimeHeader h = new MimeHeader();
			h.read(getInputStream(c, true));
		    err.httpResponseMsg(read(h, getInputStream(c, true), h.getContentLength()));
		    err.httpStatusCode(getErrorNumber(err.httpResponseMsg(), h.getResponseCode()));
	      } 
        }
		else
		{
		  err.httpResponseMsg(read(c, c.getErrorStream(), c.getContentLength()));
		  err.httpStatusCode(getErrorNumber(err.httpResponseMsg(), c.getResponseCode()));
		  if (db.on()) db.println("getErrorInfo responseCode " + responseCode);
	  	  if (db.on()) db.println("getErrorInfo returning: " + err);
		  return err;
		}  
		if (db.on()) db.println("getErrorInfo returning: " + err);
	  }
	  else
	  {
		if (db.on()) db.println("Could not set error info from c = " + c);
	  }
      return err;
  }
  
  /**
   * Reads the next MIME header from the status stream and takes its status. For 100 or 200 the
   * body stays in the stream for readChunked or readNonChunked. Any other status has its body read
   * here, and an "ERROR -" number in that body replaces the code.
   */
  private void getCtcHttpErrorInfo(MimeHeader h, InputStream is, CtcHttpErrorInfo err) throws IOException
  {
	  if (h != null && is != null)
	  {
	      h.read(is);
		  err.httpStatusCode(h.getResponseCode());
		  //rely on the status included in the status field
		  if (!isContinueOrOk(err))
		  {
    		err.httpResponseMsg(read(h, is, h.getContentLength()));
			err.httpStatusCode(getErrorNumber(err.httpResponseMsg(), err.httpStatusCode()));
		  } 
		  if (db.on()) db.println("getCtcHttpErrorInfo: " + err);
      }
	  else
	  {
		if (db.on()) db.println("Could not set error info from header = " + h + " and is = " + is);
	  }
  }
  
  /**
   * A FileNotFoundException is rethrown with the URL in its message. Any other IOException is
   * swallowed for HTTP, which returns null so the caller can still read the status and error
   * stream; for other protocols it is rethrown.
   */
  private static InputStream getInputStream(URLConnection c, boolean isHttp) throws IOException
  {
    InputStream   is = null;
	try
	{
      is = c.getInputStream();
	}
	catch (FileNotFoundException e)
    {
      throw new FileNotFoundException("Cannot get input stream for URL: " + c.getURL());
    }
	catch (IOException e)
	{
      if (db.on()) db.println("getInputStream(" + isHttp + ") failed: " + e);
	  if (!isHttp) throw e;
	}
	return is;
  }

  private static String read(MimeHeader h, InputStream is, long length) throws IOException
  {
    return read(h.getProperty("Transfer-Encoding"), is, length);
  }
	  
  private static String read(HttpURLConnection c, InputStream is, long length) throws IOException
  {
	return read(c.getHeaderField("Transfer-Encoding"), is, length);
  }
  
  /**
   * Chooses the decoder by a case-insensitive "chunked" Transfer-Encoding; anything else is read
   * by length, or to EOF when the length is not positive.
   */
  private static String read(String transferEncoding, InputStream is, long length) throws IOException
  {
    if (transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked"))
      return readChunkedBody(is);
    else
      return readNonChunkedBody(is, length);    
  }

  /**
   * Debug helpers that call the retriever's public operations and print their results through the
   * inherited println.
   */
  public static class Debug 
  extends KDebug 
  {
    public final String HpmStats = "retrieve pm stats";
	
    public Debug (String className) { super(className); }

    /**
     * Interval 0 selects 15-minute data and 1 selects day data. Any other number leaves the
     * interval null, which requests /pm/ and ignores history.
     */
    public final void pmStats(String host, int interval, int history, String state) throws IOException
    {
      Interval i = null;
      if (interval == 0) 
	  {
        i = Interval.PM15MIN;
      }
	  else if (interval == 1) 
	  {
        i = Interval.PMDAY;
      }
      CtcHttpErrorInfo err = CtcHttpRetriever.getPMStats(host, i, history, state);
      println("Error code: " + new Integer(err.httpStatusCode()).toString());
      println("Http Response: ");
      println(err.httpResponseMsg());
    }

    /**
     * Same as the overload above but without a state string, so no database headers or
     * authorization are sent.
     */
    public final void pmStats(String host, int interval, int history) throws IOException
    {
      Interval i = null;
      if (interval == 0) 
	  {
        i = Interval.PM15MIN;
      }
	  else if (interval == 1) 
	  {
        i = Interval.PMDAY;
      }      
      CtcHttpErrorInfo err = CtcHttpRetriever.getPMStats(host, i, history, null);
      println("Error code: " + new Integer(err.httpStatusCode()).toString());
      println("Http Response: ");
      println(err.httpResponseMsg());
    }

    public final void getNodeId(String host) throws IOException
    {
      String id = CtcHttpRetriever.getNodeId(host);
      println("Node Id: " + id);
    }

    /**
     * Prints each host in the secure set, one per line, under a heading.
     */
    public final void listSecureNodes()
    {
	  Iterator iterator = CtcHttpRetriever.secureNodes.iterator();
      println("Secure Nodes");
	  println("============");
      while(iterator.hasNext())
	  {
        println((String)iterator.next());
      }
	  println("");
    }
  
    /**
     * Goes through addSecureNode, so the host's cached answers are cleared as well.
     */
    public final void setNodeSecure(String host)
    {
      CtcHttpRetriever.addSecureNode(host);
    }

    /**
     * Goes through removeSecureNode, which also clears the host's cached answers.
     */
    public final void setNodeNonSecure(String host)
    {
      CtcHttpRetriever.removeSecureNode(host);
    }
  }
  
  /**
   * Only the two constants below exist, because the constructor is private. toString supplies the
   * path segment and value() selects the history range checked in getPMStatsURL.
   */
  public static class Interval
  {
    private final String name;
    private final int    value;
      
    private Interval(String s, int i) {
      name = s;
      value = i;
    }

    public String toString() {
      return name;
    }

    public int value() {
      return value;
    }

    public static final int _PM15MIN = 0;
    public final static Interval PM15MIN =
      new Interval("15min", _PM15MIN);

    public static final int _PMDAY = 1;
    public final static Interval PMDAY =
      new Interval("day", _PMDAY);
  }

  // define the "do not care" (default) value for getPMStats
  public static final int DONOTCARE = -1;

  // define history values for getPMStats
  public static final int MINHIST = 0;
  /**
   * Inclusive upper bound for 15-minute history, so 0..32 is accepted.
   */
  public static final int MAX15HIST = 32;
  /**
   * Inclusive upper bound for day history, so only 0 and 1 are accepted.
   */
  public static final int MAXDAYHIST = 1;

  // define http connection types
  private static final String HTTPS = "https";
  private static final String HTTP = "http";

  
  // define additional errors here
  public final static int INCOMPLETE_TRANSFER = 1001;
  /**
   * Codes outside the HTTP status range. INCOMPLETE_TRANSFER marks aborted or short transfers, and
   * CONNECTION_REFUSED replaces a -1 response code in getExpectedErrorCode.
   */
  public final static int CONNECTION_REFUSED = 1002; 

  private static final Debug db = new Debug("CtcHttpRetriever");

  /**
   * Forwards every stream operation to the wrapped stream and ties the connection's lifetime to
   * it, so the one close call ends both.
   */
  public static class URLConnectionInputStream extends InputStream
  {
    private URLConnection    conn;
    private InputStream      inputStream;

    public URLConnectionInputStream(URLConnection conn, InputStream inputStream)
    {
      this.conn = conn;
      this.inputStream = inputStream;
    }

    public int available() throws IOException
    {
      return inputStream.available();
    }

    public void close() throws IOException
    {
      // The stream is closed first; an HTTP connection is then disconnected, while other
      // connection types are only closed through their stream.
      inputStream.close();
      if (conn instanceof HttpURLConnection) {
        ((HttpURLConnection)conn).disconnect();
      } 
    }

    public void mark(int readLimit)
    {
      inputStream.mark(readLimit);
    }

    public boolean markSupported()
    {
      return inputStream.markSupported();
    }

    public int read() throws IOException
    {
      return inputStream.read();
    }
  
    public int read(byte[] b) throws IOException
    {
      return inputStream.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      return inputStream.read(b, off, len);
    }

    public void reset() throws IOException
    {
      inputStream.reset();
    }

    public long skip(long n) throws IOException
    {
      return inputStream.skip(n);
    }
  }
}
