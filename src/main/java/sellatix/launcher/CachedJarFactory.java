package sellatix.launcher;

import sellatix.util.KDebug;

import java.io.IOException;

/** This is the caching JAR file class factory.
  */
public class CachedJarFactory
{
  private final String _baseUrl;
  private final String _fileName;
  private String _neType;
  private final String _fromHost;
  
  protected static final KDebug db = new KDebug("CachedJarFactory");

  /** Factory CTOR.  Provide name, download baseURL, NE type and host
    */
  public CachedJarFactory(String baseUrl, String fileName, String neType, String host)
  {
    if (db.on()) db.print("<init>: ");

    _baseUrl = baseUrl;
    _fileName = fileName;
    _neType = neType;
	_fromHost = host;

    if(db.on()) db.println(myValues());
  }
  
  /** Factory CTOR.  Provide name, download baseURL and host; no NE type
    */
  public CachedJarFactory(String baseUrl, String fileName, String host)
  {
    this(baseUrl, fileName, null, host);
  }
  
  /** Interface to a fully formed JAR file from a given JAR File factory.
    */
  public  CachedJar create()
      throws IOException
  {
    return new CachedJar(_baseUrl, _fileName, _neType, _fromHost);
  }
  
  protected String getBaseUrl() { return _baseUrl; }
  
  protected String getNeType() {
  	return _neType;
  }
  
  protected String getFileName() {
  	return _fileName;
  }

  protected String getFromHost() {
  	return _fromHost;
  }
  
  protected String myValues()
  {
    return "[name=" + _fileName +
        " baseUrl=" + _baseUrl +
        " neType=" + _neType +
        " host=" + _fromHost + "]";
  }
}
