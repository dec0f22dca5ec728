package com.cisco.ctc.core;

import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.JarFile;

/**
 * Class <code>DownloadAreas</code> manages download areas;
 * it maps NE s/w versions to download areas.
 *
 * @see DownloadArea
 */
public class DownloadAreas
{
    /**
     * Diagnostic logger; dumpDiag lists the configured download areas captured at class load or at
     * the last refresh.
     */
    public static class Debug extends KDebug
    {
        public Debug(String name) {super(name);}

        public final void dumpDiag() {
            final Map configuredDas = initialConfiguredDas;
            // A null map, which happens when no pref items were found, is reported as zero areas.
            final int nConfiguredDas = (configuredDas == null ? 0: configuredDas.size());
            println(
                "# download areas: " +
                nConfiguredDas
                );

            if(nConfiguredDas == 0) return;

            int i = 0;
            for(Iterator itr = configuredDas.keySet().iterator(); itr.hasNext(); i++) {
                final Comparable key = (Comparable)itr.next();
                db.println(
                    i + "  VO: " +
                    key + " - " + configuredDas.get(key)
                    );
            }
        }
    }


    /**
     * Must be initialized before initialConfiguredDas below, because getConfiguredDownloadAreas
     * logs through db during static init.
     */
    private static final Debug db = new Debug("DownloadAreas");
    private static final Preferences prefs = Preferences.instance();

    private Map das = new HashMap();
    private Set nodas = new HashSet();

    private HashMap coreMapping = new HashMap();

    private static final Preferences ctcApplPrefs = getCtcApplPrefs();

    private static Preferences getCtcApplPrefs() {
        // Hack: launcher needs to use specifically-supplied ctc prefs file,
        //       b/c its prefs != prefs as loaded in this pgm
        return Preferences.defaultIsLauncher() ? Preferences.instance(Preferences.getDefaultCtcPrefsFileName()) : prefs;
    }

    /**
     * Must stay above initialConfiguredDas: that initializer calls a method on this instance, and
     * ctcApplPrefs above must already be set.
     */
    private static DownloadAreas instance = new DownloadAreas();
    /**
     * Public and reassigned by refreshConfiguredDownloadAreas, so holders of the old reference
     * keep seeing the old map. It is null when no pref items exist.
     */
    public static Map initialConfiguredDas = instance.getConfiguredDownloadAreas(ctcApplPrefs);

    /**
     * Gets DownloadAreas instance
     */
    public static DownloadAreas instance() {return instance;}

    private DownloadAreas() {}

    /**
     * Gets core mapping associated with given voice string
     */
    public DownloadArea getCoreMapping(Comparable voiceString) {
        return (DownloadArea)coreMapping.get(voiceString);
    }

    /**
     * Adds core mapping associated with given voice-string, download-area pair.
     * Returns true if no mapping existed for the given input
     */
    public boolean addCoreMapping(Comparable voiceString, DownloadArea coreDownloadArea) {
        // A true result means the key was new. Mapping a key to null, or replacing an existing
        // null value, also yields true.
        return coreMapping.put(voiceString, coreDownloadArea) == null;
    }
        
    /**
     * Removes core mapping associated with the given voice-string
     */
    public DownloadArea removeCoreMapping(Comparable voiceString) {
        return (DownloadArea)coreMapping.remove(voiceString);
    }

    /**
     * Find the DownloadArea for the given version of the NE s/w
     * Takes advantage of (and maintains) caching so only does work the first time for a given download area
     *
     * @return null -- if a DownloadArea was not found (constructed)
     * <br>else -- the DownloadArea corresponding to this NE s/w version
     */
    public DownloadArea locateDownloadArea(String swVersion) {
        if(swVersion == null) return null;

        // Negative cache: a version whose construction failed once is not retried until
        // unlocateDownloadArea or clear removes it.
        if(nodas.contains(swVersion)) {
            if(db.isFinerEnabled()) db.println("NE s/w version: " + swVersion + " has no viable download area");
            return null;
        }

        DownloadArea da = (DownloadArea)das.get(swVersion);

        if(da == null) {
            Exception ex = null;
            try {
                da = new DownloadArea(swVersion);
            } catch(IOException e) {
                ex = e;
            } catch(CoreException e) {
                ex = e;
            }

            if(ex != null) {
                if(db.isFinerEnabled()) {
                    db.println("NE s/w version: " + swVersion + " failed download area discovery");
                    Debug.printStackTrace(ex);
                }
                // Record the failure so later lookups for this version return null without
                // constructing again.
                nodas.add(swVersion);
                return null;
            } else {
                if(db.on()) {
                    db.println("NE s/w version: " + swVersion + " has new discovered download area: " + da);
                }
            }

            das.put(swVersion, da);
        }

        return da;
    }

    /**
     * A DA that has been constructed/looked up but whose corresponding NE is no longer being referenced
     * by anyone need no longer be referenced by CTC java;
     * so allow it -- and CTC java's resulting reference to it -- to be released
     */
    public void unlocateDownloadArea(String swVersion) {
        // Clears both the positive and the negative cache entry, so the next locate constructs
        // afresh.
        das.remove(swVersion);
        nodas.remove(swVersion);
    }

    /**
     * Releases current DA-references and also clears referencing collections
     */
    public void clear() {
        das.clear();
        nodas.clear();
    }

    /**
     * Cleans up the DownloadArea -- if found -- corresponding to the given NE s/w version
     * It is safe but is much less resource intensive to invoke this method only once
     * for a given NE s/w version; so eliminate duplicate-calls check on a higher tier
     * if said duplication is a real possibility
     */
    public void cleanupDownloadArea(String swVersion) {cleanupDownloadArea(locateDownloadArea(swVersion));}

    /*
     * Cleans up the DownloadArea
     */
    public void cleanupDownloadArea(DownloadArea da) {
        if(da != null) {
            Exception ex = null;
            try {
                // The preference is removed only if cleanArea succeeds. Failures are swallowed and
                // printed only when debugging is on.
                da.cleanArea();
                da.removeDirPreference();
            } catch(IOException e) {
                ex = e;
            } catch(CoreException e) {
                ex = e;
            } catch(ClassNotFoundException e) {
                ex = e;
            } catch(InstantiationException e) {
                ex = e;
            } catch(InvocationTargetException e) {
                ex = e;
            }

            if(ex != null && db.on()) Debug.printStackTrace(ex);
        }
    }

    /**
     * Cleans up all configured/initial download areas and the download area preferences for each
     */
    public void cleanupAllDownloadAreas() {
        // The cleanup call runs in the loop's update clause, once per configured area, using the
        // map current at call time.
        for(Iterator itr = initialConfiguredDas.values().iterator(); itr.hasNext(); cleanupDownloadArea((DownloadArea)itr.next()));
    }

    /**
    *  Return the set of download areas that are configured for this Java code,
    * using no specific preferences.
    */
    public Map getConfiguredDownloadAreas() {return getConfiguredDownloadAreas(null);}

    /**
    * grab the configuration of the download areas again,
    * to discover whether config has change.
    */
    synchronized public void refreshConfiguredDownloadAreas() {
        // Must run before re-reading so the prefs object picks up changes written since it was
        // loaded.
        ctcApplPrefs.checkForFileChange(); // to let prefs know that it should grab a fresh copy (assuming that changes have been written)
        initialConfiguredDas = getConfiguredDownloadAreas(ctcApplPrefs);
    }

    /**
    *  Return the set of download areas that are configured for this Java code; pass preferences of choice
    * 
    * @return null if no pref items were found
    */
    public Map getConfiguredDownloadAreas(Preferences usePrefs) {
        if(db.isFinerEnabled()) db.finer("entering getConfiguredDownloadAreas with prefs: "+usePrefs);

        final String[] prefItems = DownloadArea.getPrefItems(usePrefs);

        // Null means no pref items at all. A non-null map may still be empty if every item failed
        // below.
        if(prefItems == null) return null;
          
        if(db.on()) {
            final int nPrefItems = (prefItems == null ? 0: prefItems.length);
            db.println("# of prefItems found: "+nPrefItems);
        }
          
        // Sorted and synchronized, so iteration follows key order.
        final SortedMap daSortedMap = Collections.synchronizedSortedMap(new TreeMap());
        for(int i=0; i<prefItems.length; i++) {
            final String prefItem = prefItems[i];
            final String voiceString = DownloadArea.getPrefNameFromPrefItem(prefItem);
            final String downloadListUri = DownloadArea.getDownloadListUriFromPrefItem(prefItem);
            final String launcherUri = DownloadArea.getLauncherUriFromPrefItem(prefItem);
              
            JarFile ctcJar = null;
              
            try {
                final DownloadArea da = 
                    new DownloadArea(usePrefs, voiceString, downloadListUri, launcherUri);

                // An item is registered only if every step here completes without one of the
                // caught exceptions; a failing item is printed and skipped without aborting the
                // rest.
                final IFutureProofer futureProofer = da.getFutureProofer();
                final String ctcJarFileName = da.getLauncherPath();
                  
                ctcJar = new JarFile(new File(ctcJarFileName));
                // the launcher jar's manifest must yield a version ordinal before the area is registered;
                // a launcher without ext-rel-grp support gives no INgrp
                final INgrp ngrp = futureProofer.getNgrp(ctcJar.getManifest(), ctcJarFileName);
                if (ngrp != null) ngrp.getManifestVersionOrdinal();
                daSortedMap.put(da.getCoreVersion(), da);
            } catch(IOException e) {
                Debug.printStackTrace(e);
            } catch(ClassNotFoundException e) {
                Debug.printStackTrace(e);
            } catch(InstantiationException e) {
                Debug.printStackTrace(e);
            } catch(InvocationTargetException e) {
                Debug.printStackTrace(e);
            } catch(CoreException e) {
                Debug.printStackTrace(e);
            } finally {
                // Always close the launcher jar, whether registration succeeded or not. A failure
                // to close is ignored.
                if(ctcJar != null) {
                    try {
                        ctcJar.close();
                    } catch(IOException e) {
                          
                    }
                }
            }
        }
          
        return daSortedMap;
    }

    /**
     *  Cleans up all configured download areas
     */
    public static void main(String[] args) {instance.cleanupAllDownloadAreas();}
}
