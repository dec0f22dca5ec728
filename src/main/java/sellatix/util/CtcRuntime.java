/*
 * Builds and starts the external Java process for a node's client, and clears cached jars and
 * batch files from the temp directory. exec prefers a stored newer-launcher path whose file
 * exists, and hands argument building to ClientFutureProofer. Otherwise getCommonArgs assembles
 * the JVM, heap, flags, the downloaded launcher jar and the node arguments, then wraps them in an
 * xterm on Unix or in a generated batch file on Windows. JVM selection reads and writes the shared
 * Preferences instance and may show modal dialogs until a usable JRE is chosen or the user quits.
 * The static validationResult and userJreVer carry the last isValidUserJre outcome into those
 * dialogs.
 */
package sellatix.util;

import sellatix.cms.ui.JreInfoPane;
import sellatix.launcher.Bootstrap;
import sellatix.launcher.CachedJar;
import sellatix.launcher.CachedJarFactory;
import sellatix.launcher.ClassLoaderFactory;
import sellatix.launcher.CtcLauncherApplet;
import sellatix.version.AbstractInterfaceVersion;
import sellatix.version.JreProxyInterfaceVersion;
import sellatix.version.JreVersion;
import sellatix.version.LauncherInterfaceVersion;
import sellatix.version.Ngrp;

import com.cisco.ctc.core.ClientFutureProofer;
import com.cisco.ctc.core.DownloadAreas;
import com.cisco.ctc.core.IJreReqs;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class CtcRuntime {

	private static final String PROP_RELAUNCH = "ctc.relaunch";
	private static final String CTC = "ctc";
	private static final String CONSOLE_AVAILABLE = "ctc.console.available";
	private static final String USE_TERMINAL = "use.terminal";
    private static final String BASE_URL_PARM = "ctc.launcher.baseurl";
    private static final String FUTURELAUNCHER_PATH = "ctc-jar-futurelauncher";
    private static final String FUTURELAUNCHER_VER = "ctc-jar-futurelauncher-version";
    private static final String CTC_HEAP_VAR = "CTC_HEAP";
    private static final int CTC_MIN_HEAP = 32;
	
	/**
	 * sep also drives isWindows: any separator other than "/" is treated as Windows.
	 */
	private static final String sep = File.separator;
	private static final String lineSep = System.getProperty("line.separator");
	private static final String os = System.getProperty("os.name");
    private static final String userHome = System.getProperty("user.home");
    
    /**
     * Default folders preselected in the JRE directory chooser, used only when they exist.
     */
    private static final String WINDOWS_JRE = "C:" + sep + "Program Files" + sep + "JavaSoft" + sep + "JRE";
    private static final String UNIX_JRE = sep + "usr" + sep + "bin";

	public static final String PREF_PATH = "ctc.launcher";
	private static final String PREF_IGNORE_PATH = "ctc.ignore.dialogs";
	private static final String PREF_DESC = "description";
	private static final String PREF_VALUE = "value";
	private static final String WARN_JRE = "warnJre";
	private static final String WARN_JRE_DESC = "Warn JRE version used is not the recommended version";
	private static final String CTC_UPPER = "CTC";
	private static final String CURRENT_JRE_VER = System.getProperty("java.version");
	public static String JRE_PREF_KEY = null;
	private static final String JRE_KEY = ".jre";
	private static final String MORE_JVM_ARGS = "MORE_JVM_ARGS";
    private static final String SEL_JRE = "Please select a JRE to use for launching CTC.";

    private static final String CLASS_BASED_DEBUG = "debug.classbased";
	private static Preferences preferences = Preferences.instance();
	
    /**
     * The key is built lazily and cached in JRE_PREF_KEY; major 9 and maintenance 2 give
     * "CTC92.jre", so a stored preferred JRE belongs to one launcher release number.
     */
    static public String getJREPreferencesKey() {
    	if (JRE_PREF_KEY == null) {
    		JRE_PREF_KEY = CTC_UPPER + getVersionNumber() + JRE_KEY;
    	}
    	return JRE_PREF_KEY;
    }
	
	/**
	 * Returns true only when the local host name ends with ".corp.example"; any failure resolving
	 * the name gives false. On Windows this keeps plain java instead of javaw.
	 */
	public static boolean isCiscoHost() {
		boolean isCisco;
		try {
			String hostName = InetAddress.getLocalHost().getHostName();
			if (hostName.endsWith(".corp.example")) {
				isCisco = true;
			} else {
				isCisco = false;
			}
		} catch (Exception e) {
			isCisco = false;
		}
		return isCisco;
	}
	
    static public boolean isWindows() {
        return !sep.equals("/");
    }
    
    /**
     * Matches on the end of os.name, so "Windows 98" or "Windows Me" count; with a "/" separator
     * it is always false.
     */
    static public boolean isWin9x () {
        if(!isWindows()) {
            return false;
        }
        if(!os.endsWith("95") && !os.endsWith("98") && !os.endsWith("Me")){
            return false;
        } else {
            return true;
        }
    }    
    
	protected static final KDebug db = new KDebug("CtcRuntime");
	
	private String winBatFile, nodeName, urlStr, baseURL;
	/**
	 * Environment variables, loaded once by importEnvironment on the first getFromEnvironment
	 * call.
	 */
	private HashMap cachedEnv = null;
	/**
	 * Holds either the JreInfoPane built in getJVMName or a String reason set by a failed
	 * isValidUserJre; whichever is current becomes the body of the next JRE selection dialog.
	 */
	private static Object validationResult;
	/**
	 * Reassigned on each canLaunchWithJre call as the reference version for the compatibility
	 * check.
	 */
	private static JreProxyInterfaceVersion recommended = null;
	private static JreVersion CURRENT_JRE_VERSION;
	/**
	 * Version string of the last JRE accepted by isValidUserJre, passed to the applet and to the
	 * recommended-version check.
	 */
	private static String userJreVer;
    private CtcLauncherApplet applet = null;
	private boolean relaunch = false;
	
	public static final boolean isWindowsXp = os.equals("Windows XP");

	public CtcRuntime(String nodeName) {
		this(nodeName, null);
	}
	
	public CtcRuntime(
	    String nodeName, 
        CtcLauncherApplet applet
	) {
		// Boolean.getBoolean reads the system property "ctc.relaunch"; true changes the batch file
		// name and adds the relaunch flag to the child's arguments.
		relaunch = Boolean.getBoolean(PROP_RELAUNCH);
        // getProp checks the system property first, then the preferences.
        baseURL = getProp(BASE_URL_PARM);
		this.nodeName = nodeName;
        this.applet = applet;
        if (baseURL != null) {
            urlStr = baseURL;
        } else {
            urlStr = "http://" + nodeName;
        }
		// The field is static, so every construction overwrites it with the running JVM's version.
		CURRENT_JRE_VERSION	= new JreVersion(CURRENT_JRE_VER);
	}
	
	private boolean isConsoleEnabled () {
		// The "use.terminal" preference under "ctc" defaults to off and is forced off on Windows
		// 9x.
		return preferences.getBoolean(CTC, USE_TERMINAL, false) && !isWin9x();
	}
	
	/**
	 * Returns the stored launcher path only when the file exists; an unset path becomes File(""),
	 * which also fails the check. A failing path and its stored version are both removed, so later
	 * calls go straight to the normal launch.
	 */
	private String getFutureLauncherPath() {
	    String futPath = preferences.getProperty(PREF_PATH, FUTURELAUNCHER_PATH, "");
        File futFile = new File(futPath);
	    if (futFile.exists()) {
	        return futPath;
	    } else {
	        synchronized(preferences) {
	            preferences.removeProperty(PREF_PATH, FUTURELAUNCHER_PATH);
	            preferences.removeProperty(PREF_PATH, FUTURELAUNCHER_VER);
	        }
	    }
	    return null;
	}

	/**
	 * Returns null when the launcher download or batch writing failed, after an error dialog.
	 * Throws IOException when no JRE is chosen or the child cannot be started.
	 */
	public Process exec()
		throws SecurityException, IOException {
        
		ArrayList nodeArgs = new ArrayList();
        // A configured base URL goes before the node name, so the launcher receives both.
        if (baseURL != null) {
            nodeArgs.add(baseURL);
        }
		nodeArgs.add(nodeName);

		Process p = null;
        System.gc();
        
        // Reloads preferences if the file changed on disk, so a launcher path or JRE stored by
        // another process is seen.
        synchronized(preferences) {
        	preferences.checkForFileChange();
        }
        
        //
        // If the newest launcher is available just use it.
        //
        ArrayList futureArgs;
        String futureLauncher = getFutureLauncherPath();
        // On this path, failures from getFutureLauncherCommonArgs throw an IOException rather than
        // falling back to the normal launch below.
        if(futureLauncher != null) {
            futureArgs = getFutureLauncherCommonArgs(futureLauncher,
                                        preferences.getProperty(PREF_PATH, FUTURELAUNCHER_VER, ""));
        if(db.on()) {
            db.println("exec calling Runtime.exec with args... ");
        	    for(int i=0; i<futureArgs.size(); i++) {
                db.print(futureArgs.get(i).toString() + " ");
            }
        }
            // The newer launcher's list is run directly, without the batch file or the xterm
            // wrapping.
            p = Runtime.getRuntime().exec((String[])futureArgs.toArray(new String[0]));
            return p;
        }

		ArrayList commonArgs = getCommonArgs(nodeArgs);
        ArrayList runtimeArgs = null;
		if (commonArgs != null) {
			if (isWindows()) {
				runtimeArgs = getWindowsArgs(commonArgs);
			} else {
				runtimeArgs = getUnixArgs(commonArgs);
			}
			if (runtimeArgs == null) {
				// the batch file could not be written; the error has been shown
				return p;
			}
	        if(db.on()) {
	            db.print("exec(): args = ");
	            Iterator it = runtimeArgs.iterator();
	            while(it.hasNext()) {
	                db.print((String)it.next() + " ");
	            }
	            db.println("");
	        }
	        // On Windows this runs a command such as cmd /c "C:\Temp\ctc.bat", and the batch line
	        // in turn starts java.
	        p = Runtime.getRuntime().exec((String[])runtimeArgs.toArray(new String[0]));					
		} else {
	        if(db.on()) {
	            db.println("exec(): args = null");
	        }
		}
		return p;
	}
	
	/**
	 * Only Windows writes batch files, so on other systems nothing is removed.
	 */
	public void deleteBatchFiles() {
		if (isWindows())
			deleteFiles(new BatchFilter());
	}
	
	public void deleteCache() {
		// Removes cached jar files from the temp directory first; the download areas and the
		// preference records of cached jars are cleared afterwards.
		deleteFiles(new JarFilter());
        Preferences ctcPrefs = null;
        Preferences ctcPrefs2 = null;
        try {
            // Failures here are only logged when debugging, so the preference cleanup below still
            // runs.
            DownloadAreas.instance().refreshConfiguredDownloadAreas();
            DownloadAreas.instance().cleanupAllDownloadAreas();
        } catch(Exception e) {
            if(db.on()) {
                db.printStackTrace(e);
            }
        }
        
        ctcPrefs = Preferences.instance();
        ctcPrefs2 = Preferences.instance(Preferences.getDefaultCtcPrefsFileName());
        // Locks the Preferences class rather than one instance, because the default instance and
        // the named-file instance are reloaded, cleared and stored together.
        synchronized(Preferences.class) {
        	ctcPrefs.checkForFileChange();
            CachedJar.clearCachedJar(ctcPrefs);
            ctcPrefs2.checkForFileChange();
            CachedJar.clearCachedJar(ctcPrefs2);
        	Preferences.storeAllPreferences();
       }
	}
	
	/**
	 * Deletes each file in java.io.tmpdir that the filter accepts; a null listing, from a missing
	 * or unreadable directory, deletes nothing.
	 */
	private void deleteFiles(FilenameFilter filter) {
		boolean deleteStatus = true;
		String errorMsg = null;
		String tmpDirPath = System.getProperty("java.io.tmpdir");
		File tmpDir = new File(tmpDirPath);
		File[] files = tmpDir.listFiles(filter);
		for (int file = 0; files != null && file < files.length; file++) {
			try {
				files[file].delete();
			} catch(Exception e) {
				deleteStatus = false;
				errorMsg = e.getMessage();
			}
		}
		// At most one dialog per call, showing the last error message.
		if (!deleteStatus) {
		    // Error deleting file from tmp cache directory
            errorDialog(KErrorMsg.getString(KEMC.EID_PROBLEM_DELETING_CTC_CACHE_PARAM_2, tmpDirPath, errorMsg));
		}
	}
	
	/**
	 * Inserts the xterm prefix in front of the java command: an iconic window, a scrollbar, 4096
	 * saved lines, and -e so the rest of the list runs as the command. It modifies and returns the
	 * same list.
	 */
	private ArrayList getUnixArgs(ArrayList commonArgs) {
		if (isConsoleEnabled()) {
			commonArgs.add(0, "xterm");
			commonArgs.add(1, "-iconic");
			commonArgs.add(2, "-sb");
			commonArgs.add(3, "-sl");
			commonArgs.add(4, "4096");
			commonArgs.add(5, "-e");
		}
		return commonArgs;
	}		
	
	/**
	 * Writes one start line to a temp batch file and returns a shell command that runs it. With
	 * the console off on NT-family Windows the line reads start /B "" followed by the quoted javaw
	 * path, -Xmx256m, -jar, the quoted launcher and the node. With the console on, the whole
	 * command is wrapped as /min cmd /c "...". The empty "" fills start's window-title slot, so
	 * the quoted java path is not taken as the title.
	 */
	private ArrayList getWindowsArgs(ArrayList commonArgs) {
		FileWriter fw = null;
		ArrayList runtimeArgs = new ArrayList();
		try {
			String tmpDirPath = System.getProperty("java.io.tmpdir");
			// A relaunch writes ctc-relaunch.bat instead of ctc.bat; either file is overwritten on
			// each exec.
			File batFile = new File(tmpDirPath, "ctc" + (relaunch ? "-relaunch" : "") + ".bat");
			fw = new FileWriter(batFile);
			fw.write("@echo off" + lineSep);
			fw.write("start ");
			// Windows 9x uses command.com and start /m in place of cmd.
			if (isWin9x()) {
				fw.write("/m ");
				runtimeArgs.add("command.com");
				runtimeArgs.add("/C");  
			} else {
				if (isConsoleEnabled()) {
					fw.write("/min cmd /c \"");
				} else {
					// Empty window title for "start"
					fw.write("/B \"\"");
				}
				runtimeArgs.add("cmd");
				runtimeArgs.add("/c");
			}
			Iterator it = commonArgs.iterator();
			while (it.hasNext()) {
				fw.write(" ");
				fw.write((String)it.next());
			}
			// Closes the quote opened after cmd /c.
			if (isConsoleEnabled()) {
				fw.write("\"");
			}
			fw.write(lineSep);
			fw.close();
			// The path is quoted because the temp directory may contain spaces.
			runtimeArgs.add("\"" + batFile.getCanonicalPath() + "\"");
			winBatFile = batFile.getCanonicalPath();
		} catch (IOException ioe) {
            // Unable to write CTC to window's batch file.
            errorDialog(KErrorMsg.getString(KEMC.EID_CANT_WRITE_TO_FILE_PARAM_1, "CTC batch"));
			// Null tells exec to stop without starting anything.
			return null;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ioe) {
                    // ignore
				}
			}
		}
		return runtimeArgs;
	}

    /**
     * Picks the java executable for the newer launcher against its own JRE requirements rather
     * than JreProxyInterfaceVersion. A stored JRE is kept only if its rt.jar version meets those
     * requirements, and the stored key is removed if reading it throws. Otherwise, when the
     * running JRE fails the requirements, the user picks one in JreChooser and that choice is
     * stored. When the running JRE passes, getJVMName decides, and it may still prompt.
     */
    private String getFutureLauncherJVMName(ClientFutureProofer futProof, String jreVer) throws IOException {
    	String jvmName = null;
		IJreReqs jreReqs = futProof.getJreReqs();
        String prefJre = preferences.getProperty(PREF_PATH, getJREPreferencesKey(), "");
    	if (!prefJre.equals("")) {
    		// Cuts the path at the last "bin" + sep + "java", so "/opt/jdk/bin/java" gives
    		// "/opt/jdk/".
    		String jrePathForRtJar = prefJre.substring(0, prefJre.lastIndexOf("bin" + sep + "java"));
    		try {
    			com.cisco.ctc.core.JreVersion rtJarVer = com.cisco.ctc.core.launcher.JreChooser.getRtJarVer(new File(jrePathForRtJar));
    			if (rtJarVer != null && jreReqs.meetsReqs(rtJarVer)) {
    				jvmName = prefJre;
    			}
    		} catch(Exception e) {
    			synchronized(preferences) {
    				preferences.removeProperty(PREF_PATH, getJREPreferencesKey());
    			}
    		}
    	}
		if (jvmName == null) {
        if(!jreReqs.meetsReqs(new com.cisco.ctc.core.JreVersion(CURRENT_JRE_VER))) {
            Frame parent = JOptionPane.getFrameForComponent(this.applet);
    		com.cisco.ctc.core.launcher.JreChooser chooser = new com.cisco.ctc.core.launcher.JreChooser(parent, jreReqs, jreVer);
    		chooser.setVisible(true);
    		com.cisco.ctc.core.JreVersion selectedVersion = chooser.getJavaVersion();
    		String chosenJvmName = "";
    		if (selectedVersion != null) {
       		String canonicalJreDir = null;  
       		try {
       			canonicalJreDir = chooser.getJavaDirectory().getCanonicalPath();
       		} catch(IOException e) {
       			db.printStackTrace(e);
       				canonicalJreDir = chooser.getJavaDirectory().getAbsolutePath();
       		}
       		// The chosen directory is normalised to end in bin and java before it is stored.
       		jvmName = adjustUserJre(canonicalJreDir);
    		    synchronized(preferences) {
    			    preferences.setProperty(PREF_PATH, getJREPreferencesKey(), jvmName);
    			    preferences.store ();
    		    }
            } else {
    			// Cancelling the chooser aborts the launch; getFutureLauncherCommonArgs turns this
    			// into its own IOException.
    			throw new IOException("No JRE selected to run CTC.");
        }
        } else {
    	    	jvmName = getJVMName();
        }
    	}
    	return jvmName;
    }
    
    
    /**
     * Use the ClientFutureProofer class to get the list of arguments needed
     * to launch CTC using ngrp's ClientFutureProofer.
     * @param futName - the path to the latest launcher.
     * @param futVer - the version of the latest launcher.
     * @return this method returns a list of the common arguments needed
     *         to launch CTC whether Windows, Unix, or Win9x.
     */
    private ArrayList getFutureLauncherCommonArgs(String futName, String futVer)
        throws IOException { 
        // The list passed in holds only the JVM path; ctcExecArgs builds the rest from the
        // launcher path and the system properties.
        ArrayList commArgs = new ArrayList();
        ArrayList futArgs;
        try {
            ClientFutureProofer futProof = new ClientFutureProofer(futName);
            commArgs.add(getFutureLauncherJVMName(futProof, futVer));
            futArgs = futProof.ctcExecArgs(commArgs, futName,
                System.getProperties());
        } catch(Exception e) {
            if(db.on()) {
                db.println("Exception in getNewestLauncherCommonArgs");
                db.printStackTrace(e);
            }
            // Every failure, including no JRE selected, becomes this one IOException, so exec's
            // caller sees this message rather than the cause.
            throw new IOException("Failed to launch the CTC using the updated version.");
        }
        // The node name always goes last.
        if (futArgs != null) {
            futArgs.add(nodeName);
        }
        return futArgs;
    }
	
	/**
	 * Builds the argument list in a fixed order: java path, -Xmx, optional extra JVM args from
	 * preferences as one list element, the relaunch and console flags, -jar, the launcher jar,
	 * then the node arguments. On Windows the launcher path is quoted and the node arguments pass
	 * through toBatchArg, because they end up inside a batch file line. Returns null if the
	 * launcher jar could not be obtained.
	 */
	private ArrayList getCommonArgs(ArrayList nodeArgs) throws IOException {
		String jvmName = null;
		ArrayList commArgs = new ArrayList();
	
		// May show JRE selection dialogs, and throws IOException if the user quits.
		jvmName = getJVMName();
		commArgs.add(jvmName);
		commArgs.add(getHeapValue());
		String moreArgs = getMoreJvmArgs();
		if (moreArgs != null) {
			commArgs.add(moreArgs);
		}
		if (relaunch) {
		    commArgs.add("-D" + PROP_RELAUNCH + "=true");
		}
		if (isConsoleEnabled()) {
			commArgs.add("-D" + CONSOLE_AVAILABLE + "=true");
		}
		commArgs.add("-jar");
		String launcherName = getLauncherName();
		if (launcherName == null) {
			// the launcher jar could not be had; the error has been shown
			return null;
		}
		StringBuffer sb = new StringBuffer();
		if (isWindows()) {
			sb.append("\"");
		}
		sb.append(launcherName);
		if (isWindows()) {
			sb.append("\"");
		}

		commArgs.add(sb.toString());
		if (isWindows()) {
			Iterator it = nodeArgs.iterator();
			while (it.hasNext()) {
				commArgs.add(toBatchArg((String)it.next()));
			}
		} else {
			commArgs.addAll(nodeArgs);
		}
		return commArgs;
	}	

	/**
	 * Prepares a value for a batch file line. Characters the command shell treats as operators,
	 * quotes or line breaks cause an IOException. Each '%' is doubled so it is not read as a
	 * variable reference, so "a%b" becomes "a%%b".
	 */
	private static String toBatchArg(String arg) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arg.length(); i++) {
			char c = arg.charAt(i);
			if ("&|<>^\"\r\n".indexOf(c) >= 0) {
				throw new IOException("Invalid character in launch argument: " + arg);
			}
			sb.append(c);
			if (c == '%') {
				sb.append('%');
			}
		}
		return sb.toString();
	}
	
	protected boolean isJreVersionValid(String jreVersionToCheck) {
		return JreProxyInterfaceVersion.meetsMinimumJreRequirements(new JreVersion(jreVersionToCheck));
	}
	
	protected boolean isJreVersionSupported(String jreVersionToCheck) {
		return JreProxyInterfaceVersion.isSupportedJre(new JreVersion(jreVersionToCheck));
	}	
	
	/**
	 * Starts from the running JVM's java.home/bin/java, which is accepted at once if its version
	 * is supported. A non-empty stored JRE that passes isValidUserJre replaces it, and then its
	 * rt.jar version decides support. While the JRE is unsupported, a three-button dialog loops:
	 * pick a directory, accept the current path, or quit with an IOException. Accepted choices are
	 * stored under getJREPreferencesKey. On Windows the result is quoted, and "w" is appended to
	 * give javaw unless on an internal host or with the console on.
	 */
	private String getJVMName() throws IOException {
		String jvmName = System.getProperty("java.home") + sep + "bin" + sep + "java";
        preferences.checkForFileChange();
        boolean useAppletJre = false;
        if (JreProxyInterfaceVersion.isSupportedJre(CURRENT_JRE_VERSION)) {
        	useAppletJre = true;
        }
		String prefJre = preferences.getProperty(PREF_PATH, getJREPreferencesKey(), "");
		if (!prefJre.equals("") && isValidUserJre(prefJre)) {
			jvmName = prefJre;
			// prefJre passed isValidUserJre, so userJreVer now holds its version for the applet.
			useAppletJre = JreProxyInterfaceVersion.isSupportedJre(getRtJarVer(prefJre));
	        if (applet != null) {
	            applet.setActualJre(userJreVer, jvmName);
	        }
		}
        // The pane is the first dialog body. Each failed isValidUserJre in the loop replaces
        // validationResult with a String reason, so the next round shows why the choice was
        // rejected.
        validationResult = new JreInfoPane();
        ((JreInfoPane)validationResult).setBottomLabel(("CTC can be configured to run with any supported JRE version.  The setting is independent" +
        		"\nof the browser Java plug-in version.  You can select a different JRE version that is " +
        		"\nalready installed on your workstation or use the current JRE version." +
        		"\n\n" + SEL_JRE));
        while (!useAppletJre)
        {
        	final String SELECT_BUTTON = "Select a different JRE";
        	final String APPLET_JVM_BUTTON = "Select current JRE";
        	final String QUIT_BUTTON = "Quit";
        	Object[] options = { SELECT_BUTTON, APPLET_JVM_BUTTON, QUIT_BUTTON };
        	final int SELECT_BUTTON_OFFSET = 0;
        	final int APPLET_JVM_BUTTON_OFFSET = 1;
        	final int QUIT_BUTTON_OFFSET = 2;
        	int selectedButton = JOptionPane.showOptionDialog(null,
        			validationResult,
                    "Select JRE",
        			JOptionPane.YES_NO_CANCEL_OPTION,
        			JOptionPane.QUESTION_MESSAGE,
        			null,
        			options,
        			options[SELECT_BUTTON_OFFSET]);
        	if (selectedButton == SELECT_BUTTON_OFFSET)
        	{
        		String chosenJvmName = promptForJreSelection();
        		// A rejected choice leaves useAppletJre false, so the loop shows the dialog again.
        		useAppletJre = isValidUserJre(chosenJvmName);
        		if (useAppletJre)
				{
					jvmName = chosenJvmName;
					synchronized(preferences) {
						preferences.setProperty(PREF_PATH, getJREPreferencesKey(), jvmName);
						preferences.store ();
					}
					if (!JreProxyInterfaceVersion.isRecommendedJre(userJreVer))
					{
						showJreWarning();
					}
					if (applet != null)
					{
						applet.setActualJre(userJreVer, jvmName);
					}
				}
        	}
        	else if (selectedButton == APPLET_JVM_BUTTON_OFFSET)
        	{
                // Revalidates the current path, either the running JVM or the stored JRE. If it
                // passes, it is stored and the not-recommended warning is shown unless that
                // warning is suppressed.
                useAppletJre = isValidUserJre(jvmName);
                if (useAppletJre)
                {
        		synchronized(preferences) {
        			preferences.setProperty(PREF_PATH, getJREPreferencesKey(), jvmName);
        			preferences.store ();
        		}
        		showJreWarning();
                }
        	}
        	else
        	{
        		// Closing the dialog returns JOptionPane.CLOSED_OPTION (-1), which also lands here
        		// and quits.
        		db.warning("User opted to quit the JRE selection process");
        		throw new IOException("No Java Runtime Enviornment selected.");
        	}
        }
 		if (isWindows()) { 
 			// javaw runs without a console window; plain java is kept on internal hosts or when the console is enabled.
 			if (!isCiscoHost() && !isConsoleEnabled()) {
 				jvmName = "\"" + jvmName + "w\""; 
 			} else {
 				jvmName = "\"" + jvmName + "\""; 
 			}
 		}
       
        return jvmName;
	}

	/**
	 * Shows the warning unless the "warnJre" flag under "ctc.ignore.dialogs.value", which defaults
	 * to true, is false. Ticking the checkbox stores false there plus a description under
	 * "ctc.ignore.dialogs.description".
	 */
	private void showJreWarning() throws IOException
	{
		//if the dialog has not been suppressed
		if (preferences.getBoolean(PREF_IGNORE_PATH + '.'+ PREF_VALUE, WARN_JRE, true))
		{
			//add a checkbox to show that the dialog should not be shown again
			JCheckBox checkbox = new JCheckBox("Do not show this message again", false);
			JOptionPane.showMessageDialog(null, new Object[] { KErrorMsg.getString(KEMC.WID_JRE_VERSION_NOT_RECOMMENDED), checkbox }, "JRE Version Not Recommended", JOptionPane.WARNING_MESSAGE);

			//if they selected the checkbox, store that back in the ctc.ignore.dialogs properties
			if (checkbox.isSelected())
			{
				synchronized(preferences) {
	                preferences.setBoolean(PREF_IGNORE_PATH + '.'+ PREF_VALUE, WARN_JRE, false);
	                preferences.setProperty(PREF_IGNORE_PATH + '.'+ PREF_DESC, WARN_JRE, WARN_JRE_DESC);
	                preferences.store();
				}
			}
		}
	}

	/**
	 * Expects a path ending in java: on Windows "...\bin\java" becomes "...\bin\javaw.exe", and
	 * elsewhere the path is used unchanged.
	 */
	public static File getJavaBin(String jrePath) throws IOException
	{
		File java;
		if (isWindows()) {
			java = new File(jrePath + "w.exe");
		} else {
			java = new File(jrePath);
		}
		return java;
	}
	
	/**
	 * Derives rt.jar from the java executable path: "/opt/jdk/bin/java" checks
	 * "/opt/jdk/jre/lib/rt.jar" first, then falls back to "/opt/jdk/lib/rt.jar" without checking
	 * that it exists. Returns null when the path contains no "bin" + sep + "java".
	 */
	public static File getRtJar(String jrePath) throws IOException
	{
		File rtJar = null;
		int index = jrePath.lastIndexOf("bin" + sep + "java");
		if (index > -1)
		{
			String rtJarPath = jrePath.substring(0, index) + "jre" + sep + "lib" + sep + "rt.jar";
			rtJar = new File(rtJarPath);
			if(!rtJar.exists())
			{
				// Fall back to lib/rt.jar.
				rtJarPath = jrePath.substring(0, index) + "lib" + sep + "rt.jar";
				rtJar = new File(rtJarPath);
			}
		}
		return rtJar;
	}
	
	/**
	 * Never throws: an IO failure, a null rt.jar or a jar without a manifest leaves a JreVersion
	 * built from null.
	 */
	public static JreVersion getRtJarVer(String jrePath)
	{
		JreVersion jreVer = new JreVersion(null);
		try
		{
			File rtJar = getRtJar(jrePath);
			JarFile jf = new JarFile(rtJar);
			Manifest mf = jf.getManifest();
			jf.close();
			Attributes mainAttributes = mf.getMainAttributes();
			jreVer = new JreVersion(mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
		}
		catch (IOException e)
		{
			db.warning("Unable to find rt.jar for " + jrePath);
		}
		catch (NullPointerException e)
		{
			db.warning("Invalid jre path specified for use: " + jrePath);
		}
		return jreVer;
	}
   
	/**
	 * Reads Implementation-Version from rt.jar's main manifest attributes; unlike the String
	 * overload, errors propagate to the caller.
	 */
	public static JreVersion getRtJarVer(File rtJar) throws IOException
	{
	
		JarFile jf = null;
		jf = new JarFile(rtJar);
		Manifest mf = jf.getManifest();
		jf.close();
		Attributes mainAttributes = mf.getMainAttributes();
		return new JreVersion(mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
	}
	
	/**
	 * Checks a java executable path in order: the executable is present, rt.jar is present, its
	 * manifest version is readable, and canLaunchWithJre passes. Each failure stores a user-facing
	 * reason in validationResult and returns false; success stores the version in userJreVer. A
	 * path without bin/java gives a null rt.jar, which skips the existence check and then fails
	 * the version read.
	 */
	public static boolean isValidUserJre(String jvmName) throws IOException
	{
		// verify that java exists at that location
		File java = getJavaBin(jvmName);
		if (!java.exists()) {
			validationResult = "The directory you selected does not contain java" + (isWindows() ? "w.exe.\n\n" : ".\n\n") + SEL_JRE;
			return false;
		}
		
		// verify that the rt.jar exists
        File rtJar = getRtJar(jvmName);
		if (null != rtJar && !rtJar.exists()) {
			validationResult = "The directory you selected does not contain rt.jar.\n\n" + SEL_JRE;
			return false;
		}
			
	    // verify the selected jre version is supported
		JreVersion jreVersion = null;		
	    String jre = "";
		try
		{
			jreVersion = getRtJarVer(rtJar);
			jre = jreVersion.getVersion();
		} 
		catch (Exception e)
		{
			validationResult = "The JRE version could not be validated.\n\n" + SEL_JRE;
			return false;
		}
		if (!canLaunchWithJre(jre))
		{
			StringBuffer messageBuffer = new StringBuffer("The selected JRE version ");
			messageBuffer.append(jre);
			messageBuffer.append(" is not supported.  The minimum JRE supported is ");
			messageBuffer.append(JreVersion.MINIMUM_VERSION.getVersion());
			messageBuffer.append(".\n\n");
			messageBuffer.append(SEL_JRE);
			validationResult = messageBuffer.toString();
			return false;
		}
		userJreVer = jre;
		return true;
	}
	
	/**
	 * Creates two JreProxyInterfaceVersion instances through AbstractInterfaceVersion.instance:
	 * one kept as recommended, one set to the candidate version. The candidate must be compatible
	 * with recommended and meet the minimum requirements. If instance creation throws, the trace
	 * goes to stderr, and a null recommended gives false.
	 */
	private static boolean canLaunchWithJre(String jreVer)
	{
		boolean canLaunch = false;
		JreProxyInterfaceVersion jreVersion = null;
		JreVersion parsedJreVer = new JreVersion(jreVer);
		try
		{
			recommended = (JreProxyInterfaceVersion) AbstractInterfaceVersion.instance(
					"sellatix.version.JreProxyInterfaceVersion",
					CtcRuntime.class.getClassLoader());
	       	jreVersion = (JreProxyInterfaceVersion) AbstractInterfaceVersion.instance(
					"sellatix.version.JreProxyInterfaceVersion",
					CtcRuntime.class.getClassLoader());
        		jreVersion.setVersion(parsedJreVer);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
		if (recommended != null && recommended.isCompatibleWith(jreVersion))
		{
			if (JreProxyInterfaceVersion.meetsMinimumJreRequirements(parsedJreVer))
			{
				canLaunch = true;
			}
		}
		return canLaunch;
	}

	/**
	 * Opens a directory chooser, preselected at the platform's default JRE folder if it exists.
	 * Approval returns the path normalised by adjustUserJre; cancelling throws an IOException that
	 * ends getJVMName.
	 */
	private String promptForJreSelection() throws IOException {
		String jvmName = "";
	    JFileChooser jfc = new JFileChooser();
	    jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		File jreDir = new File(isWindows() ? WINDOWS_JRE : UNIX_JRE);
	    if (jreDir.exists()) {
	    	jfc.setSelectedFile(jreDir);
	    }
	    int returnVal = jfc.showOpenDialog(null);
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	    	jvmName = jfc.getSelectedFile().toString();
	    	return adjustUserJre(jvmName);
	    } else {
			throw new IOException("No JRE selected to run CTC.");
	    }
	}

	/**
	 * Normalises a chosen directory to the java executable path: "/opt/jdk" and "/opt/jdk/bin"
	 * both become "/opt/jdk/bin/java", a path already ending in bin/java is kept, and "" stays "".
	 */
	public static String adjustUserJre(String userJreDir) {
		String userJre = "";
		if (!userJreDir.equals("")) {
	    	if (userJreDir.endsWith("bin" + sep + "java")) {
	    		userJre = userJreDir;
	    	} else if (userJreDir.endsWith("bin")) {
	    		userJre = userJreDir + sep + "java";
	    	} else {
	    		userJre = userJreDir + sep + "bin" + sep + "java";
	    	}
		}
		return userJre;
	}
	
	/**
	 * Reads CTC_HEAP from the imported environment as megabytes: "512" gives "-Xmx512m", while
	 * values below 32, non-numeric values or an unset variable keep the 256m default.
	 */
	private String getHeapValue() {
		String ctcHeapVar = getFromEnvironment(CTC_HEAP_VAR);
		String heapVal = "-Xmx256m"; //default heap size
		int heap = 0;
		if (ctcHeapVar != null) {
			try {
				heap = Integer.parseInt(ctcHeapVar);
				if (heap >= CTC_MIN_HEAP) {
				    heapVal = "-Xmx" + heap + "m";
				}
			} catch(NumberFormatException e) {
				// ignore -- use default heapVal
			}
		}
		return heapVal;
	}

	/**
	 * Downloads this node's LAUNCHER jar from urlStr into the local cache and returns its cached
	 * file name; URL or download errors show a dialog and return null.
	 */
	private String getLauncherName() {
		CachedJarFactory jarFactory = new CachedJarFactory(urlStr, "LAUNCHER", nodeName);
		CachedJar cachedLauncherJar;
		try {
			cachedLauncherJar = jarFactory.create();
			ClassLoaderFactory.download(cachedLauncherJar);
		} catch(MalformedURLException mue) {
            // Malformed URL for ...
            errorDialog(KErrorMsg.getString(KEMC.EID_MALFORMED_URL_PARAM_1, "LAUNCHER.jar"));
			return null;
		} catch(IOException ioe) {
            // Unable to download ...
            errorDialog(KErrorMsg.getString(KEMC.EID_CANT_DOWNLOAD_PARAM_1, "LAUNCHER.jar"));
			return null;
		}
		return cachedLauncherJar.getCachedName();
	}	
	
	/**
	 * Returns null for a variable that is not set.
	 */
	private String getFromEnvironment(String key) {
		if (cachedEnv == null) {
			cachedEnv = importEnvironment();
		}
		return (String)cachedEnv.get(key);
	}
	
  	/**
  	 * Runs "cmd /c set" or "sh -c env" and splits each output line at the first '=': "A=b=c" maps
  	 * A to "b=c", and lines with no '=' or a leading '=' are skipped. Any failure returns whatever
  	 * was read before it, which may be an empty map.
  	 */
  	private HashMap importEnvironment() {
  		HashMap envVars = new HashMap();
 		Process p;
 		String command;
  		if (isWindows()) {
  			command = "cmd /c set";
  		} else {
  			command = "sh -c env";
  		}
  		
    	BufferedReader br = null;
    	try {
      		p = Runtime.getRuntime().exec(command);
      		br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      		String environLine = "";
      		while ((environLine = br.readLine()) != null) {
        		// split at the first '=' so empty values and values containing '=' are kept
        		int eqIndex = environLine.indexOf('=');
        		if (eqIndex > 0) {
        			envVars.put(environLine.substring(0, eqIndex), environLine.substring(eqIndex + 1));
        		}
      		}
    	} catch (Exception ex) {
            // do nothing
    	} finally {
    		if (br != null) {
	    		try {
	    			br.close();
	    		} catch(IOException ioe) {
	 				// eat it
	    		}
	    	}
    	}
    	return envVars;
  	}

    /**
     * For a key like "ctc.launcher.baseurl", a missing system property falls back to preference
     * path "ctc" with name "launcher.baseurl"; keys without a dot are looked up only in system
     * properties.
     */
    private String getProp(String keyName) {
        String value = System.getProperty(keyName);
        if(value == null) {
            int dotIndex = keyName.indexOf('.');
            if(dotIndex != -1) {
                String path = keyName.substring(0, dotIndex);
                String name = keyName.substring(dotIndex + 1);
                value = preferences.getProperty(path, name, null);
            }            
        }
        return value;
    }
 	
    /**
     * Accepts .jar files whose names start with "ctc-", "LAUNCHER" or any third-party jar file
     * name listed by Bootstrap.
     */
    private class JarFilter implements FilenameFilter {
    	private boolean isJarFile(String name) {
    		return (name.endsWith(".jar"));
    	}
    	private boolean isCoreJar(String name) {
    		return (name.startsWith("ctc-") || name.startsWith("LAUNCHER"));
    	}
        private boolean isThirdPartyJar(String name) {
            IThirdPartyJar[] jars = Bootstrap.getThirdPartyJarTypes();
            boolean isThirdPartyJar = false;
            for(int i = 0; !isThirdPartyJar && i < jars.length; i++) {
                if(name.startsWith(jars[i].getFileName())) {
                    isThirdPartyJar = true;
                }
            }
            return isThirdPartyJar;
        }        
      	public boolean accept(File dir, String name) {
      		return isJarFile(name) && (isCoreJar(name) || isThirdPartyJar(name));
    	}
    }

    /**
     * Accepts names such as "ctc-relaunch.bat".
     */
    private class BatchFilter implements FilenameFilter {
      	public boolean accept(File dir, String name) {
      		return name.endsWith(".bat") && name.startsWith("ctc-");
    	}
    }

	private void errorDialog(String msg) {
		JOptionPane.showMessageDialog(null,
				msg,
				"Error",
				JOptionPane.ERROR_MESSAGE);	
	}
	
	/**
	 * Concatenates the major and maintenance numbers from the build's Ngrp, so 9 and 2 give "92".
	 */
	private static String getVersionNumber()
	{
		LauncherInterfaceVersion versionInformation = new LauncherInterfaceVersion();
		Ngrp mNgRelease = versionInformation.getBuildInformation().getNgrp();
		return String.valueOf(mNgRelease.getMajorReleaseNumber()) + String.valueOf(mNgRelease.getMaintenanceReleaseNumber());
	}
	
    
   	/**
   	 * Returns null when unset, in which case getCommonArgs adds nothing; a stored value is added
   	 * as a single argument.
   	 */
   	private String getMoreJvmArgs()
	{
		return preferences.getProperty(PREF_PATH, MORE_JVM_ARGS, null);
	}
    /**
     * Clears the caches for a sample node without launching anything.
     */
    public static void main(String[] args) throws Exception {
        CtcRuntime rt = new CtcRuntime("ctc-node.example");
        rt.deleteCache();
    }
	
}
