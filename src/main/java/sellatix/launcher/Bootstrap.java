package sellatix.launcher;

import sellatix.util.CtcRuntime;
import sellatix.util.CtcSecurityManager;
import sellatix.util.DebugConsole;
import sellatix.util.DebugManager;
import sellatix.util.DebugTelnetd;
import sellatix.util.DebugWindow;
import sellatix.util.EventBus;
import sellatix.util.FileDeleteListener;
import sellatix.util.FileDeleteMonitor;
import sellatix.util.IThirdPartyJar;
import sellatix.util.JViews;
import sellatix.util.JarFileDeleteEvent;
import sellatix.util.JavaHelp;
import sellatix.util.KDebug;
import sellatix.util.KEMC;
import sellatix.util.KErrorMsg;
import sellatix.util.Preferences;
import sellatix.util.RotatingLogOutputStream;
import sellatix.util.proxy.CtcProxyFactory;

import com.cisco.sot.Tl1Tunnel;
import com.cisco.sot.Tl1TunnelDialog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Permission;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

/*
 * Bootstrap for a CMS ("Sellatix Managed System").
 * 
 * Bootstrap sets up logging, the classpath and the IF / NET class loaders,
 * then invokes the main method of the loaded application.
 */
public class Bootstrap implements FileDeleteListener
{
	public static final String PROP_RELAUNCH = "ctc.relaunch"; // TRUE if relaunched

	// System property; if set assume that there is some console available.
	public static final String CONSOLE_AVAILABLE = "ctc.console.available";

	private static final String CTC = "ctc";
	private static final String USE_CURRENT_CLASSPATH = "use.current.classpath";
	private static final String DEBUG_PORT = "telnet.port";
	private static final String TELNET_PSWD = "telnet.password";
	private static final String DEFAULT_TELNET_PSWD = "TELNET_PASSWORD";

	private static final String BOOT_DEBUG = "boot.debug";
	private static final String BOOT_CONSOLE_DEBUG = "boot.console.debug";

	private static final String LOG_DIR = "logFile.directory";
	private static final String LOG_PREFIX = "logFile.prefix";
	private static final String LOG_NUM_LOGS = "logFile.numLogs";
	private static final int DEFAULT_NUM_LOGS = 5;

	private static final String RMI_SECURITY_MGR = "rmisecuritymgr";

	private static KDebug db = null;
	private static String STARTUP_FATAL_STRING = "Fatal error: cannot create NET class loader";
	private static Bootstrap instance;
	private static PrintStream output = null;
	private static WeakReference icl_ = null;
	private static Instrumentation instrumentation = null;

	/**
	 * Called before main by the JVM (Launcher-Agent-Class of the launcher jar's manifest); the
	 * Instrumentation is how jars are added to the system class path.
	 */
	public static void agentmain(String agentArgs, Instrumentation inst)
	{
		instrumentation = inst;
	}

	/**
	 * The main entry point called by the JVM.
	 * [parameters] "[[parameter1] [parameterN]]|[host] [[parameter1]
	 * [parameterN]]|[fullURL to main-jar]
	 */
	public static void main(String[] args)
	{
		try
		{
			// Initialize the debugging output
			DebugManager.instance();

			// Set up rotating log file support if not running in a console
			initLogging();

			// Create an instance of the Bootstrap class. (so it can be started).
			instance = new Bootstrap();

			// Go
			Bootstrap.begin(args);
		}
		catch (NoMainClassAttributeException e)
		{
			fatal("'Main-Class:' missing from JAR manifest", e);
		}
		catch (ClassNotFoundException e)
		{
			fatal("Load class failed to load a class", e);
		}
		catch (IllegalAccessException e)
		{
			System.err.println(e);
			fatal("cannot access the 'main(String[])' method", e);
		}
		catch (InstantiationException e)
		{
			System.err.println(e);
			fatal("failed to instantiate a class loader", e);
		}
		catch (NoSuchMethodException e)
		{
			System.err.println(e + ": " + e.getMessage());
			fatal("'setParent(CmsClassLoader)' not in ElementFactory OR " + "'main(String[])' not in class tagged as Main-Class", e);
		}
		catch (InvocationTargetException e)
		{
			e.getTargetException().printStackTrace();
			fatal("failed to invoke 'main(String[])'", e);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			fatal("invalid URL parts on command line", e);
		}
		catch (IOException e)
		{
			System.err.println(e);
			fatal("I/O error while caching JAR", e);
		}
		catch (Exception e)
		{
			System.err.println(e);
			e.printStackTrace();
			fatal("Error starting CTC", e);
		}
	}

	private static void initLogging() throws IOException
	{
		if (!Boolean.getBoolean(CONSOLE_AVAILABLE))
		{
			Preferences prefs = Preferences.instance();
			prefs.init();
			String dirName = prefs.getProperty(CTC, LOG_DIR, System.getProperty("user.home"));
			String prefix = prefs.getProperty(CTC, LOG_PREFIX, "ctc-log");
			int numLogs = prefs.getInt(CTC, LOG_NUM_LOGS, DEFAULT_NUM_LOGS);

			// Create the rotating log
			System.out.close();
			output = new PrintStream(new RotatingLogOutputStream(dirName, prefix, numLogs));
			System.setOut(output);
			System.setIn(null);
			System.setErr(output);
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
			{
				public void run()
				{
					if (output != null)
					{
						output.close();
					}
				}
			}));

			// Update the preferences so that changes to the defaults get saved
			prefs.setProperty(CTC, LOG_DIR, dirName);
			prefs.setProperty(CTC, LOG_PREFIX, prefix);
			prefs.setInt(CTC, LOG_NUM_LOGS, numLogs);
		}
	}

	/* CONSTRUCTOR IS PRIVATE TO PREVENT OUTSIDE INSTANTIATION */
	private Bootstrap()
	{
		Bootstrap.initDebug();
	}

	protected static void initDebug()
	{
		if (db == null)
		{
			db = new BootDebug();
		}
	}

	// ************************************************
	// MAJOR CODE INIT STARTS HERE...
	// ************************************************
	private static void initParameters(String[] progArgs, ParametersHolder ph) throws IOException
	{
		// First force early initialization of preferences database...
		Preferences prefs = Preferences.instance();
		prefs.init();

		String systemHost = null, systemBase = null;
		String[] parameters = null;

		if (progArgs.length > 1)
		{
			// Assume that there are multiple parameters specified and
			// that the first one is for URL and second is for host IP.
			systemBase = progArgs[0];
			systemHost = progArgs[1];
			parameters = new String[progArgs.length - 1];
			for (int i = 1; i < progArgs.length; i++)
			{
				parameters[i - 1] = progArgs[i];
			}
		}
		else if (progArgs.length == 1)
		{
			String usr_hostbase = progArgs[0];

			// only one parameter -- URL or host
			if (usr_hostbase.startsWith("http://") || usr_hostbase.startsWith("file://"))
			{
				systemBase = usr_hostbase;
				systemHost = null;
			}
			else
			{
				systemHost = usr_hostbase;
				systemBase = null;
			}

			parameters = progArgs;
		}
		else
		{
			systemHost = null;
			systemBase = null;
			parameters = progArgs;
		}

		ph.host = systemHost;
		ph.baseUrl = systemBase;
		ph.parameters = parameters;
		if (systemHost != null)
		{
			CtcProxyFactory.setPermGne(systemHost);
		}
	}

	public static boolean isUnifiedEle(String neVer)
	{
		// Checks version >= 04.70 and assumes pre-unified if not
		return neVer.compareTo("04.70") >= 0;
	}

	/**
	 * static method to access the interface class loader
	 * 
	 * @return the instantiated IF cms class loader
	 */
	public static ClassLoader getIFClassLoader()
	{
		return icl_ == null ? null : (ClassLoader)icl_.get();
	}

	/**
	 * @param progArgs command line arguments (see main())
	 */
	public static ClassLoader initClassLoaders(String[] progArgs) throws NoMainClassAttributeException, Exception, IOException
	{
		ParametersHolder ph = new ParametersHolder();
		initParameters(progArgs, ph);
		return initClassLoaders(ph);
	}

	private static final ClassLoader initClassLoaders(ParametersHolder ph) throws NoMainClassAttributeException, Exception,
		IOException
	{
		Preferences prefs = Preferences.instance();
		String systemHost = ph.host;
		String systemBase = ph.baseUrl == null ? "http://" + systemHost : ph.baseUrl;

		initDebug();
		ClassLoader bsl = myLoader();

		if (db.on())
			db.println("Loading IF.jar from " + systemBase);
		CachedJarFactory jf = new CachedJarFactory(systemBase, "IF", systemHost);
		ClassLoader ifcl = ClassLoaderFactory.getClassLoader(jf, bsl);
		icl_ = new WeakReference(ifcl);
		db.println("IF CL=" + ifcl);

		if (ifcl instanceof CmsClassLoader)
		{
			CmsClassLoader mcl = (CmsClassLoader)ifcl;
			db.println("IF CL jar=" + mcl.getCachedJar().myValues());
		}

		if (db.on())
			db.println("Loading NET.jar from " + systemBase);

		// load and cache the network set of classes, using the IF classloader
		// as a parent
		CachedJarFactory ncjf = new CachedJarFactory(systemBase, "NET", systemHost);
		ClassLoader ncl = ClassLoaderFactory.getClassLoader(ncjf, ifcl);
		db.println("NET CL=" + ncl);

		if (ncl instanceof CmsClassLoader)
		{
			CmsClassLoader mcl = (CmsClassLoader)ncl;
			db.println("NET CL jar=" + mcl.getCachedJar().myValues());
		}

		Class ef = ncl.loadClass("sellatix.cms.loader.ElementFactory");

		if (ph.baseUrl != null)
		{
			// Set the base url for the ElementFactory class
			Method sburl = ef.getMethod("setBaseUrl", new Class[] {String.class});
			sburl.setAccessible(true);
			sburl.invoke(null, new Object[]
			{ph.baseUrl});
		}

		// set the parent loader of ElementFactory to the IF loader.
		Method sparent = ef.getMethod("setParent", new Class[]
		{ifcl.getClass()});
		sparent.setAccessible(true);

		if (prefs.getBoolean(CTC, RMI_SECURITY_MGR, false))
			System.setSecurityManager(new CtcSecurityManager()
			{
				public void checkConnect(String host, int port)
				{}

				public void checkConnect(String host, int port, Object context)
				{}

				public void checkRead(FileDescriptor fd)
				{}

				public void checkRead(String file)
				{}

				public void checkRead(String file, Object context)
				{}

				public void checkPropertiesAccess()
				{}

				public void checkPropertyAccess(String key)
				{}

				public void checkPermission(Permission perm)
				{}

				public void checkPermission(Permission perm, Object context)
				{}
			});

		sparent.invoke(null, new Object[]
		{ifcl});

		return ncl;
	}

	private static void bootstrapDebug()
	{
		int portno = Preferences.instance().getInt(CTC, DEBUG_PORT, -1);
		if (portno > 0)
		{
			DebugTelnetd telnetd = new DebugTelnetd(DebugManager.instance().getRoot(), portno,
				Preferences.instance().getProperty(CTC, TELNET_PSWD, DEFAULT_TELNET_PSWD), false);
			telnetd.start();
		}

		boolean bootDbg = Preferences.instance().getBoolean(CTC, BOOT_DEBUG, false);
		boolean bootConsoleDbg = Preferences.instance().getBoolean(CTC, BOOT_CONSOLE_DEBUG, false);
		if (bootDbg || (bootConsoleDbg && Boolean.getBoolean(CONSOLE_AVAILABLE)))
		{
			if (bootConsoleDbg && Boolean.getBoolean(CONSOLE_AVAILABLE))
			{
				// If there is an underlying console then start the debugger console.
				DebugConsole.startInstance();
			}

			if (bootDbg) //debug window too
			{
				DebugWindow.instance().display();
			}

			db.println("Bootstrap paused, type \"Bootstrap resume\" to resume.");
			db.println("To avoid modal dialog blocking, it is recommended to");
			db.println("start telnetd \"telnetd <password> [<port>]\" before resuming");
			synchronized (db)
			{
				try
				{
					db.wait();
				}
				catch (Exception e)
				{
					db.finest("Exception in bootstrapDebug/db.wait() " + e);
				}
			}
			db.println("Bootstrap resumed");
		}
	}

	private static void begin(String[] progArgs) throws NoMainClassAttributeException, Exception
	{
		Preferences prefs = Preferences.instance();

		// Force early initialization of preferences database...
		prefs.init();

		// Set the proxy settings
		CtcHttpRetriever.useProxy(prefs.getBoolean("ctc.firewall", "enable", true));

		// Parse command line parameters
		ParametersHolder tmpParms = new ParametersHolder();
		initParameters(progArgs, tmpParms);

		//wait for early startup debug if enabled through prefs
		bootstrapDebug();

		if (!prefs.getBoolean(CTC, USE_CURRENT_CLASSPATH, false))
		{
			// Verify classpath has been correctly setup, relaunching if needed
			initClassPath(tmpParms);
		}

		instance.monitorClasspathJars();

		if (prefs.getBoolean(CTC, "sotl1", false))
		{
			// Puts up a dialog to select the TL1 tunnel to be used
			Tl1Tunnel pneTunnel = (new Tl1TunnelDialog()).getTl1Tunnel();
			if (pneTunnel != null)
			{
				// Determine the PNE ip address
				InetAddress pneIp = pneTunnel.getPneIp();
				db.println("TL1 Tunnel connected:" + pneTunnel + " pneIP=" + pneIp);
				tmpParms.host = pneIp.getHostAddress();
				db.println("Using host=" + tmpParms.host);

				if (tmpParms.parameters == null || tmpParms.parameters.length == 0)
				{
					tmpParms.parameters = new String[1];
				}
				tmpParms.parameters[0] = tmpParms.host;
			}
			else
			{
				System.exit(0);
			}
		}

		// Init the classloaders
		ClassLoader ncl = null;

		try
		{
			ncl = initClassLoaders(tmpParms);
		}
		catch (IOException ex)
		{
			db.println("failed in initClassLoaders()");
			db.println("ncl = " + ncl);
			db.printStackTrace(ex);
			try
			{
				JOptionPane.showMessageDialog(null, ex.getMessage(), "Initializing Class Loaders Failed", JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception e)
			{
				db.printStackTrace(e);
			}
		}

		/* Call the main method */
		if (ncl != null)
		{
			CmsClassLoader mcl = (CmsClassLoader)ncl;
			mcl.invokeMain(tmpParms.parameters);
		}
		else
		{
			fatal(STARTUP_FATAL_STRING, null);
		}
	}

	private static ClassLoader myLoader()
	{
		return Bootstrap.class.getClassLoader();
	}

	private static void fatal(String msg, Throwable ex)
	{
		initDebug(); // fatal may come before the Bootstrap instance sets db
		db.severe("***Panic: " + msg);
		if (ex != null)
		{
			db.printStackTrace(ex);
			ex.printStackTrace(System.err);
		}
		System.err.println(msg);
		System.err.flush();
		System.exit(1);
	}

	private void monitorClasspathJars() throws MalformedURLException
	{
		URL[] classpathUrls = getClassPathUrls();

		for (int urlCounter = 0; urlCounter < classpathUrls.length; urlCounter++)
		{
			// We can only watch for file deletes
			if (classpathUrls[urlCounter].getProtocol().equals("file"))
			{
				FileDeleteMonitor.instance().addListener(this, new File(classpathUrls[urlCounter].getFile()));
				db.fine("Listening for delete of " + classpathUrls[urlCounter].toString());
			}
			else
			{
				db.fine("Ignoring deletes for " + classpathUrls[urlCounter].toString());
			}
		}
	}

	private void unmonitorClassPathJar(File f)
	{
		FileDeleteMonitor.instance().removeListener(this, f);
		db.fine("Deleting listener for " + f.getPath());
	}

	public void fileDeleted(File f)
	{
		unmonitorClassPathJar(f);
		EventBus.instance().notifyEvent("JAR_DELETED", new JarFileDeleteEvent("LAUNCHER/ORB", null, null, f));
		db.fine("Notifying of missing Jar file -- " + f.getPath());
	}

	private static void initClassPath(ParametersHolder ph)
	{
		try
		{
			String systemBase = ph.baseUrl == null ? "http://" + ph.host : ph.baseUrl;
			if (isClassPathOK())
			{
				db.fine("Loading ORB from " + systemBase);

				CachedJar jf = new CachedJarFactory(systemBase, "ORB", ph.host).create();
				ClassLoaderFactory.download(jf);
				addUrlToClassPath(jf.toUrl());

				IThirdPartyJar[] jars = getThirdPartyJarTypes();
				for (int i = 0; i < jars.length; i++)
				{
					db.fine("Loading " + jars[i].getFileName() + " from " + systemBase);
					File tmpfile = getThirdPartyJar(ph.host, jars[i]);
					if (tmpfile != null)
					{
						addUrlToClassPath(tmpfile.toURL());
					}
				}
			}
			else if (Boolean.getBoolean(PROP_RELAUNCH))
			{
				/** fatal error! classpath still not correct after a relaunch ** */
				db.fine("FATAL: Cannot relaunch again.");

				try
				{
					JOptionPane.showMessageDialog(null, "Fatal error: " + "the classpath is incorrect" + " and CTC cannot relaunch" + " itself to correct the problem.", "Initializing Classpath Failed", JOptionPane.ERROR_MESSAGE);
				}
				catch (Exception e)
				{
					db.printStackTrace(e);
				}
				System.exit(0);
			}
			else
			{
				db.fine("Extra classpath elements, relaunch to clean it up.");

				/*
				 * Set a property in the Bootstrap JVM so that the ctc JVM knows
				 * that it has been restarted to correct a classpath problem
				 */
				System.setProperty(PROP_RELAUNCH, "true");

				Preferences.setDefault(Preferences.getDefaultLauncherPrefsFileName(), true);

				new CtcRuntime(ph.host).exec();

				// Sleep for 10 seconds before exiting the current JVM.
				try
				{
					Thread.sleep(10000);
				}
				catch (InterruptedException ex)
				{
				}
				// EXIT CURRENT JVM
				System.exit(0);
			}
		}
		catch (Exception ex)
		{
			db.severe("initClassPath");
			db.printStackTrace(ex);

			try
			{
				JOptionPane.showMessageDialog(null, "Fatal error: " + "the classpath is incorrect" + " and exception occurred while correcting the problem." + "\nThe exception message is: " + ex.getMessage(), "Initializing Classpath Failed", JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception e)
			{
				db.printStackTrace(e);
			}
		}
	}

	public static IThirdPartyJar[] getThirdPartyJarTypes()
	{
		return new IThirdPartyJar[]
		{new JavaHelp(), new JViews()};
	}

	private static File getThirdPartyJar(String nodeIp, IThirdPartyJar jar)
	{

		try
		{
			boolean useSwingUI = ClassLoaderFactory.showDownloadUi();
			return ClassLoaderFactory.forceDownloadThirdPartyJar(jar.getFileName(), jar.getVersion(), nodeIp, useSwingUI);
		}
		catch (MalformedURLException ex)
		{
			String msg = KErrorMsg.getString(KEMC.EID_MALFORMED_URL_PARAM_1, jar.getFileName());
			errorDialog(msg);
		}
		catch (IOException iox)
		{
			String msg = KErrorMsg.getString(KEMC.EID_CANT_DOWNLOAD_PARAM_1, jar.getFileName());
			errorDialog(msg);
		}
		return null;
	}

	private static void errorDialog(String msg)
	{
		JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	private static boolean isClassPathOK()
	{
		try
		{
			// The classpath is OK when it holds only the launcher jar
			URL[] urls = getClassPathUrls();

			db.fine("Classpath URLS --");
			for (int idx = 0; idx < urls.length; idx++)
			{
				db.fine("    " + urls[idx].toString());
			}

			if (urls.length == 1 && "file".equals(urls[0].getProtocol()) && urls[0].getFile().toLowerCase(Locale.ENGLISH).indexOf("launcher") != -1)
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			db.severe("isClassPathOK");
			db.printStackTrace(ex);
		}
		// Allow override through a system property.
		return Boolean.getBoolean("ctc.isClassPathOk");
	}

	// The system class path: java.class.path, which addUrlToClassPath extends
	private static URL[] getClassPathUrls() throws MalformedURLException
	{
		StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		URL[] urls = new URL[st.countTokens()];
		for (int i = 0; i < urls.length; i++)
		{
			urls[i] = new File(st.nextToken()).toURL();
		}
		return urls;
	}

	private static void addUrlToClassPath(URL url) throws IOException
	{
		instrumentation.appendToSystemClassLoaderSearch(new JarFile(url.getFile()));
		System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + url.getFile());
	}

	public static class BootDebug extends KDebug
	{
		public BootDebug()
		{
			super("Bootstrap", true);
		}

		public final synchronized void resume()
		{
			/* the lock is reused as a semaphore */
			notifyAll();

		}

		public final void debugAtBoot(boolean on)
		{
			if (on)
			{
				display("Bootstrap will pause and display the debug " + "window at next start");
			}
			else
			{
				display("Bootstrap debug at boot reset (normal setting)");
			}
			Preferences.instance().setBoolean(CTC, BOOT_DEBUG, on);
		}
	}

	protected static class ParametersHolder
	{
		public String host;
		public String baseUrl;
		public String[] parameters;
	}
}
