package com.cisco.ctc.core;

import sellatix.util.ExecArgs;
import sellatix.util.KDebug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.jar.Manifest;

/**
 * Base FutureProofer.  This Java code extracts functionality that is present in an "old" version
 * of the ctc java code.
 */
public class FutureProofer implements IFutureProofer
{
  private static final int MAX_NUM_STRING_ARG_TYPES = 6;
  /**
   * Lookup table by argument count: StringArgTypes[2] is {String.class, String.class}. Valid
   * indexes run from 0 to MAX_NUM_STRING_ARG_TYPES.
   */
  private static final Class[][] StringArgTypes = initStringArgTypes();
  private static final Class ME = FutureProofer.class;
  private static final String CTC = "ctc";
  private static final String CONSOLE_AVAILABLE       = CTC+".console.available";

  private static final String _FUTURE_PROOFER            = "futureproofer";
  private static final String _FUTURE_PROOFER_DB         = _FUTURE_PROOFER+".db";
  private static final String FUTURE_PROOFER_DB          = CTC+"."+_FUTURE_PROOFER_DB;

  private static final String _FUTURE_PROOFER_WAIT_AT_EXIT = _FUTURE_PROOFER+".waitatexit";
  private static final String FUTURE_PROOFER_WAIT_AT_EXIT  = CTC+"."+_FUTURE_PROOFER_WAIT_AT_EXIT;
  private static final String _FUTURE_PROOFER_DUMMY_EXCEPTION = _FUTURE_PROOFER+".dummyexception";
  private static final String FUTURE_PROOFER_DUMMY_EXCEPTION = CTC+"."+_FUTURE_PROOFER_DUMMY_EXCEPTION;

  private static FutureProofer instance = new FutureProofer();

  private static File defaultFile = null;

  private static boolean waitAtExit = false;
  private static boolean doDummyException = false;

  private static final KDebug db = new KDebug("FutureProofer");

  private static final Class[][] initStringArgTypes() {
    // The extra slot holds the zero-argument entry, giving 7 entries for a maximum of 6.
    final Class[][] ret = new Class[MAX_NUM_STRING_ARG_TYPES+1][];
    for(int i=0; i<=MAX_NUM_STRING_ARG_TYPES; i++) ret[i] = initStringArgType(i);
    return ret;
  }

  private static final Class[] initStringArgType(int numArgs) {
    final Class[] ret = new Class[numArgs];
    for(int i=0; i<numArgs; i++) ret[i] = String.class;
    return ret;
  }

  /**
   * Gets FutureProofer instance
   */
  public static IFutureProofer instance() {return instance;}

  private FutureProofer() {}

  /**
   * Base implementation always returns null
   */
  public String isCoreSoftwareUpgradePossible(Comparable voiceString) {
  	return null;
  }
  
  /**
   * Returns the current JRE requirements
   */
  public IJreReqs getJreReqs() {return JreReqs.CURRENT;}

  /**
  * The purpose of this method is to end with a perfectly compatible way to say "exec"
  * 
  * @return the arguments to exec
  */
  public ArrayList ctcExecArgs(ArrayList args, String ctcDir, Properties cmdEnv, IFutureProofer fp) throws IOException {
    return new ExecArgs().execArgs(args, ctcDir, false /*- Don't need this info for list of CTC cmd args */, cmdEnv, fp);
  }

  private static URLClassLoader getDummyCl(String ctcDir) throws IOException {
    final File ctcDirFile      = new File(ctcDir);
    final URL ctcUrl           = new URL("file", "", ctcDirFile.getCanonicalPath());
    // A null parent keeps this application's own classpath out of delegation; only bootstrap
    // classes and the given URL are searched.
    return new URLClassLoader(new URL[] {ctcUrl}, null);
  }

  /**
   * Delegates to DownloadArea
   */
  public String getDownloadAreaPreferenceName(String voiceString) {return DownloadArea.getDownloadAreaPreferenceName(voiceString);}

  /**
   * HTTP uri used by server to provide list of core files that need to be downloaded
   */
  public String getCtcCoreFileListUri() {return "getCtcFiles";}

  /**
   * read the list of downloadable core files from the given inputStream
   */
  public IDownloadItem[] readCtcCoreFileList(File downloadDir, InputStream inputStream) throws IOException {
    return DownloadItem.readDownloadItems(downloadDir, inputStream);
  }
    
  /**
   * write the list of downloadable core files to the given outputStream
   */
  public void writeCtcCoreFileList(IDownloadItem[] downloadItems, OutputStream outputStream) throws IOException {
    DownloadItem.writeDownloadItems(downloadItems, outputStream);
  }

  /**
   * Base implementation has no ext-rel-grp support and always returns null
   * 
   * @param jarMan A JAR Manifest whose main attributes are expected to contain ext-rel-grp fields
   * @param jarPath path of the JAR the manifest belongs to
   */
  public INgrp getNgrp(Manifest jarMan, String jarPath) throws CoreException {
    // Callers must handle null; this base returns it for every manifest.
    return null;
  }

  public void writeFile(File file, String text) throws IOException {
    // Unchecked and unconditional, so any call through this base implementation fails at runtime.
    throw new IllegalStateException("you cannot call from past->future this method");
  }
}
