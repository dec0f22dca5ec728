package com.cisco.ctc.core;

import sellatix.launcher.CtcHttpRetriever;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.jar.JarFile;

/**
 * A local directory holding LAUNCHER.jar, the CTC core file list and the
 * core files it names, for one NE software version.
 */
public class DownloadArea
    implements Comparable
{
    //  constants

    //  - preferences nodes
    private static final String CTC_PREF = "ctc";
    //  - list property
    private static final String CTC_DOWNLOAD_AREA_PREF_LIST = "downloadareas";
    private static final String DA_PREF_SEP = "-";
    private static final String PREF_TRIPLET_ITEM_SEP = ";";
    //  static empty string array for templating purposes
    private static final String[] StringArrayTemplate = new String[0];
    //  members
    //  - preferences
    private Preferences prefs;
    //  - if null, then no download to be done, i.e. complete download area must already exist
    //  - otherwise, it's the host name for the location to download from
    private String downloadHostname;
    //  - the name of the preference whose value denotes where the download area is
    private String prefName;
    //  - uri of LAUNCHER.jar, relative to the download area
    private String launcherUri;
    //  - local path of LAUNCHER.jar
    private String launcherPath;
    //  - uri of the core file list
    private String downloadListUri;
    //  - LAUNCHER.jar itself
    private final DownloadItem launcherItem;
    private final File downloadDir;
    private final String downloadDirPath;
    private final String neSwVersion;
    // future proofer given by launcher jar
    private IFutureProofer fp;
    //  items read from the core file list
    private IDownloadItem[] downloadItems;

    private static final KDebug db = new KDebug("DownloadArea");

    /**
     * Resolves (and creates if needed) the directory for a download area.
     *
     * @param tempdir base directory; the system temp dir if null or empty
     * @param hostname optional sub-directory name
     *
     * @return the directory
     *
     * @throws IOException if the path is not a directory or cannot be created
     */
    private static File realizeTempDir(String tempdir, String hostname)
        throws IOException
    {
        String fullPath = tempdir;
        if ((fullPath == null) || (fullPath.length() == 0)) {
            fullPath = System.getProperty("java.io.tmpdir");
        }
        if (hostname != null) {
            fullPath = new StringBuffer().append(fullPath).append("/").append(hostname).toString();
        }
        File download_dir = new File(fullPath);
        if (download_dir.exists()) {
            if (!download_dir.isDirectory()) {
                throw new IOException(new StringBuffer().append("tempdir: ").append(fullPath).append(" must be directory").toString());
            }
        } else {  //  we need to create it
            boolean dir_made = download_dir.mkdirs();
            if (!dir_made) {
                throw new IOException(new StringBuffer().append("tempdir: ").append(fullPath).append(" directory creation attempt failed").toString());
            }
        }
        return download_dir;
    }

    /**
     * Creates a new DownloadArea object.
     *
     * @param host_name
     * @param core_sw_version
     *
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws CoreException
     *
     */
    public DownloadArea(String host_name, String core_sw_version)
        throws IOException, CoreException
    {
        prefs = sellatix.util.Preferences.instance();
        if (core_sw_version == null) {
            throw new IllegalArgumentException("neSwVersion may not be null");
        }
        this.neSwVersion = core_sw_version;
        this.downloadHostname = host_name;
        if (host_name != null) {
            downloadDir = realizeTempDir(prefs.getProperty(CTC_PREF, "download.temp.dir", ""),
                                         host_name);
        } else {
            //  derive preference key name
            this.prefName = getDownloadAreaPreferenceName(core_sw_version);
            String dir_name = getDirPreference();
            if (dir_name == null) {
                throw new CoreException("preference not set/does not exist");
            }
            this.downloadListUri = "getCtcFiles";
            downloadDir = realizeTempDir(dir_name, null);
            //  read the locally stored core file list, if present
            File dlistFile = createFileFromUri(downloadListUri);
            if (dlistFile.exists()) {
                InputStream dlFile_stream = new FileInputStream(dlistFile);
                setDownloadItems(DownloadItem.readDownloadItems(downloadDir, dlFile_stream));
            }
        }
        downloadDirPath = downloadDir.getCanonicalPath();
        this.launcherUri = "fs/LAUNCHER.JAR";
        this.launcherItem = new DownloadItem(downloadDir, launcherUri);
        this.launcherPath = launcherItem.getFile().getCanonicalPath();
    }

    /**
     * Creates a new DownloadArea object.
     *
     * @param core_pref_name
     * @param download_list_uri
     * @param launcher_uri
     *
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws InvocationTargetException
     * @throws CoreException
     *
     */
    public DownloadArea(String core_pref_name,
                        String download_list_uri,
                        String launcher_uri)
        throws IOException, ClassNotFoundException, 
	       InstantiationException, InvocationTargetException, 
               CoreException
    {
      this(sellatix.util.Preferences.instance(), core_pref_name,
	   download_list_uri, launcher_uri);
    }

    public DownloadArea(Preferences prefs,
                        String core_pref_name,
                        String download_list_uri,
                        String launcher_uri)
        throws IOException, ClassNotFoundException, 
	       InstantiationException, InvocationTargetException, 
               CoreException
    {
	this.prefs = prefs;
        int sepIdx = core_pref_name == null ? -1 : core_pref_name.indexOf(DA_PREF_SEP);
        String core_sw_version = sepIdx < 0 ? null : core_pref_name.substring(sepIdx + 1);
        if (core_sw_version == null) {
            throw new IllegalArgumentException("neSwVersion may not be null");
        }
        this.neSwVersion = core_sw_version;
        this.downloadHostname = null;
        this.prefName = core_pref_name;
        String dir_pathname = prefs.getProperty(CTC_PREF, core_pref_name, null);
        if (dir_pathname == null) {
            throw new CoreException("preference not set/does not exist");
        }
        this.downloadDir = new File(dir_pathname);
        this.downloadListUri = download_list_uri;
        this.downloadDirPath = downloadDir.getCanonicalPath();
        this.launcherUri = launcher_uri;
        this.launcherItem = new DownloadItem(downloadDir, launcher_uri);
        this.launcherPath = launcherItem.getFile().getCanonicalPath();
        try {
            this.fp = new ClientFutureProofer(launcherPath);
        } catch (ClassNotFoundException fp_load_ex) {
            db.println(new StringBuffer().append("launcher path: ").append(launcherPath).toString());
            throw fp_load_ex;
        }
        //  read the locally stored core file list, if present
        File dlistFile = createFileFromUri(download_list_uri);
        if (dlistFile.exists()) {
            InputStream dlFile_stream = new FileInputStream(dlistFile);
            setDownloadItems(fp.readCtcCoreFileList(downloadDir, dlFile_stream));
        }
    }

    /**
     * Creates a new DownloadArea object.
     *
     * @param core_sw_version
     *
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws CoreException
     *
     */
    public DownloadArea(String core_sw_version)
        throws IOException, CoreException
    {
        this(null, core_sw_version);
    }

    public static String getDownloadAreaPreferenceName(String core_sw_version)
    {
        return DownloadAreaConstants.getDownloadAreaPreferenceName(core_sw_version);
    }

    public String getDownloadHostname()
    {
        return downloadHostname;
    }

    /**
     * @param downloadHostname
     *
     * @throws IllegalArgumentException if this wasn't downloading the first place
     */
    public void setDownloadHostname(String downloadHostname)
    {
        if (this.downloadHostname == null) {
            throw new IllegalArgumentException("Cannot set a download hostname if the original one was null");
        } else if (downloadHostname == null) {
            throw new IllegalArgumentException("Cannot set a null download hostname");
        }
        this.downloadHostname = downloadHostname;
    }

    public File getDownloadDir()
    {
        return downloadDir;
    }

    public String getCoreVersion()
    {
        return neSwVersion;
    }

    public String getDirPreference()
    {
        return prefs.getProperty(CTC_PREF, prefName, null);
    }

    public String getLauncherPath()
    {
        return launcherPath;
    }

    public IFutureProofer getFutureProofer()
    {
        return fp;
    }

    public IDownloadItem[] getDownloadItems()
    {
        return downloadItems;
    }

    public void storeDirPreference()
        throws IOException, FileNotFoundException
    {
        prefs.setProperty(CTC_PREF, prefName, downloadDirPath);
        addPreferenceToList(prefName, downloadListUri, launcherUri);
        prefs.store();
    }

    public void removeDirPreference()
        throws IOException, FileNotFoundException
    {
        if (db.isFinerEnabled()) {
            db.finer("entering removeDirPreference");
        }
        prefs.removeProperty(CTC_PREF, prefName);
        removePreferenceFromList(prefName, downloadListUri, launcherUri);
        prefs.store();
    }

    //  builds the "prefName;downloadListUri;launcherUri" list entry
    private static String getPrefItem(String core_pref_name,
                                      String download_list_uri,
                                      String launcher_uri)
    {
        return new StringBuffer().append(core_pref_name).append(PREF_TRIPLET_ITEM_SEP).append(download_list_uri).append(PREF_TRIPLET_ITEM_SEP).append(launcher_uri).toString();
    }

    private static int findPrefItem(String[] pref_items, String item)
    {
        int idx = -1;
        if ((pref_items != null) && (pref_items.length != 0)) {
            if (item != null) {
                for (int i = 0; i < pref_items.length; i++) {
                    if (item.equals(pref_items[i])) {
                        idx = i;
                        break;
                    }
                }
            }
        }
        return idx;
    }

    private String[] addPreferenceToList(String core_pref_name,
                                         String download_list_uri,
                                         String launcher_uri)
    {
        String pref_item = getPrefItem(core_pref_name, download_list_uri, launcher_uri);
        String[] pref_items = prefs.getPropertyArray(CTC_PREF, CTC_DOWNLOAD_AREA_PREF_LIST, StringArrayTemplate);
        int cur_idx = findPrefItem(pref_items, pref_item);
        if (cur_idx < 0) {  //  we have to add to list
            int prop_len = (pref_items == null) ? 0 : pref_items.length;
            String[] new_prop_dst_arr = new String[prop_len + 1];
            System.arraycopy(pref_items, 0, new_prop_dst_arr, 0, prop_len);
            pref_items = new_prop_dst_arr;
            pref_items[prop_len] = pref_item;  //  if prop_len == 0, then the previous was the empty array
            //  and so our insert needs to be at zero index
            prefs.setPropertyArray(CTC_PREF, CTC_DOWNLOAD_AREA_PREF_LIST, pref_items);
        }  //  otherwise, there is already present: don't do anything
        return pref_items;
    }

    private String[] removePreferenceFromList(String core_pref_name,
                                              String download_list_uri,
                                              String launcher_uri)
    {
        String pref_item = getPrefItem(core_pref_name, download_list_uri, launcher_uri);
        String[] pref_items = prefs.getPropertyArray(CTC_PREF, CTC_DOWNLOAD_AREA_PREF_LIST, StringArrayTemplate);
        int cur_idx = findPrefItem(pref_items, pref_item);
        if (cur_idx >= 0) {  //  we have to remove from list
            int prop_len = pref_items.length;
            if (prop_len > 1) {
                String[] new_prop_dst_arr = new String[prop_len - 1];
                System.arraycopy(pref_items, 0, new_prop_dst_arr, 0, cur_idx);
                System.arraycopy(pref_items, cur_idx + 1, new_prop_dst_arr, cur_idx, prop_len - (cur_idx + 1));
                pref_items = new_prop_dst_arr;
                prefs.setPropertyArray(CTC_PREF, CTC_DOWNLOAD_AREA_PREF_LIST, pref_items);
            } else {  //  the array is about to be empty and this is the last item!
                prefs.removeProperty(CTC_PREF, CTC_DOWNLOAD_AREA_PREF_LIST);
            }
        }
        return pref_items;
    }

    public static String[] getPrefItems(Preferences prefs)
    {
        if (prefs == null) {
            prefs = sellatix.util.Preferences.instance();
        }
        return prefs.getPropertyArray(CTC_PREF, CTC_DOWNLOAD_AREA_PREF_LIST, StringArrayTemplate);
    }

    public static String[] getPrefItems()
    {
        return getPrefItems(null);
    }

    public static String getPrefNameFromPrefItem(String pref_item)
    {
        if (pref_item == null) {
            return null;
        }
        int idx = pref_item.indexOf(PREF_TRIPLET_ITEM_SEP);
        if (idx < 0) {
            return null;
        }
        return pref_item.substring(0, idx);
    }

    public static String getDownloadListUriFromPrefItem(String pref_item)
    {
        if (pref_item == null) {
            return null;
        }
        int a_idx = pref_item.indexOf(PREF_TRIPLET_ITEM_SEP);
        if (a_idx < 0) {
            return null;
        }
        a_idx++;
        int b_idx = pref_item.indexOf(PREF_TRIPLET_ITEM_SEP, a_idx);
        if (b_idx < 0) {
            return null;
        }
        return pref_item.substring(a_idx, b_idx);
    }

    public static String getLauncherUriFromPrefItem(String pref_item)
    {
        if (pref_item == null) {
            return null;
        }
        int a_idx = pref_item.indexOf(PREF_TRIPLET_ITEM_SEP);
        if (a_idx < 0) {
            return null;
        }
        a_idx++;
        int b_idx = pref_item.indexOf(PREF_TRIPLET_ITEM_SEP, a_idx);
        int c_idx = pref_item.indexOf(PREF_TRIPLET_ITEM_SEP, b_idx + 1);
        if (c_idx < 0) {
            c_idx = pref_item.length();
        }
        if (b_idx < 0) {
            return null;
        }
        return pref_item.substring(b_idx + 1, c_idx);
    }

    //  the area is complete if the item list is loaded and every listed item exists locally
    public boolean isAreaComplete()
    {
        boolean area_validated = (downloadItems != null);
        if (area_validated) {
            for (int i = 0; (i < downloadItems.length) && area_validated; i++) {
                IDownloadItem area_item = downloadItems[i];
                if ((area_item == null) || !area_item.getFile().exists()) {
                    area_validated = false;
                }
            }
        }
        return area_validated;
    }

    //  downloads LAUNCHER.jar, the core file list and every listed item that is missing locally
    public void completeArea()
        throws IOException, ClassNotFoundException, 
	       InstantiationException, InvocationTargetException, 
               CoreException
    {
        if (downloadHostname == null) {
            if (!isAreaComplete()) {
                throw new IOException("download area incomplete but download host is null");
            } else {
                return;
            }
        }
        final boolean traceInfo = db.isFinestEnabled();
        if (traceInfo) db.finest("About to try downloading LAUNCHER.jar (if needed) from NE: " + downloadHostname);
        downloadLauncher();
        if (traceInfo) db.finest("About to try downloading the CTC core file list (if needed)");
        downloadCoreFileList(true);
        {
            boolean file_list_validated = (downloadItems != null);
            if (file_list_validated) {
                for (int i = 0; (i < downloadItems.length); i++) {
                    IDownloadItem fi = downloadItems[i];
                    if (traceInfo) db.finest("About to try downloading the CTC core file item (if needed)" + fi);
                    downloadItem(fi);
                }
            }

        }
        if (traceInfo) db.finest("Done w/ completing area!");
    }

    public void cleanArea()
        throws ClassNotFoundException, InstantiationException, 
	       InvocationTargetException, IOException, CoreException
    {
        //  get the file list, then delete all from local
        boolean list_loaded = (downloadItems != null);
        if (!list_loaded) {
            if ((fp == null) && (downloadListUri == null)) {
                //  re-fetch the launcher so a future proofer is available
                File fLauncher = new File(launcherPath);
                if (fLauncher.exists()) {
                    fLauncher.delete();
                }
                downloadLauncher();
            }
            try {
                downloadCoreFileList(false);
            } catch (ClassNotFoundException cnfe_download_list) {
                return;
            }
            list_loaded = (downloadItems != null);
        }
        if (fp != null) {
            try {
                ((ClientFutureProofer) fp).dispose();
            } catch (NoSuchFieldException nsfe) {
                db.printStackTrace(nsfe);
            } catch (IllegalAccessException iae) {
                db.printStackTrace(iae);
            } catch (RuntimeException re) {
                db.printStackTrace(re);
            }
            fp = null;
        }
        System.gc();
        //  get rid of download items specifications
        if (list_loaded) {
            int item_total = 0;
            System.out.println(new StringBuffer().append("# download items: ").append(downloadItems.length).toString());
            for (int i = 0; i < downloadItems.length; i++) {
                IDownloadItem download_item = downloadItems[i];
                if (download_item != null) {
                    File down_load_item_file = download_item.getFile();
                    if (down_load_item_file.exists()) {
                        if (down_load_item_file.delete()) {
                            downloadItems[i] = null;
                            item_total++;
                        } else {
                            System.out.println(new StringBuffer().append("# couldn't delete: ").append(download_item).toString());
                        }
                    } else {
                        downloadItems[i] = null;
                        item_total++;
                    }
                    rmdirs(down_load_item_file);
                }
            }
            if (item_total == downloadItems.length) {
                System.out.println("all download items DELETED!");
                downloadItems = null;
            }
        }
        //  get rid of list
        File dlist_file = createFileFromUri(downloadListUri);
        if (dlist_file.exists()) {
            dlist_file.delete();
        } else {
            System.out.println("attempting to handle stray LAUNCHER.jar...");
            File LAUNCHER_jar_file = new File(launcherPath);
            if (LAUNCHER_jar_file.exists()) {
                LAUNCHER_jar_file.delete();
                rmdirs(LAUNCHER_jar_file);
            }
        }
        rmdirs(dlist_file);
    }

    //  removes the (parent) directory and, while removal succeeds, its ancestors
    private void rmdirs(File file_or_dir)
    {
        if (file_or_dir == null) {
            return;
        }
        File dir2rem = null;
        if (file_or_dir.isDirectory()) {  //  remove it
            dir2rem = file_or_dir;
        } else {  //  get parent
            dir2rem = file_or_dir.getParentFile();
        }
        boolean dirRemd = dir2rem.delete();
        if (dirRemd) {
            rmdirs(dir2rem.getParentFile());
        }
    }

    //  the core file list uri is known by the future proofer from LAUNCHER.jar
    private String determineDownloadListUri()
        throws IOException, ClassNotFoundException, 
	       InstantiationException, InvocationTargetException
    {
        return fp.getCtcCoreFileListUri();
    }

    /**
     * Downloads LAUNCHER.jar if needed and creates the future proofer from it.
     *
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws InvocationTargetException
     * @throws CoreException if a core software upgrade is not possible
     */
    private void downloadLauncher()
        throws IOException, ClassNotFoundException, 
	       InstantiationException, InvocationTargetException, 
               CoreException
    {
        downloadItem(launcherItem);
        if (fp == null) {
            fp = new ClientFutureProofer(launcherPath);
            //      upgrade viability checks
            String generic_err_msg = fp.isCoreSoftwareUpgradePossible(neSwVersion);
            if (generic_err_msg != null) {
                throw new CoreException(generic_err_msg);
            }
            // set Prefname if not already set
            if (prefName == null) {
              prefName  = fp.getDownloadAreaPreferenceName(neSwVersion);
            }
        }
    }

    private void downloadItem(IDownloadItem dlItem)
        throws IOException
    {
        File item_download_file = dlItem.getFile();
        if (item_download_file.exists()) {
            return;
        }
        File item_parent_dir = item_download_file.getParentFile();
        if ((item_parent_dir != null) && !item_parent_dir.exists()) {
            item_parent_dir.mkdirs();
        }
        URL item_download_url = dlItem.getDownloadURL(downloadHostname);
        _downloadItem(item_download_url, item_download_file);
    }

    private void _downloadItem(URL download_remote_url, File download_local_file)
        throws IOException
    {
        InputStream dl_is = CtcHttpRetriever.createTransferContentInputStream(download_remote_url, null);
        OutputStream dl_os = new FileOutputStream(download_local_file);
        int buf_size = 1024;

        streamCopy(dl_is, dl_os, buf_size);
    }

    //  this function contracts for the closing of the streams
    protected final void streamCopy(InputStream src_is,
                              OutputStream dst_os,
                              int buf_size)
        throws IOException
    {
        byte[] buf = new byte[buf_size];
        long count = 0;
        int bytesRead = 0;

        try {
            while ((bytesRead = src_is.read(buf, 0, buf.length)) > 0) {
                dst_os.write(buf, 0, bytesRead);
                count += bytesRead;
            }
        } finally {
            src_is.close();
            dst_os.close();
        }
    }

    //  maps a slash separated uri to a file under the download dir, creating its parent dirs
    private File createFileFromUri(String uri)
        throws IOException
    {
        if (uri == null) {
            throw new IOException("uri cannot be null");
        }
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        int pathPartLastIdx = uri.lastIndexOf("/");
        String pathPart = null;
        String namePart = null;
        if (pathPartLastIdx >= 0) {
            pathPart = uri.substring(0, pathPartLastIdx);
            //  map the virtual dir (always slash) separator to the OS specific one
            pathPart = pathPart.replaceAll("/", File.separator);
            namePart = uri.substring(pathPartLastIdx + 1);
        } else {
            namePart = uri;
        }
        File created_file = null;
        if (pathPart != null) {  //  make sure that the parent dirs exist
            File parentFile = new File(downloadDir, pathPart);
            parentFile.mkdirs();
            created_file = new File(parentFile, namePart);
        } else {
            created_file = new File(downloadDir, namePart);
        }
        return created_file;
    }

    private void setDownloadItems(IDownloadItem[] v)
    {
        downloadItems = v;
    }

    private boolean createParentDirs(File file)
    {
        File parent = file.getParentFile();
        boolean success = true;
        if (parent != null && !parent.exists()) {
            success = parent.mkdirs();
        }
        return success;
    }

    /**
     * Loads the core file list from the local copy, or downloads it from the
     * host and stores a local copy.
     *
     * @param downloadIfUnavailable whether a missing list may be downloaded
     *
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws InvocationTargetException
     */
    private void downloadCoreFileList(boolean downloadIfUnavailable)
        throws IOException, ClassNotFoundException, 
	       InstantiationException, InvocationTargetException
    {
        if (downloadListUri == null) {
            downloadListUri = determineDownloadListUri();
        }
        File dlistFile = createFileFromUri(downloadListUri);
        if (!dlistFile.exists()) {
            //        	make the parent directory structure:
            createParentDirs(dlistFile);
            //  to download include the following preconditions:
            //  - we have a hostname
            //  - the caller logic allows for it
            if (downloadHostname == null) {
                throw new IOException("Core download file list is missing and download host is null");
            }
            if (!downloadIfUnavailable) {
                return;
            }
            //        	ok try the remote site:
            try {
                String dlist_remote_uri = downloadListUri;
                if (!dlist_remote_uri.startsWith("/")) {
                    dlist_remote_uri = new StringBuffer().append("/").append(dlist_remote_uri).toString();
                }
                URL dlist_remote_url = new URL("http", downloadHostname, dlist_remote_uri);
                InputStream dremote_list_stream = CtcHttpRetriever.createTransferContentInputStream(dlist_remote_url, null);
                IDownloadItem[] local_dl_items = fp.readCtcCoreFileList(downloadDir, dremote_list_stream);
                setDownloadItems(local_dl_items);
                //  write the items read from the remote list into a local file
                File dest_list_file = new File(downloadDir, downloadListUri);
                createParentDirs(dest_list_file);
                FileOutputStream dlist_fos = new FileOutputStream(dest_list_file);
                fp.writeCtcCoreFileList(local_dl_items, dlist_fos);
            } catch (IOException dlist_ioe) {
                if (db.on()) db.printStackTrace(dlist_ioe);
                setDownloadItems(null);
                if (dlistFile.exists()) {
                    System.gc();
                    dlistFile.delete();
                }
                throw dlist_ioe;
            }
        } else if (downloadItems == null) {
            InputStream dl_list_is = new FileInputStream(dlistFile);
            setDownloadItems(fp.readCtcCoreFileList(downloadDir, dl_list_is));
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("download area: ");
        if (downloadHostname != null) {
            sb.append(new StringBuffer().append("host: ").append(downloadHostname).append("; ").toString());
        }
        if (prefName != null) {
            sb.append(new StringBuffer().append("version: ").append(prefName).toString());
        }
        return sb.toString();
    }

    public int compareTo(Object v)
    {
        int cmp = (this == v) ? 0 : -1;
        if (cmp != 0 && v instanceof DownloadArea) {
            DownloadArea other = (DownloadArea) v;
            cmp = neSwVersion.compareTo(other.neSwVersion);  //  lexicographical
        }
        return cmp;
    }

    public boolean equals(Object v)
    {
        return compareTo(v) == 0;
    }

    public int hashCode()
    {
        return neSwVersion.hashCode();
    }

    public static void main(String[] argv)
    {
        if (argv.length < 1) {
            db.println("usage: java " + DownloadArea.class.getName() + " downloadhost");
            System.exit(1);
        }
        String host_name = argv[0];
        int exit_status = 0;
        DownloadArea da = null;
        // run the remote repository scenario
        try {
            String remote_swver = CtcHttpRetriever.getSwVersion(host_name);

            da = new DownloadArea(host_name, remote_swver);
            // start from a clean download area
            da.removeDirPreference();
            da.cleanArea();
            boolean download_validated = da.isAreaComplete();
            System.out.println("old-core " + da + " is initially incomplete? " + !download_validated);
            try {
                da.completeArea();
            } catch (Throwable t) {  //  may get all the way through or not doesn't matter
                t.printStackTrace(System.out);
            }
            download_validated = da.isAreaComplete();
            System.out.println("old-core " + da + " complete? " + download_validated);
            if (download_validated) {
                //  write if we need to
                da.storeDirPreference();
            }
            da.removeDirPreference();
            da.cleanArea();
            download_validated = da.isAreaComplete();
            System.out.println("old-core " + da + " after cleaning is incomplete? " + !download_validated);
            try {
                da.completeArea();
            } catch (Throwable t) {  //  may get all the way through or not doesn't matter
                t.printStackTrace(System.out);
            }
            download_validated = da.isAreaComplete();
            System.out.println("old-core " + da + " complete? " + download_validated);
            //  verify future proofer
            IFutureProofer fp = da.getFutureProofer();
            String jre_reqs_str = fp.getJreReqs().toString();
            System.out.println("downloaded core in " + da + " - jre reqs: " + jre_reqs_str);
            //  print out the ngrp version of the downloaded copy
            String launcher_path = da.getLauncherPath();
            File fLauncher = new File(launcher_path);
            JarFile launcher_jar = null;
            try {
                launcher_jar = new JarFile(fLauncher);
                INgrp ngrp = fp.getNgrp(launcher_jar.getManifest(), launcher_path);
                System.out.println("ngrp for launcher in da is: " + ngrp);
            } catch (IOException ioe) {
                ioe.printStackTrace(System.out);
            } catch (CoreException ce) {
                ce.printStackTrace(System.out);
            } finally {
                if (launcher_jar != null) {
                    launcher_jar.close();
                }
            }
            if (download_validated) {
                //  write if we need to
                da.storeDirPreference();
            }
            //  discover what's already downloaded from the first stored preference item
            String[] avail_pref_keys = getPrefItems();
            String a_pref_key_name = getPrefNameFromPrefItem(avail_pref_keys[0]);
            String a_download_list_uri = getDownloadListUriFromPrefItem(avail_pref_keys[0]);
            String a_launcher_uri = getLauncherUriFromPrefItem(avail_pref_keys[0]);
            da = new DownloadArea(a_pref_key_name, a_download_list_uri, a_launcher_uri);
            System.out.println("present-core discovery download area " + da);
            //  create a local-only download area for the present version
            try {
                da = new DownloadArea(remote_swver);
                download_validated = da.isAreaComplete();
                System.out.println("present-core " + da + " complete? " + download_validated);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
            System.out.println("unit test done!");
        } catch (Throwable errThrowable) {
            errThrowable.printStackTrace(System.out);
        }
        System.exit(exit_status);
    }
}
