package com.cisco.ctc.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.jar.Manifest;

/**
 * Interface <code>IFutureProofer</code> represents functionality that may be coded
 * differently in a future version of the ctc java code.  To the outside world, the
 * following look identical for any version of the ctc java code.  Internally,
 * however, the actual implementation may change.
 * 
 */
public interface IFutureProofer
{
    /**
    * Checks whether a core s/w upgrade is possible for the given version
    */
    String isCoreSoftwareUpgradePossible(Comparable ver); // use Comparables for future proofing
    
    /**
    * Returns the JRE requirements
    */
    IJreReqs getJreReqs();

    /**
    * The purpose of this method is to end with a perfectly compatible way to say
    * <pre>
    * exec("cmd line arg0 arg1")
    * </pre>
    *
    * @param args          the command line arguments
    * @param ctcDir        the ctc java path
    * @param cmdEnv        the env. in which this command is to be executed
    * @param fp            the FP that should be propagated to the object executed
    */
    ArrayList ctcExecArgs(ArrayList args, String ctcDir, Properties cmdEnv, IFutureProofer fp) throws IOException;

    /**
    * Gets the download area preference name for the given voice string
    */
    String getDownloadAreaPreferenceName(String voiceString);
    
    /**
     * HTTP uri used by server to provide list of core files that need to be downloaded
     */
    String getCtcCoreFileListUri();

    /**
     * read the list of core files from the given inputStream
     */
    IDownloadItem[] readCtcCoreFileList(File downloadDir, InputStream inputStream) throws IOException;
    
    /**
     * write the list of core files to the given outputStream
     */
    void writeCtcCoreFileList(IDownloadItem[] downloadItems, OutputStream outputStream) throws IOException;

    /**
     * Returns an INgrp object or null if JAR ext-grp is unavailable/skeletal
     */
    INgrp getNgrp(Manifest jarMan, String jarPath) throws CoreException;

    /**
     * Facility to write text to a file
     */
    void writeFile(File file, String contents) throws IOException;
}
