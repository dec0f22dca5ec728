/*
 * Starts a CTC runtime either from the command line or as an applet, in both cases through
 * CtcRuntime.exec. As an application, main turns each "-D" argument into a system property, uses
 * the last other argument as the node name, runs exec, waits ten seconds and exits. As an applet,
 * init sets up debug output, installs the security manager, and builds a CtcRuntime and a status
 * panel for the document base host. start then shows the panel and, unless the panel reports a
 * problem, runs launch on a new thread. launch checks the node's software version against the
 * build version, sets the look and feel and calls exec. The panel redraws its text only when
 * display is called, so the label is always set before display.
 */
package sellatix.launcher;

import sellatix.util.BuildInfo;
import sellatix.util.CtcRuntime;
import sellatix.util.CtcSecurityManager;
import sellatix.util.DebugManager;
import sellatix.util.DebugWindow;
import sellatix.util.EID;
import sellatix.util.KDebug;
import sellatix.util.KEMC;
import sellatix.util.KErrorMsg;
import sellatix.util.PolicyTool;
import sellatix.util.Preferences;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A relatively lightweight class for launching CTC.<br>
 * <br> 
 * The class may be deployed via HTTP as an applet or run as an application.
 * <br><br>
 * 		- When <b>run as an application</b>, the last argument that does not
 * 		  start with "-D" is taken as the node name.
 * <br><br> 
 *      -  When run as an applet, the node is taken from the host of the
 *         applet's <b>DocumentBase</b>.
 */
public class CtcLauncherApplet extends JApplet implements Runnable {

	/**
	 * Set by initializePreferences, which main and init both call first, so every later use finds
	 * it non-null.
	 */
	private static DebugManager dbm = null;

	private String nodeName;
	private CtcRuntime ctcRuntime;
	/**
	 * Set in launch from whether the Windows look and feel is supported on this platform.
	 */
	private boolean windows = false;

	/**
	 * Process returned by ctcRuntime.exec in launch; destroy kills it only on Win9x.
	 */
	private Process launcherProc = null;
	/**
	 * Opened by init when a debug file is configured; destroy detaches it from dbm and closes it.
	 */
	private PrintStream dbStream = null;

	/**
	 * While false, init installs CtcSecurityManager and errorDialog(String) writes to the status
	 * panel instead of showing a dialog.
	 */
	private boolean anApplication = false;

	private Container contentPane = null;
	private AppletPanel ctcAppPanel = null;

	/**
	 * Label shown once exec returns a process, and also set by setActualJre.
	 */
	private static final String CTC_STARTED = "Started CTC; reload/refresh to restart";

	// These are parms that can be specified in applet <param> tags
	private static final String CTC_DEBUG_PARM    = "ctc.launcher.debug";
	/**
	 * Path of the file that receives debug output; when it is unset or empty, output goes to
	 * System.out only in DEBUG mode.
	 */
	private static final String CTC_DEBUG_FILE    = "ctc.launcher.dbFile";
	/**
	 * Comma-separated debug keys; each one is run through dbm as "preset key" and then "key set".
	 */
	private static final String CTC_DEBUG_KEYS    = "ctc.launcher.dbKeys";

	/** Flag to determine if debug messages should be sent */
	private static boolean DEBUG = false;

	/** Stream for stack traces in debug mode */
	static private PrintStream out = System.out;

	/**
	 * Created only when the ctc.boot/debug preference is true; init blocks on its monitor until
	 * resume is called.
	 */
	private static BootDebug db = null;

	/**
	 * KDebug named "Bootstrap"; resume wakes every thread waiting on this instance's monitor,
	 * which is how the paused init continues.
	 */
	public static class BootDebug extends KDebug {
		public BootDebug() {
			super("Bootstrap", true);
		}
		synchronized public final void resume() {
			notifyAll();
		}
	}


	/**
	 * Splits at the first '=': "a.b=c=d" gives key "a.b" and value "c=d", and "verbose" gives key
	 * "verbose" and value "true". An argument starting with '=' yields an empty key, which
	 * System.setProperty rejects with IllegalArgumentException.
	 */
	private static void setProperty(String arg) {
		int i = arg.indexOf('=');
		String key;
		String value;

		if (i >= 0) {
			key = arg.substring(0, i);
			value = arg.substring(i + 1);
		} else {
			key = arg;
			value = "true";
		}

		System.setProperty(key, value);
	}


	/** 
	 *   The main entry point when run as an application.
	 */

	static public void main(String[] args) {
		String nodeName = null;

		// Preferences must be loaded before the CtcRuntime below is built.
		initializePreferences();

		// Each non "-D" argument overwrites nodeName, so the last one wins; with none, CtcRuntime
		// gets null. "-Dx=1" reaches setProperty as "x=1".
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-D")) {
				setProperty(args[i].substring(2));
			} else {
				nodeName = args[i];
			}
		}
		CtcRuntime ctcRuntime = new CtcRuntime(nodeName);

		try {
			ctcRuntime.exec();
			// Give the launched process time before exiting
			try {
				// Keeps the JVM alive for 10 s before System.exit; an interrupt only shortens the
				// wait.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
		} catch (IOException e) {
			// A failed exec is only printed, and the process still exits with status 0.
			e.printStackTrace(System.err);
		}
		System.exit(0);
	}

	/**
	 * Gets the DebugManager singleton and makes the launcher preferences file the default
	 * preferences source.
	 */
	private static void initializePreferences() {
		dbm = DebugManager.instance();
		Preferences.setDefault(Preferences.getDefaultLauncherPrefsFileName(), true);
	}

	/**
	 * Only records the node name; init passes the document base host.
	 */
	public void initialize(String nodeName)
		{
		if (DEBUG) {
			dbm.println("-> initialize( " + nodeName + " )");
		}
		setNodeName(nodeName);
	}

	static {
		// Turn off default URL caching via the jar manifest's connection
		URL url = null;

		// setDefaultUseCaches changes the default for URLConnections created afterwards, so the
		// manifest connection is used only as a handle and is never connected. If the loader is
		// not a URLClassLoader, the manifest is missing, or openConnection fails, the default
		// stays unchanged.
		ClassLoader loader = CtcLauncherApplet.class.getClassLoader();

		if (loader instanceof URLClassLoader) {
			url = ((java.net.URLClassLoader) loader).findResource("META-INF/MANIFEST.MF");
			if (url != null) {
				try {
					URLConnection urlc = url.openConnection();

					urlc.setDefaultUseCaches(false);
				} catch (IOException e) {
				}
			}
		}
	}

	public void init() {

		initializePreferences();
		// Only "true" in any letter case turns DEBUG on here; the boot preference below can also
		// turn it on.
		String on = getProp(CTC_DEBUG_PARM);
		if (on != null && on.compareToIgnoreCase("true") == 0) {
			DEBUG = true;
		}
		// Let user wait at the entry of init method
		if (Preferences.instance().getBoolean("ctc.boot", "debug", false) ) { 
			// The boot pause blocks the thread running init until BootDebug.resume notifies db.
			// Any exception from the wait, such as an interrupt, is logged and init carries on.
			db = new BootDebug();
			DebugWindow.instance().display();

			DEBUG = true;
			db.println("Applet paused, type \"Bootstrap resume\" to resume.");
			// wait needs db's monitor, the same one the synchronized resume locks before
			// notifyAll.
			synchronized (db) {
				try {
					db.wait();
				}
				catch (Exception e) {
					db.finest("Exception while waiting: " + e);
				}
			}
			db.println("Applet resumed");
		}

		if (DEBUG) {
			dbm.println("-> init( )");
		}

		// If no debug file specified, use std out

		// The debug props take the following precedence:
		//      1.) System Properties
		//      2.) Applet Parameters
		//      3.) Preferences file
		String fileName = getProp(CTC_DEBUG_FILE);

		// A null or empty name falls to the else branch, which adds System.out only when DEBUG is
		// on.
		if (fileName != null && !fileName.equals("")) {
			dbStream = null;

			try {
				// FileOutputStream truncates an existing file. If it cannot be opened, dbStream
				// stays null, so destroy skips the close.
				dbStream = new PrintStream(new FileOutputStream(fileName));
				dbm.addPrintStream(dbStream);
			} catch (java.io.FileNotFoundException ex) {
				if (DEBUG) {

					dbm.println("Unable to start CTC debugger, write to " 
						+ fileName + " failed.");
				}
			}
		} else if (DEBUG) {
			dbm.addPrintStream(System.out);
		}
		// Debug keys property handling
		String keys = getProp(CTC_DEBUG_KEYS);
		if (keys != null) {
			// For "net,ui" this runs "preset net", "net set", "preset ui", "ui set", then
			// "showPreset"; empty tokens such as in "net,,ui" are skipped.
			StringTokenizer t = new StringTokenizer(keys, ",");
			while (t.hasMoreTokens()) {
				String key = t.nextToken();
				dbm.exec("preset " + key);
				dbm.exec(key + " set");
			}
			dbm.exec("showPreset");
		}

		// Install the CTC security manager

		if (!anApplication) {
			// Installed for the whole JVM; the AppletPanel created below reads system properties
			// after this point and catches AccessControlException.
			System.setSecurityManager(new CtcSecurityManager());
		}

		String ctcHostName = getDocumentBase().getHost();

		if (DEBUG) {
			dbm.println("nodeName     = " + ctcHostName);
			dbm.println("Parameter    = " + getParameter("NodeName"));
			dbm.println("CodeBase     = " + getCodeBase());
			dbm.println("DocumentBase = " + getDocumentBase());
		}

		// The document base host serves as both the runtime's host and the node name passed to
		// initialize.
		ctcRuntime = new CtcRuntime(ctcHostName, this);
		contentPane = getContentPane();

		ctcAppPanel = new AppletPanel(ctcRuntime);
		contentPane.add(ctcAppPanel);
		contentPane.setBackground(Color.white);

		initialize(ctcHostName);
		ctcAppPanel.setCtcRuntime(ctcRuntime);
	}

	public void start() {
		if (DEBUG) {
			dbm.println("-> start( )");
		}
		// The first display shows the failure label and environment; if the panel's constructor
		// flagged a problem, no launch thread starts.
		ctcAppPanel.display();
		if (!ctcAppPanel.appletProblem()) {
			(new Thread(this)).start();
		}
	}

	public void run() {
		// PolicyTool.run is always called before launch on this thread.
		PolicyTool.run();
		launch();
	}

	/**
	 * Only logs; launch calls it after starting or refusing, so it does nothing more.
	 */
	public void stop() {
		if (DEBUG) {
			dbm.println("-> stop( )");
		}
	}

	public void destroy() {
		if (DEBUG) {
			dbm.println("-> destroy( )");
		}
		// Only on Win9x is the launched process killed; elsewhere it keeps running after the
		// applet is destroyed.
		if (CtcRuntime.isWin9x() && launcherProc != null) {
			if (DEBUG) {
				dbm.println("destroy( ): destroying CTC process");
			}
			launcherProc.destroy();
		}
		// Assumes init ran, since ctcRuntime is set only there.
		ctcRuntime.deleteBatchFiles();
		if (DEBUG) {
			dbm.println("Exiting void destroy( )");
		}
		if (dbStream != null) {
			// Removing the stream before closing it keeps dbm from writing to a closed stream.
			dbm.removePrintStream(dbStream);
			dbStream.close();
		}
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public void errorDialog(String errorMessage) {
		if (anApplication) {
			JOptionPane.showMessageDialog(this, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
		} else {
			if (DEBUG) {
				dbm.println("Error: " + errorMessage);
			}
			// The message becomes the panel label and is shown at once by redrawing.
			setLabelText(errorMessage);
			ctcAppPanel.display();
		}
	}

	private void errorDialog(EID eid) {
		// Shows the error for the id with a null parent; unlike the String overload, it leaves the
		// panel label unchanged.
		KErrorMsg.displayError( null, eid );
	}

	public void launch() {
		if (DEBUG) {
			dbm.println("-> launch( )");
		}
		// The label is preset to failure, so any path that does not reach CTC_STARTED shows
		// failure.
		setLabelText("CTC launch failed");
		ctcAppPanel.display();
		// Set before the version query below goes over HTTP.
		CtcHttpRetriever.useProxy(false);

		boolean compatibilityOK = isAppletVersionCompatibleNodeVersion(); 
		if( !compatibilityOK ) {
			if (DEBUG) {
				dbm.println("Applet version does not match node version. CTC launch failed.");
			}
			errorDialog(KEMC.EID_APPLET_VERSION_MISMATCH);
			// Marks the problem and returns without calling exec.
			setAppletProblem(true);
			stop();
			return; // Bypass the rest of the method - We're not going to launch the node
		}


		try {
			// Windows look and feel is supported only on Windows; other platforms use Metal.
			windows = (new WindowsLookAndFeel()).isSupportedLookAndFeel();

			if (windows) {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} else {
				UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
			}

			launcherProc = ctcRuntime.exec();

			// A null process leaves the failure label in place.
			if (launcherProc != null) {
				setLabelText(CTC_STARTED);
			}
			ctcAppPanel.display();
			stop();
		} catch (SecurityException securityEx) {
			if (DEBUG) {
				securityEx.printStackTrace(out);
			}
			errorDialog(KEMC.EID_UNABLE_TO_LAUNCH_CTC);
		} catch (NoRouteToHostException noRouteToHostEx) {
			if (DEBUG) {
				noRouteToHostEx.printStackTrace(out);
			}
			errorDialog(KEMC.EID_NO_ROUTE);
		} catch (UnknownHostException unknownHostEx) {
			if (DEBUG) {
				unknownHostEx.printStackTrace(out);
			}
			errorDialog(KEMC.EID_CANT_RESOLVE_HOSTNAME);
		} catch (Exception ex) {
			if (DEBUG) {
				ex.printStackTrace(out);
			}
			// A null message falls back to a parameterised message built from ex.toString().
			errorDialog(ex.getMessage() == null ? KErrorMsg.getString(KEMC.EID_ERROR_LAUNCHING_CTC_PARAM_1,ex.toString()) : ex.getMessage());
		}
		// Every attempt, including a successful exec, sets the problem flag, so a later start call
		// skips launching, matching the "reload/refresh to restart" label.
		setAppletProblem(true);
		if (DEBUG) {
			dbm.println("Exiting void launch( )");
		}
	}

	private void setLabelText(String text) {
		ctcAppPanel.setLabel(text);
	}

	private void setAppletProblem(boolean isProblem) {
		ctcAppPanel.setProblem(isProblem);
	}

	/**
	 * Replaces the panel's JRE fields with the values given and sets the label to started; the
	 * change appears only on the next display.
	 */
	public void setActualJre(String actualJavaVersion, String actualJavaHome) {
		ctcAppPanel.setActualJre(actualJavaVersion, actualJavaHome);
	}

	/**
	 * Lookup order: system property, then applet parameter, then preferences. For
	 * "ctc.launcher.debug" the preferences step reads key "launcher.debug" in section "ctc". A
	 * name without '.' skips preferences and may return null.
	 */
	private String getProp(String name)
		{
		String rc = null;
    
		// 1st priority - System Properties
		rc = System.getProperty(name);

		if (rc == null)
			{
			// A failing getParameter is caught and only logged, so the lookup falls through to
			// preferences.
			try	{
				// 2nd priority - Applet Parameter Property
				rc = getParameter(name);
				}
			catch (Exception e)
				{
				if (DEBUG) dbm.println("getProp: " + e.getMessage());
				}
			}

		if (rc == null)
			{
			// 3rd and final priority - Preferences
			int i = name.indexOf('.');
			if (i != -1)
				{
				// We're using the prefix to locate the section of the pref file,
				// then stripping the prefix from the final property name to point
				// to the specific property in the section.
				String prefix = name.substring(0, i);
				String suffix = name.substring(i + 1);

				rc = Preferences.instance().getProperty(prefix, suffix, null);
				}
			}

		return rc;
	}
	
	/**
	 * Returns false only when the node number is greater than the build number: node "04.10" gives
	 * 410 and build "04.00" gives 400, so 410 > 400 blocks the launch. Any exception, whether a
	 * retrieval failure or a malformed version, leaves true, and the launch goes ahead.
	 */
	private boolean isAppletVersionCompatibleNodeVersion() {
		boolean compatible = true;
		String nodeSwVersion = null; 
		String swVerFromJar = BuildInfo.version;
		int nodeSwVerNumber = -1;
		int appletSwVersionNumber = -1;

		try {
			nodeSwVersion = CtcHttpRetriever.getSwVersion(nodeName);

			// A null node version gives -1, which is never greater than the build number.
			nodeSwVerNumber = getVersionAsNumber(nodeSwVersion);
			appletSwVersionNumber = getVersionAsNumber( swVerFromJar );
			if ( nodeSwVerNumber > appletSwVersionNumber ) {
				// applet is older than node version -> stop launch
				dbm.println("nodeSwVersion = " + nodeSwVerNumber +
							", appletVersion = " + appletSwVersionNumber);
				compatible = false;
			}
		}
		catch (Exception e) { // Exception while retrieving the node version
			if (DEBUG) {
				dbm.println("An error occurred while retrieving the node version information.");
				dbm.println("Allowing CTC to launch.");
			}
		}
		
		return compatible;
	}


	/**
	 * Returns the int value of an Applet Version or Node Version, built from
	 * characters 0-1 (major) and 3-4 (minor) of the string, for example
	 * "04.10" would return int 410. If the String provided is null, -1
	 * is returned.
	 * 
	 * @param versionString
	 *            input String in MM.mm format
	 * @return int value at that number
	 */
	private int getVersionAsNumber(String versionString) {
		int version = -1;
		if (versionString != null) {
			// The character at index 2 is never read. Strings shorter than 5 characters throw
			// StringIndexOutOfBoundsException, and "4.10" fails in parseInt on "4."; the caller's
			// catch turns both into a permitted launch.
			String majorVersion = versionString.substring(0, 2);
			String minorVersion = versionString.substring(3, 5);
			String versionValue = majorVersion + minorVersion;

			version = Integer.valueOf(versionValue).intValue();
		}
		return version;
	}

	/**
	 * Holds the status label and environment strings; display rebuilds the text area from them.
	 * _javaVersion and _javaHome start as the browser JVM's values until setActualJre replaces
	 * them.
	 */
	protected class AppletPanel extends JPanel {

		private String _javaVersion;
		private String _javaHome;
		private String _javaVmName;
		private String _javaVmVersion;
		private String _javaVmVendor;
		private String _osName;
		private String _osVendor;
		private String _osVersion;

		private String _labelText;

		private CtcRuntime _runtime;
		private String _fileSep;
		private String _version;

		private JTextArea textArea;
		private JButton cacheButton;
		private boolean _appletProblem = false;

		private class Controller implements ActionListener {
			public void actionPerformed(ActionEvent a) {
				Object options[] = { "Yes", "No" };

				// "No" is the default choice; closing the dialog returns -1, so it deletes
				// nothing.
				int result = JOptionPane.showOptionDialog(null, KErrorMsg.getString(KEMC.WID_DELETE_CTC_CACHE) +
					"\n\nOK to continue?", "Delete CTC Cache", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, options[1]);

				// "Yes" is at index 0
				if (result == 0)
					{
					_runtime.deleteCache();
					}
			}
		}

		public AppletPanel(CtcRuntime iRuntime) {

			_runtime = iRuntime;

			_version = BuildInfo.version;

			_labelText = "CTC launch failed";
			setBackground(Color.white);

			cacheButton = new javax.swing.JButton("Delete CTC Cache");
			cacheButton.addActionListener(new Controller());
			cacheButton.setBackground(Color.white);
			add(cacheButton);

			// Sized 15 rows by 35 columns, wrapping at word boundaries.
			textArea = new javax.swing.JTextArea(15, 35);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setTabSize(4);
			add(textArea);
			// Setup system properties and continue if AccessControlException

			try {
				// If any read throws AccessControlException, the fields not yet read stay null and
				// display prints "null" for them.
				_fileSep = System.getProperty("file.separator");
				_javaVersion = System.getProperty("java.version");
				_javaHome = System.getProperty("java.home");
				_javaVmName = System.getProperty("java.vm.name");
				_javaVmVersion = System.getProperty("java.vm.version");
				_javaVmVendor = System.getProperty("java.vm.vendor");
				_osName = System.getProperty("os.name");
				_osVendor = System.getProperty("os.vendor");
				_osVersion = System.getProperty("os.version");
			} catch (AccessControlException ace) {
				ace.printStackTrace(System.err);
				// This flag makes start skip the launch thread.
				_appletProblem = true;
				if (_labelText == null)
					{
					_labelText = "CTC launch failed";
					}
				_labelText = _labelText.concat( "Access Control Exception. ");
			}
		}
		  
		public boolean appletProblem() { 
			return _appletProblem; 
		}

		public void setLabel(String text) {
			_labelText = text;
		}

		public void setProblem(boolean problem) {
			_appletProblem = problem;
		}

		public void setCtcRuntime(CtcRuntime ctcRuntime) {
			_runtime = ctcRuntime;
		}

		/**
		 * The new version appears in the header on the next display.
		 */
		public void setCTCVersion(String version) {
			_version = version;
		}

			
		public void display() {
			// Clears and rewrites all the text, so changes made through setLabel or setActualJre
			// appear only after this runs.
			textArea.setText("");
			textArea.append("\nCisco Transport Controller " +
				_version + " Status:\n");
			textArea.append(_labelText + "\n");
			textArea.append("\nCTC Java Environment:\n");
			textArea.append("\tJava VM Version: " + _javaVersion + "\n");
			textArea.append("\tJava VM Home: " + _javaHome + "\n");
			textArea.append("\nBrowser Java Environment:\n");
			textArea.append("\tJava VM Name: " + _javaVmName + "\n");
			textArea.append("\tJava VM Version: " + _javaVmVersion + "\n");
			textArea.append("\tJava VM Vendor: " + _javaVmVendor + "\n");
			textArea.append("\nSystem Environment:\n");
			textArea.append("\tOS Name: " + _osName + "\n");
			textArea.append("\tOS Vendor: " + _osVendor + "\n");
			textArea.append("\tOS Version: " + _osVersion + "\n");
		}

		public void setActualJre(String javaVersion, String javaHome) {
			_javaVersion = javaVersion;
			_javaHome = javaHome;
			// Also switches the label to the started message.
			setLabel(CTC_STARTED);
		}
	}
}
