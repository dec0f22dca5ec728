/*
 * Builds class loaders for cached JARs, keeps one loader per JAR property name in a shared map,
 * and downloads the JARs they need. getClassLoader creates the CachedJar from its factory, looks
 * the key up in classLoaders, and only on a miss downloads the JAR and registers a new
 * CmsClassLoader. It takes a per-key lock first, so two threads asking for the same key never both
 * download. The download helpers show a DownloadView while a transfer runs, depending on a stored
 * preference, and close it in a finally block.
 */
package sellatix.launcher;

import sellatix.util.DebugManager;
import sellatix.util.FRMap;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

/** This constructs, maintains, & returns class loaders keyed by the jar property name.
  * Each key gets its own lock object so that concurrent requests for the same jar
  * download it and build its loader only once.
  */
public class ClassLoaderFactory
{

  /**
   * Maps each jar property name to its loader; every read and write here is synchronized on this
   * map.
   */
  private static FRMap classLoaders = new FRMap();
  /**
   * Holds one lock object per key; entries are added but never removed, so later requests for a
   * key reuse the same lock.
   */
  private static HashMap loaderLocks = new HashMap();
  /**
   * Counter that makes each lock a distinct Integer: the first key gets 1, the next 2.
   */
  private static int uniqueLockId = 0;
  private static String DWLD_UI_PROP = "ctc.download";
  private static String DWLD_UI_KEY = "showui";

  /* Simplistic control of debug in this design/code pattern */
  protected static final KDebug db = new KDebug("ClassLoaderFactory");

  /** Allows global access to the constructor of class loaders.
    * @param factory by which JAR files are retrieved
    */
  public static ClassLoader getClassLoader(CachedJarFactory factory, ClassLoader parent)
      throws IOException, MalformedURLException, Exception
  {
      // Delegates with no address, so no software version is queried.
      return getClassLoader(null, factory, parent);
  }
  
  /** Allows global access to the constructor of class loaders.
    * @param ipAddr if not null, the software version is queried from this address
    * @param factory by which JAR files are retrieved
    */
  public static ClassLoader getClassLoader(String ipAddr, CachedJarFactory factory, ClassLoader parent)
      throws IOException, MalformedURLException, Exception
  {
    CmsClassLoader cl = null;
    String swVer = null;
    
    if (ipAddr != null)
    {
        swVer = CtcHttpRetriever.getSwVersion(ipAddr);
    }
    
    /* Initialize the cached JAR (which gets the URL+JAR_name+caller_files(opt.) put together
      in such a way the a file can be retrieved or the IO Exception will toss out */
    CachedJar jar = factory.create();

    String key = jar.propertyName();

    // This first lookup is taken without the per-key lock, so the common reuse path skips the lock
    // bookkeeping.
    ClassLoader acl = findClassLoader(key);
        
    Object lock = null;

    
    if(acl == null)
    {
        synchronized (loaderLocks)
        {
            if(loaderLocks.containsKey(key))
            {
                lock = loaderLocks.get(key);
        
                if (db.on())
                    db.println("getClassLoader: ipAddr=" + ipAddr + 
                           " key=" + key + " found old lock=" + lock);
            }
            else
            {
                // new Integer always creates a fresh object, so threads synchronizing on locks for
                // different keys never block each other.
                lock = new Integer(++uniqueLockId);
                loaderLocks.put(key, lock);
                
                if (db.on())
                    db.println("getClassLoader: ipAddr=" + ipAddr + 
                           " key=" + key + " added new lock=" + lock);
            }
        }
        

        synchronized (lock)
        {
            // Checks again under the key's lock: another thread may have built the loader after
            // the first lookup missed. Without this, addClassLoader would throw on the duplicate
            // key.
            acl = findClassLoader(key);

            if(acl == null)
            {
                // The JAR is downloaded before the loader is built, while the lock is held, so
                // waiting threads find the finished loader.
                download(jar);

                cl = new CmsClassLoader(jar, parent);
                addClassLoader(key, cl);
                acl = cl;
                
                if (db.on())
                    db.println("getClassLoader: ipAddr=" + ipAddr + 
                           " key=" + key + " created new loader");
            }
            else
            {
                if (db.on())
                    db.println("getClassLoader: ipAddr=" + ipAddr + 
                           " key=" + key + " reusing new loader");
            }
        }
    }
    else
    {
        if (db.on())
            db.println("getClassLoader: ipAddr=" + ipAddr + 
                   " key=" + key + " reusing existing loader");
    }
    
    return acl;
  }

  /** Provides a loader to unload
    */
  public static void removeClassLoader(ClassLoader cl)
      throws Exception
  {
    String key = findKey(cl);
    // Throws if no key is found for the loader.
    removeClassLoader(key);
  }

  private static String findKey(ClassLoader cl)
  {
    return (String) classLoaders.get(cl);
  }

  public static void setShowDownloadUi(boolean show) {
    // Stores the flag as the text "true" or "false", which showDownloadUi reads back.
    Preferences.instance().setProperty(DWLD_UI_PROP, DWLD_UI_KEY, String.valueOf(show));
  }
  
  public static boolean showDownloadUi() {
    String str = Preferences.instance().getProperty(DWLD_UI_PROP, DWLD_UI_KEY, "true");
    boolean showUi = true;
    // Only the exact text "false" hides the UI; a missing value defaults to "true", and any other
    // text such as "FALSE" shows it.
    if (str.equals("false")) {
      showUi = false;
    }
    return showUi;
  }
  
  private static void forceDownload(CachedJar jar) 
    throws MalformedURLException, IOException {
  	// Shifting is on by default, as in download(CachedJar).
  	forceDownload(jar, true);
  }
  
  private static void forceDownload(CachedJar jar, boolean shift) 
    throws MalformedURLException, IOException {
        if (db.on()) db.println("forceDownload( " + jar + " )");
        
        DownloadView win = null;
        boolean showUi = showDownloadUi();
        if (showUi) {
          win = new DownloadView(jar.getDownloadState());
        }
        try {
          // The window is closed in the finally block even when init throws.
          jar.init(shift);
        } finally {
          if (showUi) {
            if (win != null) {
              win.fini();
            }
          }
        }    
  }
  
  public static void download(CachedJar jar) throws MalformedURLException, IOException {
    download(jar, true, showDownloadUi());
  }
  
  public static void download(CachedJar jar, boolean shift, boolean showUi) throws MalformedURLException, IOException {
	if (db.on()) db.println("download( " + jar + " )");
        
	// The download window is shown only when the JAR allows caching and the UI is wanted;
	// otherwise init runs with no window.
	if (jar.isCachingPermitted() && showUi) {
	  forceDownload(jar, shift);
	} else {
	  jar.init(shift);
	}
  }

  public static String downloadThisJarfile(String pathname, String fileName, String host)
    throws Exception {
        String downloaded = null;
        
        try {
            String jarName = new File(fileName).getName();
            // Keeps the base name up to its first dot, e.g. "lib/IF.jar" becomes "IF" and
            // "a.b.jar" becomes "a".
            StringTokenizer st = new StringTokenizer(jarName , ".");
            if ( st.hasMoreTokens() ) 
		jarName = st.nextToken();

            // With no path given, the JAR is fetched from the host root over HTTP.
            if ( pathname == null ) pathname = "http://"+host;

            String swVer = CtcHttpRetriever.getSwVersion(host);

            CachedJar jar = new CachedJar(pathname, jarName, swVer);
            forceDownload(jar);
            // Returns the name of the cached copy, which is what callers receive.
            downloaded = jar.cachedName(false);
        } catch (Exception e) {
            if (db.on()) db.println("error in downloadThisJarFile: " + e.getMessage());
            KDebug.printStackTrace(e);
            // The error is logged and rethrown, so callers still see the failure.
            throw e;
        }
        
        return downloaded;
  }
  
  /**
	Downloads the gzipped third party jar from the host into the temp directory,
	unless a non-empty copy for this version is already there.
   */
  public static File forceDownloadThirdPartyJar(String jarName, String version, String host, boolean showUi)
	throws MalformedURLException, FileNotFoundException, IOException
  {
	String baseURL = "http://" + host;
	// The gzipped .jgz file is what gets fetched; the .jar URL below only labels the
	// DownloadState.
	String fileURL = baseURL + "/fs/" + jarName + ".jgz";
	String downloadFileURL = baseURL + "/fs/" + jarName + ".jar";
	String savePath = System.getProperty("java.io.tmpdir");
	File destDir = new File(savePath);
	File destFile = new File(destDir, jarName + version + ".jar");
	String pathname = destFile.getAbsolutePath();
	//If the jar already exist return it
	if ( destFile.exists() && (destFile.length() != 0) ) {
          return destFile;
        }

	DownloadView win = null;
	DownloadState mgr = new DownloadState(downloadFileURL);
	if (db.on()) {
	  db.println("Downloading the " + downloadFileURL + " ver: " + version + 
				 " jar file from " + baseURL + ".");
	  db.println("Saving to: " + pathname);
	}

	try {
	  if (showUi) {
		win = new DownloadView(mgr);
	  }
	  CtcHttpRetriever retriever = new CtcHttpRetriever();
	  // GZIPInputStream is passed as the stream type used to read the gzipped content that is
	  // written to pathname.
	  retriever.transferContent(
						 new URL(fileURL),
						 GZIPInputStream.class,
						 pathname,
						 mgr);
		
	} finally {
	  if (showUi) {
		if (win != null) {
		  win.fini();
		}
	  }
	}
	return destFile;
  }

  /* ********************** classloader managment functions *************************** */
  private static ClassLoader findClassLoader(String key)
  {
      ClassLoader res = null;
      
      synchronized (classLoaders)
      { 
        res = (ClassLoader) classLoaders.get(key);
        if (db.on()) db.println("findClassLoader: key=" + key + " result=" + res);
      }
      
      return res;
  }

  private static void addClassLoader(String key, ClassLoader cl) throws Exception
  {
      synchronized (classLoaders)
      {
          if (classLoaders.containsKey(key))
          {
            // Finding a loader already registered under this key is reported as an error rather
            // than replacing it.
            throw new Exception("ClassLoaderFactory.classLoaders already contains " +
                                "a ClassLoader for " + key);
          }
        else
          {
            if (db.on()) db.println("addClassLoader: key=" + key + " cl=" + cl);

            classLoaders.put(key, cl);
          }
      }

  }

  private static void removeClassLoader(String key) throws Exception
  {
      synchronized (classLoaders)
      {
        if (!classLoaders.containsKey(key))
        {
            throw new Exception("ClassLoaderFactory.classLoaders does not contain " + 
                              "a ClassLoader for " + key);
        }
        else
        {
            CmsClassLoader cl = (CmsClassLoader) classLoaders.get(key);
      
            if (db.on()) db.println("removeClassLoader: key=" + key + " cl=" + cl);
             
            // The loader is disposed in DebugManager and removed from the map before destroy is
            // called, all while the map is locked.
            DebugManager.instance().disposeClassLoader(cl);
            
            classLoaders.remove(key);
      
            if (db.on()) db.println("removeClassLoader: key=" + key + " cl=" + cl);
            
            cl.destroy();
        }
      }
  }


  /**
   * Private constructor: the class is used only through its static methods.
   */
  private ClassLoaderFactory() {
  }

}
