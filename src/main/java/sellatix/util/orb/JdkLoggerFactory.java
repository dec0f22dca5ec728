package sellatix.util.orb;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.avalon.framework.logger.Jdk14Logger;
import org.apache.avalon.framework.logger.Logger;
import org.jacorb.util.Environment;
import org.jacorb.util.LoggerFactory;

/**
 * JacORB LoggerFactory backed by java.util.logging.
 */

public class JdkLoggerFactory implements LoggerFactory {
	private final static String name = "jdk";

	/**
	 * The default priority. Defaults to zero (fatal only).
	 */
	private int defaultPriority = 0;

	/**
	 * Hashmap of <code>Jdk14Logger</code>s.
	 */
	private final Map namedLoggers = new HashMap();

	/**
	 * Whether log files are appended to.
	 */
	private boolean append = false;

	/**
	 *  Handler for the console.
	 */
	private Handler consoleHandler;

	/**
	 * Default handler
	 */
	private Handler defaultHandler = null;

	/**
	 * Formatter to use for the logging output.
	 */
	private Formatter logFormatter = new JacORBLogFormatter();

	/**
	 * Constructor.
	 */
	public JdkLoggerFactory() {
		// Level names are matched case-insensitively with the English locale and turned into 4 to
		// 1. Numbers pass through as given.
		String priority = Environment.getProperty("jacorb.log.default.verbosity");

		append = Environment.isPropertyOn("jacorb.logfile.append");

		if (priority != null) {
			if ((priority.toUpperCase(Locale.ENGLISH)).equals("DEBUG")) {
				priority = "4";
			} else if ((priority.toUpperCase(Locale.ENGLISH)).equals("INFO")) {
				priority = "3";
			} else if ((priority.toUpperCase(Locale.ENGLISH)).equals("WARN")) {
				priority = "2";
			} else if ((priority.toUpperCase(Locale.ENGLISH)).equals("ERROR")) {
				priority = "1";
			}

			try {
				defaultPriority = Integer.parseInt(priority);
			} catch (NumberFormatException nfe) {
				// A non-number becomes -1, so the switch below rejects it with the same message as
				// an out-of-range number.
				defaultPriority = -1;
			}

			switch (defaultPriority) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				break;

			default:
				throw new IllegalArgumentException("'" + priority 
					+ "' is an illegal"
					+ " value for the property "
					+ "jacorb.log.default.verbosity."
					+ " Valid values are 0->4.");
			}
		}

		// FINEST lets every record through, leaving the filtering to each logger's own level.
		consoleHandler = new ConsoleHandler();
		consoleHandler.setLevel(Level.FINEST);
		consoleHandler.setFormatter(logFormatter);
	}

	/**
	 * Sets the default priority.
	 *
	 * @param defaultPriority the default priority.
	 */
	public void setDefaultPriority(int defaultPriority) {
		this.defaultPriority = defaultPriority;
	}

	public final String getLoggingBackendName() {
		return name;
	}

	public Logger getNamedLogger(String name) {
		return getNamedLogger(name, null);
	}

	public Logger getNamedRootLogger(String name) {
		return getNamedLogger(name, consoleHandler);
	}

	public Logger getNamedLogger(String name, String logFile, long maxLogSize)
		throws IOException {
		if (name == null) {
			throw new IllegalArgumentException("Log file name must not be " +
				"null!");
		}
		FileHandler logHandler;
		// maxLogSize counts thousands of bytes per file, with up to 10000 rotated files. A value
		// of 500 gives a 500000-byte limit, and 0 gives one unbounded file.
		if (maxLogSize == 0) {
			logHandler = new FileHandler(logFile, this.append);
		} else {
			logHandler = new FileHandler(logFile, 
					((int)maxLogSize)*1000, 10000,  this.append);
		}
		logHandler.setLevel(Level.FINEST);
		logHandler.setFormatter(this.logFormatter);

		return getNamedLogger(name, logHandler);
	}

	/**
	 * Gets a named logger.  Logger hierarchy is also setup here as a side-effect
	 * of the operation.
	 *
	 * @param name name of the logger in namedLoggers hash to get
	 * @param logHandler name of log handler for custom logging; null if we use default or a given handler
	 */
	public Logger getNamedLogger(String name, Handler logHandler) {
		// The first call for a name fixes its level and handler. Later calls return the cached
		// logger, whatever handler is passed.
		Object l = namedLoggers.get(name);
		if (l != null) {
			return((Logger) l);
		}

		java.util.logging.Logger nLogger = java.util.logging.Logger.getLogger(name);
		nLogger.setLevel(intToLevel(getPriorityForNamedLogger(name)));
		// Without this, records would also go to the handlers of parent loggers such as the root
		// logger.
		nLogger.setUseParentHandlers(false);
		
		// If no custom handler, use the default if set, oterwise use the
		// console. Else use the specified custom handler.
		if (logHandler != null) {
			nLogger.addHandler(logHandler);
		} else {
			if (defaultHandler == null) {
				nLogger.addHandler(consoleHandler);
			} else {
				nLogger.addHandler(defaultHandler);
			}
		}

		Jdk14Logger newlogger = new Jdk14Logger(nLogger);
		namedLoggers.put(name, newlogger);
		return(newlogger);
	}

	/**
	 * Gets the priority for a given named logger. The name of the logger is
	 * considered to be dot (.) separated, so the priority for 'buz.buz1.buz2'
	 * is determined by looking up the environment properties thus:
	 *
	 * <p>The following precedence is used to determine the verbosity of the
	 * log and the possible values taken are ERROR, WARN, INFO, DEBUG
	 * or a number.</p>
	 *
	 * <ul>
	 * <li><code>buz.buz1.buz2.log.verbosity</code></li>
	 * <li><code>buz.buz1.log.verbosity</code></li>
	 * <li><code>buz.log.verbosity</code></li>
	 * <li>the default priority</li>
	 * </ul>
	 *
	 * @param name a <code>String</code> value
	 * @return an <code>int</code> value
	 */
	public int getPriorityForNamedLogger(String name) {
		int lastDot;
		String verbosity;

		// For 'a.b.c' this tries a.b.c.log.verbosity, then a.b.log.verbosity, then
		// a.log.verbosity, and falls back to defaultPriority. An empty name goes straight to the
		// default.
		while (!(name.equals(""))) {
			verbosity = Environment.getProperty(name + ".log.verbosity");

			if (verbosity != null) {
				String tmpVerbosity = verbosity.trim();

				if ((tmpVerbosity != null) 
					&& (tmpVerbosity.toUpperCase(Locale.ENGLISH)
					.equals("DEBUG"))) {
					tmpVerbosity = "4";
				} else if ((tmpVerbosity != null) 
					&& (tmpVerbosity.toUpperCase(Locale.ENGLISH)
					.equals("INFO"))) {
					tmpVerbosity = "3";
				} else if ((tmpVerbosity != null) 
					&& (tmpVerbosity.toUpperCase(Locale.ENGLISH)
					.equals("WARN"))) {
					tmpVerbosity = "2";
				} else if ((tmpVerbosity != null) 
					&& (tmpVerbosity.toUpperCase(Locale.ENGLISH)
					.equals("ERROR"))) {
					tmpVerbosity = "1";
				}

				// Unlike the constructor, an unrecognised non-numeric value here throws
				// NumberFormatException to the caller.
				return(Integer.parseInt(tmpVerbosity));
			}

			if (name.lastIndexOf(".") >= 0) {
				lastDot = name.lastIndexOf(".");
				name = name.substring(0, lastDot);
			} else {
				name = "";
			}
		}

		// Didn't find a category verbosity, use default.
		return(defaultPriority);
	}

	/**
	 *  Converts a Jacorb priority into a java logging Level. An exception is
	 *  made for Jacorb priority 0 which should cause logging but be ignored in
	 *  the logs.
	 * @param priority jacorb priority being converted
	 * @return the matching logging Level
	 */
	public static Level intToLevel(int priority) {
		Level rc = null;

		switch (priority) {

			case 4:
				rc = Level.FINEST;
				break;

			case 3:
				rc = Level.INFO;
				break;

			case 2:
				rc = Level.WARNING;
				break;

			// Priorities 0 and 1, and any value outside 0 to 4, all map to SEVERE.
			default:
				
				// Jacorb 0 priority is a special case 
				// Make it the same as 1 in logs
				rc = Level.SEVERE;
				break;
		}
		return rc;
	}

	/**
	 * Sets the default log file.
	 *
	 * @param logName the name of the log file.
	 * @param maxLogSize maximum log size in Kb (0=unlimited)
	 *
	 * @throws IOException if the file cannot be created or accessed.
	 */
	public void setDefaultLogFile(String logName, long maxLogSize) 
		throws IOException {
		FileHandler logHandler;
		if (maxLogSize == 0) {
			logHandler = new FileHandler(logName, this.append);
		} else {
			logHandler = new FileHandler(logName, ((int)maxLogSize)*1000, 
						10000,  this.append);
		}
		logHandler.setLevel(Level.FINEST);
		logHandler.setFormatter(this.logFormatter);
		// Only loggers created after this call pick up the new handler, since a logger's handler
		// is chosen when it is first created.
		defaultHandler = logHandler;
	}

	/**
	 * Custom formatter for the logger.
	 */
	public class JacORBLogFormatter extends Formatter {
		/**
		 * Method to format the output.
		 * @param record LogRecord with details.
		 * @return formatted details
		 */
		public String format(LogRecord record) {
			StringBuffer sb = new StringBuffer();

			sb.append("[");
			sb.append(record.getLoggerName());
			sb.append("] ");
			sb.append(record.getLevel().toString());
			sb.append(": ");
			// The raw message is used, so {0}-style parameters are not substituted. Output looks
			// like '[a.b] WARNING: text', followed by any stack trace.
			sb.append(record.getMessage());
			sb.append("\n");

			Throwable t = record.getThrown();

			if (t != null) {
				StringWriter sw = new StringWriter();

				t.printStackTrace(new PrintWriter(sw));	 
				sb.append(sw.toString());
				sb.append("\n");
			}

			return sb.toString();
		}
	}
}
