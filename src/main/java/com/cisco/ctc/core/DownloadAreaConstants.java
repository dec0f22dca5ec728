package com.cisco.ctc.core;

/**
 * Names shared by the download areas of every launcher version.
 */
public class DownloadAreaConstants {
    private static final String DA_PREF_PREFIX = "downloadarea";
    private static final String DA_PREF_SEP = "-";

    /**
     * For example, "09.20-005" gives "downloadarea-09.20-005".
     */
    public static String getDownloadAreaPreferenceName(String swVersion) {
        return DA_PREF_PREFIX + DA_PREF_SEP + swVersion;
    }
}
