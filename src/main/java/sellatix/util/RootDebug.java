package sellatix.util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Root object of the debug system
 *
 */
public class RootDebug extends KDebug {

	/**
	 * <code>list</code> formatting: number of columns
	 */
	private static final int NUM_COLS = 3;
	/**
	 * <code>list</code> formatting: line length
	 */
	private static final int LINE_LENGTH = 79;
	/**
	 * Number of exceptions to store in the circular buffer
	 */
	private static final int EXC_LIST_SIZE = 100;
	/**
	 * Number of vital messages to store
	 */
	private static final int VITAL_MESSAGE_CAPACITY = 100;
	/**
	 * Threshold for capturing vital messages
	 */
	private static final String VITAL_MESSAGE_THRESHOLD = "WARNING";
	/**
	 * <code>list</code> formatting: column delimiter
	 */
	private static final String DELIMITER = " ";
	/**
	 * <code>list</code> formatting: prefix
	 */
	private static final String PREFIX = " ";
	/**
	 * <code>true</code> =&gt; headers will show timestamp
	 */
	private boolean printTimeStamp = false;
	/**
	 * <code>true</code> =&gt; headers will show thread name
	 */
	private boolean printThread = false;
	/**
	 * <code>true</code> =&gt;  print a stack trace on the output device
	 */
	private boolean printStackTrace = true;
	/**
	 * Timestamp format
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	/**
	 * hash map of the presets
	 */
	private HashMap presetMap;
	/**
	 * Reference to the debug Manager
	 */
	private DebugManager dbm;
	/**
	 * List of exceptions. The most recent <code>excBufSize</code> exceptions are kept in this list
	 */
	private LinkedList excList = new LinkedList();
	/**
	 * The port number the telnet session listens
	 */
	private static final int DEBUG_TELNET_PORT = 9401;
	/**
	 * The preference path
	 */
	private static final String PREFS_PATH = "ctc.debug";

	/**
	 * Size of the Exception buffer
	 */
	private static final String PREFS_BUFSIZE = "excBufSize";
	/**
	 * Capacity of the my Vital Message List
	 */
	private static final String PREFS_VITAL_MESSAGE_CAPACITY = "vitalMsgCapacity";
	/**
	 * Threshold of capturing the my Vital Message List
	 */
	private static final String PREFS_VITAL_MESSAGE_THRESHOLD = "vitalMsgThreshold";

	/**
	 * Line width when displaying list
	 */
	private static final String PREFS_LIST_LINE_LEN = "list.maxLineLength";

	/**
	 * Number of columns when displaying list
	 */
	private static final String PREFS_LIST_COLS = "list.cols";
	/**
	 * Option to display duplicate keys
	 */
	private static final String PREFS_LIST_DUPS = "list.dups";
	/**
	 * The path to the saved keys.
	 */
	private static final String PREFS_SAVE_KEYS = "keys";
	/**
	 * Size of the buffer to store the most recent exceptions.
	 */
	private int excBufSize;
	/**
	 * Default logging level to be used
	 */
	private LogLevel myDefaultLoggingLevel = LogLevel.FINE;
	/**
	 * A vital message is any message that's logged at a level at or above this.
	 */
	private LogLevel myVitalMessageThreshold;
	/**
	 * List of vital messages, most recent first.
	 */
	private LinkedList myVitalMessageList = new LinkedList();
	/**
	 * size of the List
	 */
	protected int myVitalMessageCapacity;
	/**
	 * number of columns to display tables
	 */
	private int listCols;
	/** 
	 * line length to display tables. */
	private int listLineLen;
	/** 
	 * Operations use the preferences object to persist the debug tables. */
	private Preferences prefs;
	/** 
	 * If this flag is set, we do not output the message on dbm. */
	private boolean disableOutput = false;

	RootDebug(DebugManager dbm) {
		// call the super with empty label
		super("", false);
		presetMap = new HashMap();
		this.root = this;
		this.dbm = dbm;
		prefs = Preferences.instance();
		// Order matters here: excBufSize and the vital threshold are set before initPresetKeys,
		// because its failure path calls rootPrintStackTrace, which trims against excBufSize, and
		// preLogMessage reads myVitalMessageThreshold without a null check.
		excBufSize = prefs.getInt(PREFS_PATH, PREFS_BUFSIZE, EXC_LIST_SIZE);
		initVitalMessageThreshold();
		myVitalMessageCapacity = prefs.getInt(PREFS_PATH, PREFS_VITAL_MESSAGE_CAPACITY, VITAL_MESSAGE_CAPACITY);
		listCols = prefs.getInt(PREFS_PATH, PREFS_LIST_COLS, NUM_COLS);
		listLineLen = prefs.getInt(PREFS_PATH, PREFS_LIST_LINE_LEN, LINE_LENGTH);
		listDup = prefs.getBoolean(PREFS_PATH, PREFS_LIST_DUPS, true);
		// restore the presetMap
		initPresetKeys();
		// create the DebugSys object
		new DebugSys();
	}
	
	/**
	 * Reads the saved vital message threshold from the preferences and initializes
	 * the <code>myVitalMessageThreshold</code> property.  
	 */
	protected void initVitalMessageThreshold() {
    	// Grab the saved vital message Threshold level
    	String thresholdLevel = prefs.getProperty(PREFS_PATH, PREFS_VITAL_MESSAGE_THRESHOLD, VITAL_MESSAGE_THRESHOLD);
    	// An unparsable saved threshold falls back to WARNING instead of failing construction.
    	try {
    		myVitalMessageThreshold = LogLevel.parse(thresholdLevel);
    	} catch (IllegalArgumentException e) {
			myVitalMessageThreshold = LogLevel.WARNING;
    	}
    	
	}

	/**
	 * Initializes the preset keymap from the preferences file.
	 * 
	 */
	protected void initPresetKeys() {
		try {
			String[] defs = new String[] {};
			String[] keyArr = prefs.getPropertyArray(PREFS_PATH, PREFS_SAVE_KEYS, defs);
			for (int i = 0; i < keyArr.length; i++) {
				// Each saved entry is "name LEVEL", split at the first space as written by
				// saveKeysFor; for example "Foo FINER" gives key "Foo" and level "FINER". Entries
				// without a space are skipped.
				int delim = keyArr[i].indexOf(DELIMITER);
				if (delim >= 0) {
					String key = keyArr[i].substring(0, delim);
					String levelName = keyArr[i].substring(delim + 1);
					preset(key, levelName);
					// preset only affects objects registered later through newInstanceAdded, and
					// the Preferences debug object may already exist, so its level is set
					// directly; getChild returning null skips this.
					if (key.equalsIgnoreCase("Preferences")) {
						// need to set the level of the Preferences KDebug object now
						KDebug prefsDbg = getChild("Preferences");
						if (null != prefsDbg)
							prefsDbg.setLogLevel(levelName);
					}
				}
			}
		} catch (Exception e) {
			// the pref file may not be available
			warning("Unable to load saved keys from preferences file");
			rootPrintStackTrace(e);
		}
	}
	
	public synchronized void rootPrintStackTrace(final Throwable exc) {
		printTrace(exc);
		ExcHolder excHolder = new ExcHolder(exc);
		excList.addFirst(excHolder);
		// Most recent first; the oldest entries are dropped while the size exceeds excBufSize.
		while (excList.size() > excBufSize && !excList.isEmpty())
			excList.removeLast();
	}

	/**
	 * Prints the trace through the debug manager and to the log file, if any, without buffering it.
	 */
	private void printTrace(final Throwable exc) {
	    if (!disableOutput && printStackTrace)
	      DebugManager.printStackTrace(exc);
	    
		if (null != log) {
			try {
				exc.printStackTrace(log);
			} catch (Exception e) {
				finest("Exception in rootPrintStackTrace(), e=" + exc + " " + e);
			}
		}
	}
	
	/**
	 * Outputs the given text through the debug manager and to the log file, if any.
	 */
	public synchronized void display(String text) {
		// disableOutput only silences the debug manager; an open log file still receives the text.
		if (!disableOutput)
	    	dbm.println(text);
		if (null != log) {
			try {
				log.println(text);
			} catch (Exception e) {
				finest("Exception in display, text=" + text + " " + e);
			}
		}
	}

	/**
	 * StringBuffer used for building output
	 */
	private StringBuffer hdr = new StringBuffer();

	// Help texts for the commands implemented below

	public final static String Hpreset = "Preset debug key: Key name, Log Level";
	public final static String Hunpreset = "Remove preset debug key";
	public final static String HsaveKeys = "Persist current debug keyset";
	public final static String HclearKeys = "Remove saved preset keys";
	public final static String HstorePreferences = "Save preferences to file now";
	public final static String Htime = "Print timestamp in header";
	public final static String HtimePattern = "Set pattern, \"?\" shows current";
	public final static String Hthread = "Print thread name in header";
	public final static String HstackTrace = "Enable print of the stack trace";
	public final static String HdumpClMap = "Dump class loader maps of debug objects";
	public final static String HdumpDups = "Dump duplicate debug objects";
	public final static String HshowPreset = "Show preset keys";
	public final static String Hread = "Read and execute commands from a file";
	private PrintWriter log;
	public final static String HenableOutput = "Enable/Disable debug output to all front-ends";
	public final static String Hlogon = "Capture all debug activity to a file";
	public final static String Hlogoff = "Stop capture and close log file";
	public final static String HdumpDiag = "Full diagnostic dump";
	public final static String HdumpExceptions = "Full exceptions dump";
	public final static String HdumpVitalMessages = "Show all captured vital messages";
	public final static String HresetVitalMessages = "Purge the vital messages list";
	public final static String Htelnetd = "Start a debug telnet session";
	public final static String HshowExceptions = "Show exceptions in stdout";
	public final static String HsetBufferSize = "Set exceptions buffer size";
	public final static String hshowBufferSize = "Show exception buffer size";
	public final static String Hdash = "Prints a dashed separation line";
	private final static String dashText = "--------------------------------";
	public final static String HformatList = "Format list output (dups,maxLineLen, cols)";

	public final static String HshowDefaultLogLevel = "Display the logging level assigned when using the preset/set/unset commands";
	public final static String HsetDefaultLogLevel = "Set default logging level (OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST) and enable tracing";
	
	/** 
	 * Workhorse display method. It displays these preceedings:
	 * <li> timestamp (controlled by global variable printTimeStamp)
	 * <li> name of the caller, between brackets []
	 * <li> thread name (controlled by global variable printThread)
	 * then displays the given messages, followed by a new line.
	 * 
	 * @param orig Identifies the caller.
	 * @param text Message to be output.
	 */
	public synchronized void display(String orig, String text) {
		// hdr is one shared buffer, so reusing it relies on this method being synchronized; the
		// nested display(String) takes the same lock re-entrantly. With time and thread on, a
		// header reads "12:00:01[orig|main] text", with no space before the bracket.
		hdr.setLength(0);
		if (printTimeStamp)
			hdr.append(getTimeStamp());
		hdr.append("[");
		hdr.append(orig);
		if (printThread) {
			hdr.append("|");
			hdr.append(Thread.currentThread().getName());
		}
		hdr.append("] ");
		hdr.append(text);
		display(hdr.toString());
	}

	/**
	 * Prints the help of the debug manager commands, then the local methods.
	 */
	protected void printLocalMethods() {
		String[][] helpArr = dbm.getHelpMatrix();
		for (int i = 0; i < helpArr.length; i++) {
			printHelp(helpArr[i][0], helpArr[i][1]);
		}
		super.printLocalMethods();
	}

	/**
	 * @see sellatix.util.KDebug#newInstanceAdded(sellatix.util.KDebug)
	 */
	protected void newInstanceAdded(KDebug debugObj) {
		// The full name is tried first, then the short name; saveKeysFor persists short names, so
		// restored keys match through the second lookup. Keys are upper-cased with Locale.ENGLISH
		// on both put and get, so matching ignores case regardless of the default locale.
		String key = debugObj.getFullName().toUpperCase(Locale.ENGLISH);
		LogLevel level = (LogLevel) presetMap.get(key);
		if (null == level) {
			key = debugObj.getName().toUpperCase(Locale.ENGLISH);
			level = (LogLevel) presetMap.get(key);
		}
		if (null != level) {
			debugObj.setLogLevel(level);
		}
	}

	/** 
	 * @see sellatix.util.KDebug#preLogMessage(sellatix.util.KDebug, sellatix.util.LogLevel, java.lang.String)
	 */
	protected void preLogMessage(KDebug debug, LogLevel severity, String msg) {
		// OFF is never captured; any other level whose intValue is at or above the threshold is
		// kept.
		if (severity != LogLevel.OFF && myVitalMessageThreshold.intValue() <= severity.intValue()) {
			addVitalMessage(new LogMessageHolder(debug, severity, msg));
		}
	}
	/**
	 * Adds a log message to the my Vital Message List.
	 * 
	 * @param logMessage The message to add to the my Vital Message List
	 */
	protected synchronized void addVitalMessage(LogMessageHolder logMessage) {
		// Newest first; one removal per add keeps the list at capacity once it is full.
		myVitalMessageList.addFirst(logMessage);
		if (myVitalMessageList.size() > myVitalMessageCapacity)
			myVitalMessageList.removeLast();
	}
	/**
	 * Clears the my Vital Message List.
	 */
	protected synchronized void purgeVitalMessages() {
		myVitalMessageList.clear();
	}
	/**
	 * Adds an entry to the preset map with the log level FINE
	 */
	public final void preset(String key) {
		preset(key, "FINE");
	}

	public final void preset(String key, String stringLogLevel) {
		try {
			// An invalid level leaves presetMap untouched and only reports it.
			LogLevel logLevel = LogLevel.parse(stringLogLevel);
			presetMap.put(key.toUpperCase(Locale.ENGLISH), logLevel);
		} catch (IllegalArgumentException e) {
			display("Invalid log level");
		}
	}

	public final void unpreset(String key) {
		presetMap.remove(key.toUpperCase(Locale.ENGLISH));
	}

	public final void saveKeys() {
		List keyList = new ArrayList();
		saveKeysFor(this, keyList);
		String[] keyArr = (String[]) keyList.toArray(new String[0]);
		prefs.setPropertyArray(PREFS_PATH, PREFS_SAVE_KEYS, keyArr);
		storePreferences();
	}

	public final void clearKeys() {
		prefs.removeProperty(PREFS_PATH, PREFS_SAVE_KEYS);
		storePreferences();
	}

	public final void storePreferences() {
		try {
			prefs.store();
		} catch (IOException e) {
			warning("Unable to locate preferences file");
			rootPrintStackTrace(e);
		}
	}

	protected void saveKeysFor(KDebug kdbg, List keyList) {
		// iterate over the children
		Collection coll = kdbg.getChildren(true);
		synchronized (coll) {
			Iterator iter = coll.iterator();
			while (iter.hasNext()) {
				KDebug child = (KDebug) iter.next();
				saveKeysFor(child, keyList);
			}
		}
		// Only objects that are on are saved, each as short name, space, level, the format
		// initPresetKeys splits. Children are visited before their parent.
		if (kdbg.on()) {
			StringBuffer buf = new StringBuffer(kdbg.getName());
			buf.append(DELIMITER);
			buf.append(kdbg.getLogLevel().toString());
			keyList.add(buf.toString());
		}
	}

	public final void time(boolean time) {
		printTimeStamp = time;
		println("Print Timestamp in Header:" + printTimeStamp);
	}

	public final void timePattern(String pattern) {
		if (pattern.equals("?")) {
			println("current pattern \"" + sdf.toPattern() + "\"");
			println("(y)ear (M)onth (d)ay (H)our (m)in (s)ec (S)millisec");
		} else {
			sdf.applyPattern(pattern);
			// Forces the next getTimeStamp to reformat even within the same millisecond. An
			// invalid pattern makes applyPattern throw before this line and leaves the old pattern
			// in place.
			cachedTime = 0; //force reformat
			println("New Timestamp set");
		}
	}

	public final void thread(boolean thread) {
		printThread = thread;
		println("Print Thread Name in Header:" + printThread);
	}

	public final void stackTrace(boolean track) {
		printStackTrace = track;
		println("Enable print of the stack trace:" + printStackTrace);
	}

	public final void echo(String echo) {
		dbm.println(echo);
	}

	/**
	 * Internally used to dump the list of the class loader maps.
	 */
	private Map getClMap() {
		Set allDebugs = new HashSet();
		addAllDebugObjects(allDebugs, true);
		// The outer map is keyed by the class loader's toString and the inner one by getKeyValue;
		// both are TreeMaps, so dumpClMap and dumpDups walk them in sorted order.
		Map clMap = new TreeMap();
		Iterator iter = allDebugs.iterator();
		while (iter.hasNext()) {
			KDebug kd = (KDebug) iter.next();
			ClassLoader cll = kd.getClass().getClassLoader();
			TreeMap map = (TreeMap) clMap.get(cll.toString());
			if (null == map) {
				map = new TreeMap();
				clMap.put(cll.toString(), map);
			}
			map.put(kd.getKeyValue(), kd);
		}
		return clMap;
	}

	public final void dumpClMap() {
		Map clMap = getClMap();
		Iterator iter = clMap.keySet().iterator();
		while (iter.hasNext()) {
			String clName = (String) iter.next();
			Map map = (Map) clMap.get(clName);
			display("=======> Map for cl=" + clName + " count=" + map.size());
			printTable(map.values().iterator());
		}
		display("=======> Done");
	}

	public final void dumpDups() {
		Map clMap = getClMap();
		List dupList = new LinkedList();
		Iterator iter = clMap.keySet().iterator();
		while (iter.hasNext()) {
			String clName = (String) iter.next();
			Map map = (Map) clMap.get(clName);
			boolean dup = false;
			// iterate over the map and search for dup items
			Iterator entries = map.values().iterator();
			KDebug prevValue = null;
			while (entries.hasNext()) {
				KDebug next = (KDebug) entries.next();
				if (prevValue == null) {
					prevValue = next;
					continue;
				}
				// prevValue stays on the first object of a run of equal names, so with names A, A,
				// B the second A is added at once and the first A once B arrives. Only neighbours
				// in key order are compared.
				if (prevValue.getName().equals(next.getName())) {
					dup = true;
					dupList.add(next);
					continue;
				}
				if (dup) {
					dup = false;
					dupList.add(prevValue);
				}
				prevValue = next;
			}
			// was there any dups?
			if (!dupList.isEmpty()) {
				display("=======> Duplicate debug objects for cl=" + clName + " count=" + dupList.size());
				Iterator iter2 = dupList.iterator();
				while (iter2.hasNext()) {
					KDebug kd = (KDebug) iter2.next();
					display("    " + kd.getFullName());
				}
				dupList.clear();
			}
		}
		display("=======> Done");
	}

	public final void showPreset() {
		if (presetMap.size() > 0) {
			dash("Presets");
			Set entrySet = presetMap.entrySet();
			Iterator iter = entrySet.iterator();
			// The items are Map.Entry objects, so each cell shows the key, "=", and the level
			// through the entry's toString.
			printTable(iter);
		} else {
			display("no preset keys");
		}
	}

	/**
	 * Iterates over the lines in the given file and executes a command line for each line.
	 * @param filename The name of the file that contains the commands.
	 */
	public final void read(String filename) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(filename));
			while (true) {
				String line = br.readLine();
				if (null == line)
					break;
				// Blank lines are skipped before echoing. Everything from '#' on is a comment, so
				// a comment-only line is echoed but runs nothing.
				line = line.trim();
				if (0 == line.length())
					continue;
				display(line);
				// handle comments and remove them if any
				int sharpPos = line.indexOf('#');
				if (sharpPos >= 0)
					line = line.substring(0, sharpPos);
				StringTokenizer st = new StringTokenizer(line);
				if (st.countTokens() > 0) {
					String[] token = new String[st.countTokens()];
					int i = 0;
					while (i < token.length) {
						token[i] = st.nextToken();
						i++;
					}
					apply(token, 0);
				}
			}
		} catch (Exception exc) {
			// The try encloses the whole loop, so any failure, including one from a command, stops
			// reading the rest of the file.
			display(exc.toString());
		} finally {
			if (null != br)
				try {
					br.close();
				} catch (IOException e) {
					finest("IOException in read(), filename=" + filename + " " + e);
				}
		}
	}

	public final void enableOutput(boolean enable) {
		this.disableOutput = !enable;
	}

	public final void logon(String fname) {
		// An open log is closed first; if the new file cannot be opened, log stays null and
		// capture is off. FileOutputStream overwrites an existing file.
		if (null != log) {
			logoff();
		}
		try {
			log = new PrintWriter(new FileOutputStream(fname));
			// Displayed after log is set, so this is the first line written to the file.
			display("Start capture to file:" + fname);
		} catch (Exception exc) {
			display(exc.toString());
		}
	}

	public final void logoff() {
		if (null != log) {
			try {
				log.close();
			} catch (Exception e) {
				finest("Exception in logoff() " + e);
			}
			// Cleared before the message, so "Log file closed" goes only to the debug manager and
			// not to the closed writer.
			log = null;
			display("Log file closed");
		}
	}

	public final void dumpDiag() {
		execDebugDiag();
	}

	public final void dumpExceptions() {
		dash("Exceptions Dump");
		int len = excList.size();
		if (len > 0) {
			DateFormat df = DateFormat.getDateTimeInstance();
			// Iterates over a copy because other threads may add to and trim excList meanwhile.
			// The traces are printed as rootPrintStackTrace prints them, but not buffered again.
			Iterator iter = ((LinkedList) excList.clone()).iterator();
			while (iter.hasNext()) {
				ExcHolder excHolder = (ExcHolder) iter.next();
				display(df.format(new Date(excHolder.time)) + "--------------------------");
				printTrace(excHolder.exc);
			}
		} else {
			display("No exception thrown");
		}
	}

	public synchronized List getExceptionBuffer() {
		List bufferedExceptions = new LinkedList();
		int len = excList.size();
		if (len > 0) {
			DateFormat df = DateFormat.getDateTimeInstance();
			Iterator iter = excList.iterator();
			while (iter.hasNext()) {
				ExcHolder excHolder = (ExcHolder) iter.next();
				// The result alternates a formatted time String and its Throwable, newest first,
				// so n exceptions give 2n entries.
				bufferedExceptions.add(df.format(new Date(excHolder.time)));
				bufferedExceptions.add(excHolder.exc);
			}
		}
		return bufferedExceptions;
	}

	public final synchronized void resetExceptionBuffer() {
		excList.clear();
	}

	public final void dumpVitalMessages() {
		dash("Vital Messages");
		if (!myVitalMessageList.isEmpty()) {
			// Iterates over a copy so messages added by addVitalMessage during output leave the
			// loop unaffected.
			Iterator iter = ((LinkedList) myVitalMessageList.clone()).iterator();
			while (iter.hasNext()) {
				LogMessageHolder logMessageHolder = (LogMessageHolder) iter.next();
				display(logMessageHolder.getFormattedMessage());
			}
		} else {
			display("No vital messages captured");
		}
		dash("--------------");
		display("\n");
	}
	public final void resetVitalMessages() {
		purgeVitalMessages();
	}

	public final void telnetd(String password) {
		telnetd(password, DEBUG_TELNET_PORT);
	}

	public final void telnetd(String password, int port) {
		new DebugTelnetd(this, port, password).start();
	}

	public final void showExceptions(boolean flag) {
		dbm.setExcToSysOut(flag);
	}

	public final void setBufferSize(int len) {
		this.excBufSize = len;
		// Unlike saveKeys and clearKeys, this does not call storePreferences.
		prefs.setInt(PREFS_PATH, PREFS_BUFSIZE, excBufSize);
	}

	public final void showBufferSize() {
		display("Buffer size: " + excBufSize);
	}

	public final void dash(String msg) {
		display(dashText + msg + dashText);
	}

	public final void formatList(boolean dups, int maxLineLen, int cols) {
		listDup = dups;
		listLineLen = maxLineLen;
		listCols = cols;
		display("Display dups=" + listDup + " LineLen=" + listLineLen + " Cols=" + cols);
		prefs.setInt(PREFS_PATH, PREFS_LIST_COLS, listCols);
		prefs.setInt(PREFS_PATH, PREFS_LIST_LINE_LEN, listLineLen);
		prefs.setBoolean(PREFS_PATH, PREFS_LIST_DUPS, listDup);
	}

	public final void showDefaultLogLevel() {
		display(DefaultLogLevel.toString());
	}
	
	public final void setDefaultLogLevel(String level) {
		try {
			// A NullPointerException from parse is reported as no level given; on either failure
			// the default level is left unchanged.
			DefaultLogLevel = LogLevel.parse(level);
		} catch (IllegalArgumentException e) {
			display(e.getMessage());
		} catch (NullPointerException e) {
			display("No logging level specified");
		}
	}

	/** 
	 * Timestamp is updated only when the timer moves. */
	private String cachedTimeStamp = null;

	/** 
	 * Initialized to 0 so the first invocation of getTimeStamp() forces a date update.
	 * Format: binary, in milliseconds.
	 */
	private long cachedTime = 0;

	/** 
	 * Formats and returns the current timestamp. Timestamp is updated only if 
	 * clock has advanced at least +1. Date/time is formatted using SimpleDateFormat.
	 * 
	 * @return Formatted timestamp, according to the current pattern (default HH:mm:ss)
	 */
	private String getTimeStamp() {
		// Called only from the synchronized display(String, String), which keeps the cache fields
		// and the SimpleDateFormat, itself not thread-safe, from concurrent use on this path.
		long timeNow = System.currentTimeMillis();
		if (timeNow != cachedTime) {
			cachedTimeStamp = sdf.format(new Date(timeNow));
			cachedTime = timeNow;
		}
		return cachedTimeStamp;
	}

	/**
	 * Prints on the output screen the elements of the iterator according to the following criteria:
	 * <ul>
	 * <li> Items longer than the column width are truncated; shorter ones are padded with spaces.
	 * <li> Every line except the last one is formed by <code>cols</code> items.
	 * <li> The last line may contain less items.
	 * </ul>
	 * @param params Iterator over items to be be output.
	 * @param cols Number of columns to be used.
	 * @param maxLen The line length used to compute the column width.
	 * @param delim Delimiter to be used when joining the items
	 * @param indent Used to indent items from the left margin
	 */
	private void printTable(Iterator params, int cols, int maxLen, String delim, String indent) {
		// width of a single column
		int colWidth = maxLen - indent.length() - delim.length() * (cols - 1);
		// With the defaults: 79 - 1 (indent) - 1 * 2 (delimiters) = 76, divided by 3 gives columns
		// 25 wide. cols must be at least 1; a width below 2 prints nothing.
		colWidth /= cols;
		if (colWidth < 2)
			return;
		// build each line in a StringBuffer before displaying it
		int i = 0;
		StringBuffer line = new StringBuffer();
		while (params.hasNext()) {
			// create the indentation
			if (i == 0)
				line.append(indent);
			// truncate/extend the string
			String elt = params.next().toString();
			int len = elt.length();
			if (len > colWidth) {
				line.append(elt.substring(0, colWidth));
			} else {
				line.append(elt);
				while (len < colWidth) {
					line.append(" ");
					len++;
				}
			}
			i++;
			if (i == cols) {
				display(line.toString());
				line.setLength(0);
				i = 0;
			} else {
				// A delimiter follows every item except the last of a full line, so a partial last
				// line ends with one.
				line.append(delim);
			}
		}
		// append the remaining line (usually there is one)
		if (line.length() > 0)
			display(line.toString());
	}

	void printTable(Iterator params) {
		printTable(params, listCols, listLineLen, DELIMITER, PREFIX);
	}

	/**
	 * Holds a captured exception and the time it was captured.
	 *
	 */
	private class ExcHolder {

		Throwable exc;
		long time;

		ExcHolder(Throwable exc) {
			this.exc = exc;
			this.time = System.currentTimeMillis();
		}
	}

	/**
	 * Holds a captured vital log message with its originator, thread and time.
	 *
	 */
	private class LogMessageHolder {
		long myLogTime;
		LogLevel myLogSeverity;
		String myLogOriginator;
		String myLogMessage;
		String myOriginatorThreadname;
		
		LogMessageHolder(KDebug debug, LogLevel severity, String message) {
			myLogOriginator = debug.getFullName();
			myLogMessage = message;
			myLogSeverity = severity;
			myLogTime = System.currentTimeMillis();
			// Thread name and time are taken at construction, on the thread that creates the
			// holder. getFormattedMessage formats the time with the pattern current at output, not
			// the one in force at capture.
			myOriginatorThreadname = Thread.currentThread().getName();
		}
		
		String getOriginator() {
			return myLogOriginator;
		}
		
		String getOriginatorThreadname() {
			return myOriginatorThreadname;
		}
		
		String getFormattedMessage() {
			StringBuffer buf = new StringBuffer();
			buf.append(sdf.format(new Date(myLogTime)));
			buf.append("[");
			buf.append(myLogOriginator);
			buf.append("|");
			buf.append(myOriginatorThreadname);
			buf.append("] ");
			buf.append(myLogMessage);
			return buf.toString();
		}
	}

}
