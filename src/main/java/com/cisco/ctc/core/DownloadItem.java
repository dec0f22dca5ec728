/*
 * Models one entry of a core-file download list as a path relative to a download directory, and
 * rejects entries that resolve outside that directory. Each item exposes its local file, a file
 * URL built from the canonical path, its file name without the last extension, and an HTTP URL for
 * fetching it from a server. The static reader turns a stream of lines into items through the
 * validating constructor, skipping lines that start with "#". The writer does the reverse, one
 * trimmed URI per line.
 */
package com.cisco.ctc.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadItem implements IDownloadItem
{
    private final File downloadDir;
    private final File file;
    private final String downloadUri;
    private final String path;
    private final String simpleName;
    private final URL url; // for convenience

    public DownloadItem(File downloadDir, String downloadUri) throws IOException {
        this.downloadDir = downloadDir;
        // The URI is trimmed before the emptiness check, so a blank or whitespace-only line also
        // throws IllegalArgumentException; readDownloadItems therefore fails on blank lines.
        downloadUri = downloadUri == null ? null: downloadUri.trim();
        if(downloadUri == null || downloadUri.length() == 0) {
            throw new IllegalArgumentException("Download line must be a non-empty string");
        }
        this.downloadUri = downloadUri;
        this.file = new File(downloadDir, downloadUri);
        // The canonical path resolves ".." and links. With directory /d, the line "../x.jar"
        // becomes /x.jar and is rejected below. When downloadDir is null, no containment check is
        // made.
        this.path = file.getCanonicalPath();
        if(downloadDir != null && !isWithinDir(downloadDir, path)) {
            throw new IOException("Download line resolves outside the download directory: " + downloadUri);
        }

        String tmpSimpleName = file.getName();
        final int lastPeriodIndex = tmpSimpleName.lastIndexOf(".");
        // Only the last extension is removed: "lib/core.v2.jar" gives "core.v2", a name with no
        // period is kept whole, and ".rc" gives "".
        if(lastPeriodIndex >= 0) tmpSimpleName = tmpSimpleName.substring(0, lastPeriodIndex);
        this.simpleName = tmpSimpleName;

        this.url = new URL("file", "", path);
    }

    public DownloadItem(IDownloadItem other) throws IOException {this(other.getDownloadDir(), other.getDownloadUri());}

    private static boolean isWithinDir(File dir, String canonicalPath) throws IOException {
        String base = dir.getCanonicalPath();
        if(canonicalPath.equals(base)) return true;
        // The appended separator stops a sibling such as /d2/a from passing the prefix test
        // against base /d.
        if(!base.endsWith(File.separator)) base = base + File.separator;
        return canonicalPath.startsWith(base);
    }

    public File getDownloadDir() {return downloadDir;}

    public String getDownloadUri() {return downloadUri;}

    public File getFile() {return file;}

    public String getSimpleName() {return simpleName;}

    public URL getURL() {return url;}

    public URL getDownloadURL(String protocolHostAndPort) {
        URL downloadURL = null;
        try {
            String filePortion = downloadUri;
            // per http spec, files must have a leading slash on filePortion:
            if(!filePortion.startsWith("/")) filePortion = "/"+filePortion;
            downloadURL = new URL("http", protocolHostAndPort, filePortion);
        } catch (MalformedURLException e) {}
        return downloadURL;
    }

    public String toWriteString() {return downloadUri;}

    public String toString() {return downloadUri;}

    public static IDownloadItem[] readDownloadItems(File downloadDir, InputStream inputStream) throws IOException {
        BufferedReader br = null;
        final List list = new ArrayList();
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            // A single invalid line throws and aborts the whole read; closing the reader in
            // finally also closes the supplied stream.
            while((line = br.readLine()) != null) {
                // ignore comments
                if(line.startsWith("#")) continue;
                // use constructor which does validations
                list.add(new DownloadItem(downloadDir, line));
            }
        } finally {
            if(br != null) try {br.close();} catch(IOException e) {}
        }

        return (IDownloadItem[])list.toArray(DOWNLOAD_ITEM_ARRAY_TEMPLATE);
    }

    public static void writeDownloadItems(IDownloadItem[] downloadItems, OutputStream outputStream) throws IOException {
        // Null or empty input returns before the stream is wrapped, so the stream is left open;
        // otherwise closing the writer closes it.
        if(downloadItems == null || downloadItems.length == 0) return;
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(outputStream));

            final int downloadItemsLen = downloadItems == null ? 0: downloadItems.length;
            for(int i=0; i<downloadItemsLen; i++) {
                final IDownloadItem downloadItem = downloadItems[i];
                final String downloadItemStr = downloadItem.toWriteString();
                bw.write(downloadItemStr, 0, downloadItemStr.length());
                bw.newLine();
            }
        } finally {if(bw != null) try {bw.close();} catch(IOException e) {}}
    }
}
