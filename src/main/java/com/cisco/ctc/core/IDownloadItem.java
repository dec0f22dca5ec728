package com.cisco.ctc.core;

import java.io.File;
import java.net.URL;

/**
 * A file of a download area: where it is kept and where it is fetched from.
 */
public interface IDownloadItem {
    IDownloadItem[] DOWNLOAD_ITEM_ARRAY_TEMPLATE = new IDownloadItem[0];

    File getDownloadDir();

    String getDownloadUri();

    File getFile();

    URL getDownloadURL(String protocolHostAndPort);

    String toWriteString();
}
