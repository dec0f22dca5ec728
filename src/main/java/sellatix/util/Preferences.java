/*
 * Keeps string settings for a file, one object per file name, read from and written in
 * java.util.Properties text format. instance() works out a default file name once, from one of two
 * system properties or else a per-OS name in the home directory. instance(fileName) caches one
 * object per exact name in prefsInstances. Each object holds two maps. prefs is the merged view of
 * the file, its include chain and fixed defaults, and the getters read it after checking System
 * properties. originalPrefs holds only the top file's entries; every setter also updates it, and
 * store writes it back. A failed read during construction sets readFailed, which blocks store
 * until an init succeeds.
 */
package sellatix.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Preferences that get loaded in from a file of the format:
 *
 *   SectionA.Key=StringProperty
 *   SectionB.Key=StringProperty
 *   ...
 */

public class Preferences {
    /**
     * if set, use this for the filename of the default prefs
     */
    private static final String PROP_INI_FILE = "ctc.ini.file";
    /**
     * Older property name, read only when PROP_INI_FILE is unset.
     */
    private static final String OLD_PROP_INI_FILE = "cms.ini.file";

    /**
     * getPropertyArray splits stored values on this character and setPropertyArray joins array
     * elements with it.
     */
    private static final char arrayDelim = '\n';

    private static final String CmsPreferencesPrefix = "CTC";
    private static final String defaultPcFileName = CmsPreferencesPrefix + ".ini";
    /**
     * Both default names come from the prefix: the Windows-style name is the prefix plus .ini, and
     * the Unix name is a dot, the prefix in lowercase, and rc.
     */
    private static final String defaultUnixFileName = "." + CmsPreferencesPrefix.toLowerCase() + "rc";

    private static final String defaultPcLauncherFileName = "CTCLauncher.ini";
    private static final String defaultUnixLauncherFileName = ".ctclaunchrc";

    private static final String defaultFilePath = System.getProperty("user.home");
    private static final String preferencesFileHeader = "CTC Preferences File";

    private static final String version = "2.3";
    private static final String title = "Cisco Transport Controller (CTC)";

    /**
     * These keys live in the CmsPreferencesPrefix section; for example, the include key's full
     * name is the prefix, a dot and include.
     */
    private static final String fileKey = "PreferencesFileName";
    private static final String versionKey = "version";
    private static final String includeKey = "include";
    private static final String titleKey = "title";

    private static final char pathDelim = '.';
    private static final String separator = System.getProperty("file.separator");

    /**
     * Set on the first instance() call and replaced by setDefault; after that, changes to the
     * system properties are ignored.
     */
    private static String defaultInstanceFileName = null;
    /**
     * Latches: once a setDefault call passes true it stays true, and later false arguments do not
     * reset it.
     */
    private static boolean defaultIsLauncher = false;
    /**
     * Maps file name to Preferences. Only objects whose construction-time init succeeded are
     * added, and nothing removes entries.
     */
    private static HashMap prefsInstances = new HashMap();
    private static final KDebug sdb = new KDebug("Preferences");
    private KDebug db;

    private String fileName = null;
    /**
     * File.lastModified value taken at the start of init, 0 when the file does not exist;
     * checkForFileChange reloads whenever the current value differs.
     */
    private long fileLastModified = 0;
    private Properties prefs = null;
    /**
     * Holds only what was read from the top-level file plus every set and remove since then. This,
     * not prefs, is what store writes, so values taken from include files can be read but are not
     * copied into the top file.
     */
    private SortableProperties originalPrefs = null;
    /**
     * True only until the first file of an init pass is opened; it decides which file's entries go
     * into originalPrefs.
     */
    private boolean isOriginalPrefFile = false;
    /**
     * Names already read in the current init pass. An include naming one of them is skipped, so
     * with A including B and B including A, reading stops after B.
     */
    private HashSet includeFileSet = null;
    private boolean readFailed = false;

    private Vector listeners;

    /**
     * Lowest layer under both maps: the file name, title and version in the prefix section.
     * Getters fall back to it when neither a System property nor any read file has the key.
     */
    protected Properties defaults;

    private Preferences()
    {
    }

    private Preferences (String fileName)
    {
        db = new KDebug("Preferences-" + fileName);
        // Only one instance is kept per file name. Registration happens only after init succeeds;
        // if init throws, this object is not cached and the next instance(fileName) builds a new
        // one. Until an init succeeds, the object does not store over the file it could not read.
        if (prefsInstances.containsKey(fileName))
            throw new RuntimeException(
                   "Fatal Error: Multiple Preferences instances for "
                   + fileName + " present!");
        // prefs is usable before init runs, so an object whose init fails still answers getters
        // from defaults and System properties.
        defaults = initDefaults(fileName);
        prefs = new Properties (defaults);

        try {
            this.fileName = fileName;
            init();
            prefsInstances.put(fileName, this);
        } catch (Exception e) {
            readFailed = true;
            if (db.on()) {
                db.println("Preferences.init() failed with " + e.getMessage());
                KDebug.printStackTrace(e);
            }
        }
    }

    public synchronized static Preferences instance()
    {
        // Precedence: PROP_INI_FILE, then OLD_PROP_INI_FILE, then the per-OS default in the home
        // directory.
        if (null == defaultInstanceFileName) {
            String propFile = null;
            if ((propFile = System.getProperty(PROP_INI_FILE)) == null)
                propFile = System.getProperty(OLD_PROP_INI_FILE);
            if (null != propFile)
                defaultInstanceFileName = propFile;
            else
                defaultInstanceFileName = getDefaultCtcPrefsFileName();
        }

        return instance(defaultInstanceFileName);
    }

    public synchronized static Preferences instance(String fileName)
    {
        // Names are compared as exact strings, so two spellings of one path give two objects. An
        // object whose init failed is returned but not cached, so each later call builds a new one
        // and reads the file again.
        if (!prefsInstances.containsKey(fileName))
            return new Preferences(fileName);
        else
            return (Preferences)prefsInstances.get(fileName);
    }

    public synchronized static Preferences setDefault(String fileName)
    {
        return setDefault(fileName, false);
    }

    public synchronized static Preferences setDefault(
                                           String fileName,
                                           boolean isLauncher)
    {
        Preferences p = null;
  
                      // The object is created or fetched before the default changes, so the next
                      // instance() call gets it from the cache.
                      p = instance(fileName);
        defaultInstanceFileName = fileName;
        if (!defaultIsLauncher) defaultIsLauncher = isLauncher;

        return p;
    }

    public static boolean defaultIsLauncher()
    {
        return defaultIsLauncher;
    }

    public void init ()
        throws IOException,
               FileNotFoundException
    {
        if (db.on()) db.println ("init");

        fileLastModified = (new File(fileName)).lastModified();
        if (db.on())
            db.println(fileName + " was last modified " + fileLastModified);

        // Rebuilding the four fields makes a reload start again from defaults. Keys deleted from
        // the file disappear, and any set or remove not yet stored is lost, because originalPrefs
        // is refilled from the file.
        prefs = new Properties(defaults);
        originalPrefs = new SortableProperties(defaults);
        isOriginalPrefFile = true;
        includeFileSet = new HashSet();

        init(fileName);
        readFailed = false;
    }

    /**
     * private init method that ensures the include files are loaded in
     */
    private void init(String currentFileName) throws IOException,
                                               FileNotFoundException
    {
        // Reads one file and follows its include before merging, so the including file wins. For
        // example, if A includes B, B sets x=1 and A sets x=2, prefs ends with x=2.
        BufferedInputStream pis = null;
        Properties currentProps = new Properties();

        try {
            // Both branches open the file the same way; the first also logs a missing top-level
            // file, and its rethrow is caught by the outer FileNotFoundException handler below.
            if (isOriginalPrefFile) {
                try {
                    pis = new BufferedInputStream(
                            new FileInputStream(currentFileName));
                    if (db.on()) {
                        db.println("Loaded new prefs: " + currentFileName);
                    }
                } catch (FileNotFoundException e) {
                    db.println("Could not load prefs:" + currentFileName);
                    throw e;
                }
            } else {
                pis = new BufferedInputStream(
                      new FileInputStream(currentFileName));
            }

            try {
                currentProps.load(pis);

                if (isOriginalPrefFile) {
                    if (db.on()){
                        db.println("loading preferences from " +
                            currentFileName);
                    }
                    // Only the top-level file's entries reach originalPrefs, and this happens
                    // before any include is read.
                    originalPrefs.putAll(currentProps);
                    isOriginalPrefFile = false;
                }

                includeFileSet.add(currentFileName);
                if ( currentProps.containsKey(getFullName(CmsPreferencesPrefix,
                    includeKey))) {
                    String newInclude = currentProps.getProperty(
                        getFullName(CmsPreferencesPrefix, includeKey));
                    // Each file can name at most one include, so includes form a chain, not a
                    // tree.
                    if (!includeFileSet.contains(newInclude)) {
                        init(newInclude);
                    }
                }

                prefs.putAll(currentProps);

            } catch (IOException e){
                // The IOException is rewrapped with the file name and propagates out of init.
                // During construction, that is what sets readFailed.
                throw new IOException(
                       "Unable to read CTC Preferences from file: "
                       + currentFileName + "\n" + e.toString());
            }
        } catch (FileNotFoundException e) {
            if (db.on()) db.println(e.toString());
            this.store();
        } finally {
            if (pis != null) {
                try {
                    pis.close();
                } catch (IOException ioe) {
                    KDebug.printStackTrace(ioe);
                }
            }
        }
    }

    public void checkForFileChange()
    {
        // Any difference counts, so an older timestamp or a deleted file (value 0) also triggers a
        // reload; reload errors are only logged.
        if ((new File(fileName)).lastModified() != fileLastModified) {
            if (db.on()) {
                db.println("***** checkForFileChange -> "
                          + fileName
                          + " has changed. *****");
            }
            try {
                init();
            } catch (FileNotFoundException e) {
                if (db.on()) db.println(e.toString());
            } catch (IOException e) {
                if (db.on()) db.println(e.toString());
            }
        }
    }

    private Properties initDefaults(String fileName)
    {
        Properties tmpDefaults = new Properties();
        tmpDefaults.setProperty (
            getFullName(CmsPreferencesPrefix, fileKey), fileName);
        tmpDefaults.setProperty (
            getFullName(CmsPreferencesPrefix, titleKey), title);
        tmpDefaults.setProperty (
            getFullName(CmsPreferencesPrefix, versionKey), version);

        return tmpDefaults;
    }

    /**
     * Example: getFullName("A", "b") returns "A.b"; the key may itself contain dots.
     */
    public static String getFullName (String section, String key)
    {
        return section + pathDelim + key;
    }

    /**
     * Get the key given fullName and section
     */
    public static String getKeyFromFullName(String fullName, String section)
    {
        // Example: ("A.b.c", "A") returns "b.c", while ("B.x", "A") returns the empty string.
        String keyHeader = section + pathDelim;
        if (fullName.startsWith(keyHeader))
            return fullName.substring(keyHeader.length());
        else
            return "";
    }

    public Vector getListeners()
    {
        // Returns the live Vector, or null when no listener has been added.
        return listeners;
    }


    /**
     * return a string matching full name, looked up first in the system
     * properties and then in the preferences.
     * If the property is not found, null is returned.
     */
    private String getProperty (String fullName)
    {
        String propval = null;
        // A System property with the same full name, for example one set with -D, overrides both
        // the file value and the defaults.
        propval = System.getProperty(fullName);

        if (propval == null)
            propval = prefs.getProperty(fullName);

	return propval;
    }

    /**
     * return true if property exists
     */
    public boolean propertyExist (String section, String key)
    {
	String val = getProperty(getFullName(section, key));

	return val != null;
    }

    /**
     * return a string matching full name, looked up first in the system
     * properties and then in the preferences.
     * If the property is not found, the defaultValue is returned.
     */
    private String getProperty (String fullName, String defaultValue)
    {
        String propval = getProperty(fullName);
        if (db.on())
            db.println("getting property " + fullName + " <- "
                       + (propval != null ?
                           propval : defaultValue));

        return (propval != null ?
                propval : defaultValue);

    }

    public String getProperty (String section, String key, String defaultVal)
    {
        return getProperty (getFullName(section, key), defaultVal);
    }

    public boolean getBoolean(String section, String key, boolean defaultVal)
    {
        boolean rval;
        String propval = getProperty(section, key, null);
        // Boolean's String constructor gives true only for "true" in any case, so a stored "yes"
        // or "1" reads as false, not as defaultVal.
        rval = (propval != null ? new Boolean(propval).booleanValue()
                : defaultVal);
        return rval;
    }

    public int getInt (String section, String key, int defaultVal)
    {
        int rval;

        String propval = getProperty(section, key, null);

        if (propval != null) {
            try {
                // parseInt does not trim, so " 12" or a number out of int range falls back to
                // defaultVal just as missing text does.
                rval = Integer.parseInt (propval);
            } catch (NumberFormatException e) {
                rval = defaultVal;
            }
        } else {
            rval = defaultVal;
        }
        return rval;
    }

    public String[] getPropertyArray(String section, String key, String[] defaultVal)
    {   
        String   propval = getProperty (getFullName(section, key));
        List     ret     = new ArrayList ();
        String[] retval;
        
        if (db.on())
            db.println("getPropertyArray for "
                       + getFullName(section, key)
                       + " <- "
                       + (propval == null ? defaultVal[0] : propval));

        if (propval == null) {
            return defaultVal;
        }
        
        // split on arrayDelim, skipping empty entries
	int          ln = propval.length        ();
	int           n = 0;
	int         beg;
	int         len;
	
	// Each slice between delimiters is kept only if it is non-empty. Trace for "a\n\nb\n" (length
	// 5): beg 0, n 1 keeps "a"; beg 2, n 2 skips; beg 3, n 4 keeps "b"; beg 5, n -1 gives len 0
	// and stops, so the result is {"a","b"}. A stored empty string gives an empty array, not
	// defaultVal.
	beg = 0;
	n   = propval.indexOf(arrayDelim, beg);

	while (true) {
	    if (n != -1) {
		len = n - beg;
	    } else {
		len = ln - beg;
            }
	    if (len > 0) {
		ret.add (propval.substring (beg, beg + len));
	    }

	    if (n == -1) {  
		break;
	    }
	    beg = n + 1;
	    n   = propval.indexOf (arrayDelim, beg);
	}

        retval = (String [])ret.toArray(new String[0]);
        return retval;
    }

    /** Sets a property value for fullName in both the runtime
     *  preferences and the preferences that get stored to the file.
     */
    private void setProperty (String fullName, String value)
    {
        if (db.on())
            db.println("setting property " + fullName + " -> " + value);

	prefs.setProperty(fullName, value);
        originalPrefs.setProperty(fullName, value);
    }

    public void setProperty (String section, String key, String value)
    {
        setProperty (getFullName(section, key), value);
    }

    public void setBoolean(String section, String key, boolean value)
    {
        setProperty(section, key, (new Boolean(value)).toString());
    }

    public void setInt (String section, String key, int value)
    {
        setProperty (section, key, Integer.toString (value));
    }

    public void setPropertyArray(String section, String key, String[] array)
    {   
        // An empty array stores "". Empty elements and elements holding a newline do not survive a
        // round trip: {"a","","b"} reads back as {"a","b"}.
        String val = "";
        for (int i = 0; i < array.length; i++) {
            if (i == 0) {
                val = array[i];
            } else {
                val += arrayDelim + array[i];
            }
        }
        setProperty(section, key, val);
    }

    public List getMatchingPropertyKeys(String section, String key)
    {
        List matchingKeys = new LinkedList();
        String matchingKey = getFullName(section, key);
        // Iterates only prefs' own keys, since keySet leaves out the defaults. Matching is plain
        // startsWith, so section "A" with key "b" also matches "A.bc".
        Iterator iter = prefs.keySet().iterator();
        while (iter.hasNext()) {
            String thisKey = (String) iter.next();
            if (thisKey.startsWith(matchingKey))
                matchingKeys.add(thisKey);
        }
        return matchingKeys;
    }

    public void removeAllProperties (String section, String key)
    {
        // All keys are collected before any is removed, so the map is not changed while its key
        // set is being iterated.
        List removeKeys = getMatchingPropertyKeys(section, key);
        Iterator iter = removeKeys.iterator();
        while (iter.hasNext())
            removeProperty ((String)iter.next());
    }

    private void removeProperty (String fullName)
    {
        if (db.on())
            db.println("removing property " + fullName);

	// A key that also exists in defaults still returns the default value after removal.
	prefs.remove(fullName);
        originalPrefs.remove(fullName);
    }

    public void removeProperty (String section, String key)
    {
        removeProperty (getFullName(section, key));
    }

    public Enumeration propertyNames()
    {
        return prefs.propertyNames();
    }

    public void list(PrintStream printStream)
    {
        prefs.list(printStream);
    }

    public void list(PrintWriter printWriter)
    {
        prefs.list(printWriter);
    }

    public void store(OutputStream os, String comments) throws IOException
    {
        if (db.on()) db.println("store called ->" + fileName);

        originalPrefs.setSortedKeys(true);
        originalPrefs.store(os, comments);
        originalPrefs.setSortedKeys(false);
    }

    public void store(String storeFileName, String comments)
        throws FileNotFoundException, InterruptedIOException, IOException
    {
        FileOutputStream fos = null;
        try {
            // FileOutputStream creates or truncates the file, so a write that fails partway can
            // leave it empty or partial.
            fos = new FileOutputStream(storeFileName);
            store(fos, comments);
            fos.flush();
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException(
                "Unable to find directory for CTC Preferences to file: " + storeFileName
                + "\n" + e.toString());
        } catch (InterruptedIOException e) {
            // InterruptedIOException extends IOException, so its clause has to come before the
            // general one for it to be rethrown unwrapped; the other two failures are rewrapped
            // with the file name.
            throw e;
        } catch (IOException e) {
            throw new IOException(
              "Unable to write to CTC Preferences file: " + storeFileName
              + "\n" + e.toString());
        } finally {
            if (fos != null)
                fos.close();
        }
    }

    public void store()
        throws FileNotFoundException, InterruptedIOException, IOException
    {
        // The check comes before anything is opened, so the file on disk is left as it was.
        if (readFailed)
            throw new IOException(
              "Not storing CTC Preferences over the file they could not be read from: "
              + fileName);
        store(fileName, preferencesFileHeader);
    }

    public synchronized static void storeAllPreferences()
    {
        // Walks only the cached instances. A file that fails to store is logged when debugging is
        // on, and the loop moves on to the next.
        Iterator iter = prefsInstances.keySet().iterator();
        while (iter.hasNext()) {
            String fileName = (String) iter.next();
            Preferences pref = (Preferences) prefsInstances.get(fileName);
            try {
                pref.store();
            } catch (FileNotFoundException e) {
                if (sdb.on()) {
                    sdb.println("Caught FileNotFoundException storing "
                                + fileName);
                    KDebug.printStackTrace(e);
                }
            } catch (InterruptedIOException e) {
                if (sdb.on()) {
                    sdb.println("Caught InterruptedIOException storing "
                                + fileName);
                    KDebug.printStackTrace(e);
                }
            } catch (IOException e) {
                if (sdb.on()) {
                    sdb.println("Caught IOException storing "
                                + fileName);
                    KDebug.printStackTrace(e);
                }
            }
        }
    }

    public void finalize() throws Throwable
    {
        if (db.on()) db.println("finalize called");
        store();
        listeners.clear();
        super.finalize();
    }


    /**
     * Adds a PropertyChangeListener to the listener list.
     * The listener is registered for all properties.
     * @param listener  The PropertyChangeListener to be added
     */
    public synchronized void addPropertyChangeListener(
                                 PropertyChangeListener listener)
    {
        if (listeners == null) {
            listeners = new Vector ();
        }
        listeners.addElement(listener);
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     * This method should be used to remove PropertyChangeListeners
     * that were registered for all properties.
     * @param listener  The PropertyChangeListener to be removed
     */
    public synchronized void removePropertyChangeListener(
                                 PropertyChangeListener listener)
    {
        if (listeners == null)
            return;
        listeners.removeElement(listener);
    }

    /**
     * Reports a bound property update to any registered listeners.
     * The event carries no old or new value.
     * @param propertyName  The programmatic name of the property that
     *               has changed.
     */
    public void firePropertyChange(String propertyName)
    {
        // The list is copied under the lock and notified outside it, so a listener may add or
        // remove listeners during dispatch and no lock is held while listener code runs. The
        // setters in this class do not call this method.
        Vector targets;
        synchronized (this) {
            if (listeners == null)
                return;
            targets = (Vector)listeners.clone();
        }

        // Tell the listeners.
        PropertyChangeEvent event = new PropertyChangeEvent(this,
                                                            propertyName,
                                                            null,
                                                            null);
        for (int i=0; i < targets.size(); i++) {
            PropertyChangeListener target =
                (PropertyChangeListener)targets.elementAt(i);
            target.propertyChange(event);
        }
    }

    public static String getDefaultLauncherPrefsFileName()
    {
        // A "/" file separator selects the Unix dot-file name and any other separator selects the
        // .ini name; both sit directly in user.home.
        if (separator.equals("/"))
            return defaultFilePath + separator + defaultUnixLauncherFileName;
        else
            return defaultFilePath + separator + defaultPcLauncherFileName;
    }

    public static String getDefaultCtcPrefsFileName()
    {
        if (separator.equals("/"))
            return defaultFilePath + separator + defaultUnixFileName;
        else
            return defaultFilePath + separator + defaultPcFileName;
    }


    public String toString()
    {
        return "Preferences-" + fileName;
    }

}
