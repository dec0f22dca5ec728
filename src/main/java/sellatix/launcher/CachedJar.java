package sellatix.launcher;

import sellatix.util.KDebug;
import sellatix.util.Preferences;
import sellatix.version.AbstractInterfaceVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

/**
 * Cached jar
 */
public class CachedJar {
    protected static final String incompatibleVersion = "99.98";
    /**
     * property path, for backward reference
     */
    public static final String PROPERTY_PATH = "ctc.launcher";
    protected static final String OLD_PROP_PATH = "ctc_launcher";
    /** prefix for property file */
    protected static final String PREFIX = "ctc-jar-";
    /** for upgrading and falling back quickly */
    protected static final String BACKUP_PREFIX = "preupgrade-ctc-jar-";
    protected static final String CTC_PROPERTY = "ctc";
    /** support for clurl properties */
    protected static final String CLURL_PROPERTY = "clurl";
    protected static final String CLURL_PROP = CTC_PROPERTY + ".clurl";
    /** Base URL from where to retrieve initial files. */
    private final String _baseUrl;
    /** File name (uncompressed) */
    private final String _fileName;
    /** Requesting host */
    private final String _fromHost;
    /** JMC build version. */
    private String _bldVersion;
    /** JMC version (also, version of jar file). */
    private String _swVersion;
    /** NE software version. */
    private String _neSwVersion;
    /** NE type. */
    private String _neType;
    /** full name of corresp file in cache */
    private String _cacheName;
    private DownloadState _state;
    // url array for class loading
    private URL[] myUrlArray;
    
    /**
     * Map NE major version to ORB major version
     * per NE type, used when the jar enables version mapping.
     */ 
    private static final HashMap _versionMapping = new HashMap();

    static {
    	HashMap map = new HashMap();
    	map.put("01.00","03.31");
        _versionMapping.put("15600",map);
    }
    
    /** for debug */
    protected static final KDebug db = new KDebug("CachedJar");

    /**
     * Constructor
     *
     * @param baseUrl source 
     * @param fileName name of jar file
     * @param fromHost Requestor's host.
     * @exception IOException 
     */
    public CachedJar(String baseUrl, String fileName, String fromHost)
            throws IOException {
        this(baseUrl, fileName, null, fromHost);
    }

    /**
     * Constructor
     *
     * @param baseUrl source 
     * @param fileName name of jar file
     * @param neType NE type
     * @param fromHost Requestor's host.
     * @exception IOException 
     */
    public CachedJar(String baseUrl, String fileName, String neType, String fromHost)
            throws IOException {
        if (db.on()) {
            db.print("<init>: ");
        }
        _baseUrl = baseUrl;
        _fileName = fileName;
        _fromHost = fromHost; 
        _neType = neType;
        _cacheName = null;
        _state = new DownloadState("");
        
        /**
         * Create the url array.
         */
        myUrlArray = makeUrls();
        
        if (db.on()) {
            db.println(myValues());
        }
    }

    /**
     * check if jars are unified.
     * 
     * @return true if the unified ELE archive is supported by the source
     */
    protected boolean isUnifiedEle() {
        try {
            return new CtcHttpRetriever()
                    .supports(new URL(_baseUrl + "/fs/ELE.jgz"), null);
        } catch (IOException e) {
            return false;
        }
    }

    private String stateName() {             
        StringBuffer sb = new StringBuffer();         

        String ver = getSwBuildVersion();          
        if (ver != null) {         
            sb.append(ver);         
        }         
        
        if (_fileName != null){         
            sb.append(" (").append(_fileName).append(")");      
        }         
        if (_neType != null) {         
            sb.append(" for a CISCO ONS ").append(_neType);         
        }         
        if (_baseUrl != null){         
            sb.append(" from ").append(_baseUrl);         
        }         
         
        return sb.toString();         
    } 

    /**
     * Return the name of the cached jar file
     *
     * @return the name or null
     */
    public String getCachedName(){
        return _cacheName;
    }

    /**
     * Get the download state.
     */
    public DownloadState getDownloadState(){
        return _state;
    }

    /**
     * Delete a file without hassle.
     */
    private boolean deleteFile(String fileName){
        boolean result = false;
        try {
            result = new File(fileName).delete();
        } catch (SecurityException se){
            db.severe("SecurityException when deleting "+fileName);
            KDebug.printStackTrace(se);
        }
        return result;
    } // deleteFile()

    /**
     * Attempt to cache the jar if the user allows it.
     * We always use the jar file(s) in cache.
     * Check whether we have an up to date version in cache or
     * download one (if permitted).
     * No active checking is done in case the user has not allowed
     * files to be cached in which case the jar file will be
     * downloaded afresh each time.
     *
     * @see #cachedName
     * @exception IOException 
     * @exception MalformedURLException
     */
    public void init() throws IOException, MalformedURLException {
        init(true);
    }

    /**
     * Attempt to cache the jar if the user allows it.
     * We always use the jar file(s) in cache.
     * Check whether we have an up to date version in cache or
     * download one (if permitted).
     * No active checking is done in case the user has not allowed
     * files to be cached in which case the jar file will be
     * downloaded afresh each time.
     *
     * @param modifyPreferences true if the cached jar preferences are
     *         modified if a new jar file is downloaded 
     * @see #cachedName
     * @exception IOException
     * @exception MalformedURLException
     */
    public void init(boolean modifyPreferences)
            throws IOException, MalformedURLException {
        if (db.on()) {
            db.fine("init: " + _fileName);
        }
        URL urlForCachedJar = null;
        if (isCachingPermitted()) {
            db.info("jar caching to be attempted");
            if (_cacheName == null){
                _cacheName = cachedName(false);
            }
            db.info("Trying to use cache: " + _cacheName);
            
            boolean exists = doesCacheFileExist(_cacheName);
            
            // use the cached version if it exists and
            // it is later than the NE's version or
            // we are not permitted to download files.
            if (!exists || !useCachedVersion()) {
                // can't download files so we can only place
                // trust in our cached copies
                if (!isDownloadingPermitted()) {
                    String file = toSourceUrl().getFile();
                    db.severe("init: " + _fileName
                            + " caching permitted/no downloading permitted and "
                            + file + " not found");
                    throw new FileNotFoundException(file);
                }
                // drop the stale cache entry
                if (modifyPreferences){
                    cleanUnusableCacheData();
                } else {
                    if (!exists){
                        deleteFile(_cacheName);
                    }
                }
                // at this point there is no jar file so download the new to a newly
                // named cache
                downloadToCache(_cacheName, modifyPreferences);
                // set our array to the cache
                myUrlArray = new URL[]{new File(_cacheName).toURL()};
            } // end of download attempt (without simply using the cache)
            if (db.on()) {
                db.println("Using cached jar:" + _cacheName);
            }
            // check the version as termed from the cached file,
            // just in case the versioning does not match
            adjustSwVersionFromCache();
            // remove any backup jar name ptrs so they can be recycled
            deleteBackupJarFiles();
        } else {
            initNoCaching();
        }
    } // end of init()

    private void cleanUnusableCacheData() throws IOException {
        /* remove the jar file and remove the name "pointer" */
        /* save the changes */
        Preferences preferences = Preferences.instance();
        synchronized (preferences){
            String key = propertyName().toLowerCase(Locale.ENGLISH);
            preferences.removeProperty(PROPERTY_PATH,key);
            preferences.removeProperty(OLD_PROP_PATH,key);
            preferences.store();
            if (db.on) {
                db.println("init(): cleared property/removing jar file" 
                           + key + "=" + _cacheName);
            }
        }
        deleteFile(_cacheName);
    }

    private void downloadToCache(String cacheName, boolean mustStoreJarPreference) throws IOException {
        _cacheName = cachedName(true);
        db.info("Downloading a fresh copy into " + _cacheName);
        try {
            cache(_cacheName);
            // store the name of the new cached jar in preferences
            if (mustStoreJarPreference){
                storeJarPreference(_cacheName, Preferences.instance(), false, false);
            }
        } catch (IOException ioe) {
            KDebug.printStackTrace(ioe);
            throw ioe;
        }
    }

    private void adjustSwVersionFromCache() {
        String cachedVer = getCachedSwVersion();
        if (cachedVer != null && !cachedVer.equals(_swVersion)){
            db.severe("Overwriting version " + _swVersion
                      + " with cached version " + cachedVer);
            _swVersion = cachedVer;
        }
    }

    private void deleteBackupJarFiles() {
        Preferences preferences = Preferences.instance();
        String currentBackupJarName = preferences.getProperty(PROPERTY_PATH,
                                                              backupPropertyName(),
                                                              null);
        if (currentBackupJarName != null){
            deleteFile(currentBackupJarName);
            preferences.removeProperty(PROPERTY_PATH,backupPropertyName());
        }
    }

    private void initNoCaching() throws IOException {
        String file = toSourceUrl().getFile();
        if (myUrlArray.length == 0 && !doesCacheFileExist(file)) {
            db.severe("init: " + _fileName + " no caching permitted and "
                      + file + " not found");
            throw new FileNotFoundException(file);
        }
        String ver;
        if ((ver = getCachedSwVersion(getURLs())) != null) {
            if (!ver.equals(_swVersion)) {
                db.severe("Overwriting version " + _swVersion
                          + " with cached version " + ver);
                _swVersion = ver;
            }
        } else {
            db.severe("Cannot get version from cache:" + myValues());
            throw new FileNotFoundException(file);
        }
    }

    //----------:----------:----------:----------:----------:----------:----------
    // AbstractInterfaceVersion support.
    // without calling cachedName()
    //----------:----------:----------:----------:----------:----------:----------

    public String getInterfaceVersionClassName() {
        return "sellatix.version." + getInterfaceVersionName() + "InterfaceVersion"; 
    }

    private String getInterfaceVersionPathName() {
        return "/sellatix/version/" + getInterfaceVersionName() + "InterfaceVersion.class"; 
    }

    private String getInterfaceVersionName() {
        String s = _fileName.toLowerCase(Locale.ENGLISH);
        return s.substring(0, 1).toUpperCase(Locale.ENGLISH) + s.substring(1);
    }

    public AbstractInterfaceVersion getInterfaceVersion() {
        AbstractInterfaceVersion aiv = null;
        String className = getInterfaceVersionClassName(); 
        if (db.on()) {
            db.println("Trying to load " + className + " from "
                               + myValues());
        }
        String protocol = null;
        if (myUrlArray.length > 0) {
            protocol = myUrlArray[0].getProtocol();

            if (protocol.equals("file") ) {
                aiv = loadInterfaceVersion(className, myUrlArray);
            } else if (protocol.equals("http") ) {
                try {
                    String classPathName = getInterfaceVersionPathName();
                    URL u = new URL(downloadClass(myUrlArray[0], classPathName));
                    if (db.on()) {
                        db.println("[CVM] downloaded to " + u);
                    }
                    aiv = loadInterfaceVersion(className, new URL[] {u} );
                } catch (IOException io) {
                    KDebug.printStackTrace(io);
                }
            } else {  // unknown protocol
                db.severe("getInterfaceVersion, unknown protocol:" + protocol);
            }
        }
        if (db.on()) {
            db.println("getInterfaceVersion " + _fileName + "=" + aiv);
        }
        return aiv;
    } // end of getInterfaceVersion()

    private AbstractInterfaceVersion loadInterfaceVersion(String className, URL[] u) {
        AbstractInterfaceVersion aiv = null;
        ClassLoader loader = new URLClassLoader(u, getClass().getClassLoader());
        try {
            aiv = (AbstractInterfaceVersion) loader.loadClass(className).newInstance();
        } catch (ClassNotFoundException cnfe) {
            // the jar has no interface version class; return null
        } catch (InstantiationException ie) {
            KDebug.printStackTrace(ie);
        } catch (IllegalAccessException iae) {
            KDebug.printStackTrace(iae);
        }
        return aiv;
    }

    private String downloadClass(URL baseURL, String classPathName) throws MalformedURLException,
                                                                           IOException,
                                                                           FileNotFoundException {
        CtcHttpRetriever cr = new CtcHttpRetriever();
        DownloadState ds = new DownloadState(baseURL.toExternalForm());

        File tempFile = File.createTempFile("temp", ".ctc");
        tempFile.deleteOnExit();
        String localPath = buildLocalPath(tempFile.getParent(), classPathName);
        cr.transferContent(new URL(baseURL, classPathName.substring(1)), localPath, ds);
        return (new File(tempFile.getParent()).toURL().toExternalForm());
    }

    private String buildLocalPath(String root, String name) {
        System.out.println("***AH root=" + root + " filename=" + name);
        int lastIndex = name.lastIndexOf("/");
        String fileName = name.substring(lastIndex+1);
        String pathName = name.substring(0, lastIndex);

        StringTokenizer st = new StringTokenizer(pathName, "/");
        do { 
            String part = st.nextToken();
            root = root + File.separatorChar + part;
            new File(root).mkdir();
        } while (st.hasMoreTokens());

        return root + File.separatorChar + fileName;
    }

    /** Compare version with the other jar file to see if it is compatible. 
      *
      * @param jar Other file to compare our version with
      * @return true if our version is the same as or later than jar's version
      * @exception IOException 
      * @exception MalformedURLException
      */
    public boolean isCompatibleWith(CachedJar jar)
            throws IOException, MalformedURLException {
        String ourVer = getSwVersion();
        String otherVer = (jar != null) ? jar.getSwVersion() : null;
        boolean isCompatible;

        if (ourVer == null) {
            isCompatible = false;
        } else if (otherVer == null) {
            isCompatible = false;
        } else {
            String v1 = mapVersion(this, CtcHttpRetriever.version(ourVer));
            String v2 = mapVersion(jar, CtcHttpRetriever.version(otherVer));
            isCompatible = v1.compareTo(v2) >= 0;
            db.info(_fileName + ": " + ourVer + " as " + v1
                    + " isCompatibleWith(" + jar._fileName + " " + otherVer 
                    + " as " + v2 + ") => " + isCompatible);
        }
        return isCompatible;
    }

    /**
     * Convert to URL
     *
     * @return resulting URL
     * @exception MalformedURLException
     */
    public URL toUrl() throws MalformedURLException {
        URL u = null;
        if (isCachingPermitted()) {
            if (_cacheName == null){
                _cacheName = cachedName(false);
            }
            try {
                u = new File(_cacheName).toURL();
            } catch (IOException ioe){
                KDebug.printStackTrace(ioe);
            }
        } else {
            u = toSourceUrl();
        }
        return u;
    }

    /**
     * Return the URL the jar would have to download from
     *
     * @return resulting URL
     * @exception MalformedURLException
     */
    public URL toSourceUrl() throws MalformedURLException {
        return new URL(sourceName());
    }

    /**
     * Return the name of the jar file
     *
     * @return jar name
     */
    public String fileName(){ return _fileName; }

    /**
     * Return the name to download the file
     *
     * @return name of file that needs to be downloaded
     */
    public String sourceName() {
        return(new StringBuffer()
               .append(_baseUrl).append("/fs/").append(fileName()).append(".jar")
               .toString());
    }

    /**
     * Return the name to download the file
     *
     * @return name of compressed file to be downloaded
     */
    public String sourceGzipName() {
        return(new StringBuffer()
               .append(_baseUrl).append("/fs/").append(fileName()).append(".jgz")
               .toString());
    }

    /**
     * Return the default build info's urls, which includes the cache file url
     * 
     *
     * @return url array for class loading
     * @exception MalformedURLException
     * @exception ClassNotFoundException
     * @exception IOException
     */
    protected URL[] getDefaultBuildInfoUrls()
        throws MalformedURLException, ClassNotFoundException, IOException {
      db.fine("getBuildInfo: entered");
      // cache should exist if caching is enabled
      if (isCachingPermitted() && !doesCacheFileExist(_cacheName)){
        db.severe("getBuildInfo: " + myValues() + " does not exist");
        throw new ClassNotFoundException("Caching permitted but no cache" +
            " file with build information" + _cacheName);
      }
      // cache exists so create the urls
      URL[] jarUrl = new URL[1];
      jarUrl[0] = toUrl();
      return jarUrl;
    } // getDefaultBuildInfoUrls()

    /**
     *  Support to find class in either sellatix.util.BuildInfo or sellatix.util.ORBBuildInfo
     *
     * @param biUrl array of url's for class loading
     * @return a build info class
     * @exception MalformedURLException
     * @exception ClassNotFoundException
     * @exception IOException
     */
    protected Class getBuildInfo(URL[] biUrl)
            throws MalformedURLException, ClassNotFoundException, IOException {
        URL[] jarUrl = null;

        if (biUrl == null) {
            jarUrl = getDefaultBuildInfoUrls();
            db.fine("getBuildInfo: " + myValues() + " loading from " + jarUrl[0]);
        } else {
            jarUrl = biUrl;
        }
        URLClassLoader loader = new URLClassLoader(jarUrl, null);
        Class bi = null;

        try {
            bi = loader.loadClass("sellatix.util.BuildInfo");
        } catch (ClassNotFoundException e) {
            // is it the orb jar with binary compat version of buildinfo class?
            bi = loader.loadClass("sellatix.util.ORBBuildInfo");
        }
        return bi;
    }

    /**
     *  Support to find class in either sellatix.util.BuildInfo or sellatix.util.ORBBuildInfo
     *
     * @return a build info class
     * @exception MalformedURLException
     * @exception ClassNotFoundException
     * @exception IOException
     */
    protected Class getBuildInfo()
            throws MalformedURLException, ClassNotFoundException, IOException {
        return getBuildInfo(null);
    }

    /**
     * getCachedSwVersion
     *
     * @param biUrl array of url's for class loading
     * @return String version of cached jar file
     */
    public String getCachedSwVersion(URL[] biUrl) {
        String cachedver = null;
        try {
            Class bi = getBuildInfo(biUrl);
            Field v = bi.getField("version");
            cachedver = (String) v.get(null);
        } catch (Exception e) {
            if (db.on()) {
                db.severe("getCachedSwVersion: " + myValues()
                    + " exception " + e);
                KDebug.printStackTrace(e);
            }
        }
        db.info("getCachedSwVersion: " + myValues() + " => " + cachedver);
        return cachedver;
    } // getCachedSwVersion

    /**
     * getCachedSwVersion
     *
     * @return String version of cached jar file
     */
    public String getCachedSwVersion() {
        return getCachedSwVersion(null);
    }
    
    /**
     * Return the software build date as identified by the jar file.
     *
     * @param biUrl array of url's for class loading
     * @return String build date
     */
    public String getCachedSwDate(URL[] biUrl) {
        String cachedDate = null;
        try {
            Class bi = getBuildInfo(biUrl); 
            Field d = bi.getField("date");
            cachedDate = (String) d.get(null);
        } catch (Exception e) {
            if (db.on()) {
                db.severe("getCachedSwDate: " + myValues() + " exception " + e);
                KDebug.printStackTrace(e);
            }
        }
        db.info("getCachedSwDate: " + _fileName + " => " + cachedDate);
        return cachedDate;
    }

    /**
     * Return the software version and build date  
     * as identified by the jar file, separated by " - ".
     *
     * @param biUrl array of url's for class loading
     * @return String version and build date
     */
    public String getSwVersionAndDate(URL[] biUrl) {
        String cachedDate = null;
        try {
            Class bi = getBuildInfo(biUrl);
            Field v = bi.getField("version");
            Field d = bi.getField("date");
            cachedDate = CtcHttpRetriever.version((String) v.get(null)) 
                       + " - " + (String) d.get(null);
        } catch (Exception e) {
            if (db.on()) {
                db.severe("getSwVersionAndDate: exception " + e);
                KDebug.printStackTrace(e);
            }
        }
        db.info("getSwVersionAndDate: " + _fileName + " => " + cachedDate);
        return cachedDate;
    }

    /**
     * Return the software version and build date  
     * as identified by the jar file, separated by " - ".
     *
     * @return String version and build date
     */
    public String getSwVersionAndDate() {
        return getSwVersionAndDate(null);
    }

    /**
     * Check that we get (presumably) the correct version of the file
     * before using it.
     *
     * @param cachedName path of the cached jar file
     * @return true if valid version
     */
    private boolean doesCacheFileExist(String cachedName) {

        boolean cacheFileExists = false;
        try {
            File f = new File(cachedName);
            if (f.exists()) {
                JarFile jf = new JarFile(f);
                try {
                    String className = "sellatix/util/BuildInfo.class";
                    JarEntry entry = jf.getJarEntry(className);
                    if (entry == null) {
                        className = "sellatix/util/ORBBuildInfo.class";
                        entry = jf.getJarEntry(className);
                    }
                    cacheFileExists = (entry != null);
                } finally {
                    jf.close();
                }
            }
        } catch (Exception e) {
            if (db.on()) {
                db.severe("doesCacheFileExist: exception " + e);
                KDebug.printStackTrace(e);
            }
        }
        db.info("doesCacheFileExist: " + _fileName + " " + cachedName
                 + " => " + cacheFileExists);
        return cacheFileExists;
    }

    /**
     * Create the name used for the cached preference
     *
     * @return name used for cached preference
     */
    protected String propertyName() {
        return PREFIX + _fileName;
    }

    /**
     * Create the name used for the cached preference for the 
     * previous jar file.
     *
     * @return name used for cached preference
     */
    protected String backupPropertyName() {
        String s = BACKUP_PREFIX + _fileName;
        return s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Getter
     *
     * @return NE type
     */
    public String getNeType(){ 
        return _neType;
    }

    /**
     * Getter 
     *
     * @return build version
     */
    private String getSwBuildVersion(){ 
        if (_bldVersion == null) {
            try {
                _bldVersion = CtcHttpRetriever.getSwVersion(_fromHost);
            } catch (IOException e) {
                if (db.on()) {
                    db.println(_fileName + ": getSwBuildVersion() " + e);
                }
            }
        }
        return(_bldVersion);
    }

    /**
     * Getter 
     *
     * @return software version
     */
    public String getSwVersion() {
        if (_swVersion == null) {
            try {
                _swVersion = CtcHttpRetriever.getApiVersion(_fromHost);
            } catch (IOException e) {
                if (db.on()) {
                    db.println(_fileName + ": getSwVersion() " + e);
                }
            }
        }
        return(_swVersion);
    }
    
    /**
     * Get the NE's version.
     */
    public String getNeSwVersion() {
        if (_neSwVersion == null) {
            try {
                _neSwVersion = CtcHttpRetriever.getApiVersion(_fromHost);
                int pos = _neSwVersion.indexOf('-');
                if ( pos >= 0 ) {
                    _neSwVersion = _neSwVersion.substring(0,pos);
                }
            } catch (IOException e) {
                if (db.on()) {
                    db.println(_fileName + ": getNeSwVersion() " + e);
                }
            }
        }
        return (_neSwVersion == null ? "" : _neSwVersion);
    }

    /**
     * Return string display of fields
     *
     * @return myValues
     */
    protected String myValues(){
        String jmcVer = (_swVersion != null) ?
            CtcHttpRetriever.version(_swVersion) : null;
        String s = "[" + _fromHost
            + " name=" + _fileName
            + " swVersion=" + jmcVer
            + " neType=" + _neType
            + " cacheName=" + _cacheName
            + " URL=";
        if ( myUrlArray != null ) {
            for (int i=0; i < myUrlArray.length; i++) {
                s = s + myUrlArray[i].toExternalForm();
                if (i < myUrlArray.length-1) {
                    s = s + ";";
                }
            }
        }
        return s + "]";
    }

    /**
     * Class specific (override) indication of whether to map a version
     */
    protected boolean useVersionMap(){
      return false;
    }

    /**
     * Map versions for compatibility
     *
     * @param f jar whose NE type selects the version map
     * @param version version to map
     * @return mapped version, or version itself if no mapping applies
     */
    protected String mapVersion(CachedJar f, String version){
      String newVersion = null;
      if (f.useVersionMap()) {
        // only map versions for jars that enable the version map
        HashMap neType = (HashMap)_versionMapping.get(f.getNeType());
        if (neType != null) {
          newVersion = (String)neType.get(version);
          if (newVersion == null) {
            System.out.println("*** No version mapping found for neType="+_neType+" and version="+version);
            System.out.println("    Update sellatix.launcher.CachedJar._versionMapping");
            System.out.println("    Current mappings are:");
            for (String fromVersion : (Set<String>) neType.keySet()){
              String toVersion = (String)neType.get(fromVersion);
              System.out.println("       "+fromVersion+" mapsTo "+toVersion);
            }
            // unmapped version is treated as incompatible
            newVersion = incompatibleVersion;
          }
        }
      }
      if (newVersion == null){
        newVersion = version; // no mapping
      }
      
      if (db.on() && f._cacheName != null && !f._cacheName.equals(newVersion)){
        db.info(f._fileName+":"+f._cacheName+" mapVersion("+version+") => "+newVersion);
      }
      return newVersion;
    }

    /**
     * Check whether to use the cached version or whether to download
     * a later version.
     * If downloading is not permitted the cached jar will always be used.
     *
     * @return boolean true if cached version is used
     */
    protected boolean useCachedVersion() {
        boolean useCached;
        String cachedVer = getCachedSwVersion();

        if (!CachedJar.isDownloadingPermitted()) {
            useCached = true;
            db.fine(_fileName + ": download not permitted => "
                + useCached);
        } else {
            String ovVer;
            if ((ovVer = getSwVersion()) == null) {  // couldnt get
                useCached = true;
                db.fine(_fileName + ": getSwVersion() is null => "
                    + useCached);
            } else if (_baseUrl == null) {
                useCached = true;
                db.fine(_fileName + ": _baseUrl is null => "
                    + useCached);
            } else if (cachedVer == null) {
                useCached = false;
                db.fine(_fileName + ": cachedVer is null => "
                    + useCached);
            } else {
                String neVer = mapVersion(this, CtcHttpRetriever.version(ovVer));
                String jmcVer = mapVersion(this, CtcHttpRetriever.version(cachedVer));
                useCached = neVer.compareTo(jmcVer) <= 0;
                if (db.on()) {
                    db.println(_fileName + ": checking (cache version "
                        + jmcVer + " == NE version " + neVer
                        + ") =>" + useCached);
                }
            }
        }
        return useCached;
    }

    /**
     * Find the name of the cached preference.
     * If caching is not permitted, the source file name is used.
     *
     * @param forceNew  if true a new temporary file name is created
     * @return name of preference, or null if a temporary file cannot be created
     */
    protected String cachedName(boolean forceNew) {
        String jarCacheName = null;
        try {
            if (isCachingPermitted()) {
                String lc = propertyName().toLowerCase(Locale.ENGLISH);
                Preferences ctcPref = Preferences.instance();
                synchronized (ctcPref){
                    // see if stored at new level
                    if ((jarCacheName = ctcPref.getProperty(PROPERTY_PATH,
                                                            lc, null)) == null) {
                        // try stored at old level
                        jarCacheName = ctcPref.getProperty(OLD_PROP_PATH,
                                                           lc, null);
                        if (jarCacheName != null && !forceNew) {
                            // use it but move it to the new level
                            ctcPref.removeProperty(OLD_PROP_PATH,lc);
                            ctcPref.setProperty(PROPERTY_PATH,lc,
                                                jarCacheName);
                            ctcPref.store();
                        }
                    }
                
                    if (jarCacheName == null || forceNew){
                        String prefix = "ctc-" +_fileName;
                        File tmpFile = File.createTempFile(prefix, ".jar");
                        jarCacheName = tmpFile.getCanonicalPath();
                    }
                }
            } else {
                jarCacheName = toSourceUrl().getFile();
            }
        } catch (IOException ioe){
            KDebug.printStackTrace(ioe);
        }
        
        db.fine("cachedName: "+myValues()+" => "+jarCacheName);
        return jarCacheName;
    }
    
    /**
     * Should the file be cached?
     * Must be true to download previous version
     *
     * @return true if we can store the file
     */
    public boolean isCachingPermitted() {
        return Preferences.instance()
                .getBoolean(CTC_PROPERTY, "cachejars", true);
    }
     
    /**
     * Would like to be able to upgrade the JMC
     *
     * @return true if we can download the file
     */
    public static boolean isDownloadingPermitted() {
        return Preferences.instance()
                .getBoolean(CTC_PROPERTY, "downloadjars", true);
    }
      
    /**
     * Copy from web server to local file.
     *
     * @param fileName the local file name
     * @exception java.io.FileNotFoundException;
     * @exception IOException 
     * @exception MalformedURLException
     */
    private void cache(String fileName) 
            throws FileNotFoundException, IOException, MalformedURLException {
        CtcHttpRetriever cr = new CtcHttpRetriever();

        try {
            String url = sourceGzipName();
            db.info("Caching from " + url);
            _state.reset(stateName());
            cr.transferContent(new URL(url),
                   GZIPInputStream.class,
                   fileName, _state);
        } catch (java.io.FileNotFoundException gzipFnfe) {
            db.info("Caught " + gzipFnfe.toString());
            db.info("Trying regular jar file");
            try {
                URL regularFileUrl = toSourceUrl(); 
                db.info("Caching from " + regularFileUrl);
                cr.transferContent(regularFileUrl, fileName, _state);
                db.info("cache: " + myValues() + " downloaded");
            } catch (java.io.FileNotFoundException regularFnfe) {
                db.severe("cache: " + myValues() + " file not found");
                deleteFile(_cacheName);
                throw new FileNotFoundException(gzipFnfe.getMessage() + "\nand/or "
                                                + regularFnfe.getMessage());
            } catch (IOException ioException) {
                db.severe("cache: " + myValues() + " reading " + ioException);
                deleteFile(_cacheName);
                throw ioException;
            }
        }
    }  // end of cache()
    
    /**
     * Cache jar preference and backup old value so it can be cleaned up.
     *
     * @param jarCacheName the name of the cache to be saved
     * @param ctcPref Preferences
     * @param force save even if already defined
     * @param backup keep the previous jar name as backup preference
     * @exception FileNotFoundException 
     * @exception IOException
     */
    public void storeJarPreference(String jarCacheName, Preferences ctcPref,
                                    boolean force, boolean backup)
            throws FileNotFoundException, IOException {

        synchronized (ctcPref){
            String jarKey = propertyName().toLowerCase(Locale.ENGLISH);
            // see if this key is defined at new level
            String currentJarName = 
                ctcPref.getProperty(PROPERTY_PATH,
                                    jarKey,null);
            if (currentJarName == null){
                // not defined at new level, but see old
                currentJarName =
                    ctcPref.getProperty(OLD_PROP_PATH, jarKey, null);
                if (currentJarName != null){
                    // move the entry from the old level to the new level
                    ctcPref.removeProperty(OLD_PROP_PATH, jarKey);
                    ctcPref.setProperty(PROPERTY_PATH, jarKey, currentJarName);
                    ctcPref.store();
                }
            }

            if (currentJarName == null || force ) {
                // any current jar to back up?
                if (currentJarName != null && backup) {
                    // back it up (for up/down load)
                    ctcPref.setProperty(PROPERTY_PATH,
                                        backupPropertyName(), currentJarName);
                }
                // install the new version
                ctcPref.setProperty(PROPERTY_PATH,jarKey,jarCacheName);
                ctcPref.store();
                db.fine("cache(): stored " + OLD_PROP_PATH + "." + jarKey
                        + "=" + jarCacheName);                        
            }
            // cached version found so use it
            else{
                if (!currentJarName.equals(jarCacheName)){
                    db.fine("cache(): " + jarCacheName
                            + "/" + currentJarName
                            + " mismatch : redundant jar files?");
                }
            }
        } // end of synchronized block
    } // end of storeJarPreference()
    /**
     * Find the key to the property for this jar file
     *
     * @return key for use in preferences
     */
    public String getPropertyKey(){  return fileName(); }

    /**
     *  Clear any cached jar preferences.
     *  This assumes that we have write privileges.
     *
     * @param ctcPref Preferences
     */
    public static void clearCachedJar(Preferences ctcPref) {
        if (ctcPref == null){
            return;
        }

        synchronized (ctcPref) {
            ctcPref.removeAllProperties(PROPERTY_PATH, PREFIX);
            ctcPref.removeAllProperties(OLD_PROP_PATH, PREFIX);
            try {
                ctcPref.store();
            } // end of try-catch
            catch (IOException ioe) {
                KDebug.printStackTrace(ioe);
            }
        }
    } // end of clearCachedJar()


    /** 
     * create url[] from the clurl properties for the file name,
     * the file name prefix, and the plain clurl property
     */
    private URL[] makeUrls() throws java.io.IOException, java.net.MalformedURLException{
      String key = getPropertyKey();
      int customUrlCnt = 0;
      int urlCnt = 0;

      String[] clurls = getPropertyBasedClasspaths();
      ArrayList files = new ArrayList();
      
      /**
       * Each entry becomes a URL; entries that are not jars
       * are treated as directories.
       * */
      int tokenCnt;
      StringTokenizer tk;

      if (key != null){
        for(int i=0;i<clurls.length;i++){
          String cljar = clurls[i];

          if (cljar != null) {
              // each clurl "group" must be a string of 
              // one or more urls (or file paths) separated by a semicolon
              tk = new StringTokenizer(cljar,";");
              tokenCnt = tk.countTokens();

              /**
               * urls created here
               * */
              for(int j=0;j<tokenCnt;j++){
                  String s = tk.nextToken();

                  // not a jar: treat it as a directory
                  if (!s.endsWith(".jar") && !s.endsWith("/")) {
                      s = s+"/";
                  }
                  files.add(new URL(s));
                  customUrlCnt++;
                  urlCnt++;
              }
          }
        }
      }
      
      /**
       * If caching is allowed, then add the file/jar name.
       * If no URLs are defined by the clurl, then also
       * add the cached file as the last entry.
       */ 
      if (this.isCachingPermitted() || (files.size()==0)) {
          URL cachedUrl = toUrl();
          if (cachedUrl != null) {
              files.add(cachedUrl);
          }
      }
      
      return (URL[])files.toArray(new URL[0]);
    
    } // makeUrls()
        
    /** 
     * Global property support: 
     *
     * clurl properties keyed by the file name, the file name
     * up to the first "-", or just clurl.
     * Each value can be separated by a semicolon to form multiple urls per key.
     * The file name property overrides the prefix property.
     **/
    private String[] getPropertyBasedClasspaths() {
        String key = getPropertyKey();

        String fn = key;
        if (fn!=null) {
            int key_in_name;
            key_in_name = fn.indexOf("-");
            if (key_in_name >= 0)
                fn = fn.substring(0,key_in_name);
        }

        String mclurl = Preferences.instance()
                .getProperty(CTC_PROPERTY, CLURL_PROPERTY + key, null);
        String clurl = Preferences.instance()
                .getProperty(CTC_PROPERTY, CLURL_PROPERTY + fn,  null);
        String mcclurl = Preferences.instance()
                .getProperty(CTC_PROPERTY, CLURL_PROPERTY, null);
        if (mclurl != null) { 
            clurl = null; // if more than one rule is active mclurl overrides
        }
        String[] sa = {mclurl, clurl, mcclurl};
        return sa;                      // entries are null if not defined

    }
    /** 
     * returns url array 
     */
    public URL[] getURLs() {
        return myUrlArray;
    }
}
