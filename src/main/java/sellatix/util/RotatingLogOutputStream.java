package sellatix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * RotatingLogOutputStream writes to a log file and switches it out after it
 * reaches a certain size limit.
 * <br><br>
 * This works by writing into a FileOutputStream and keeping track of the size
 * of the file through fileOffset.  When the next write would exceed the limit,
 * the files are rotated.  Old log files are successively stored in
 * module_name.1, module_name.2, etc.
 * <br><br>
 * WARNING: I/O exceptions are not thrown; the user is warned once per process.
 * Any information lost is lost.
 */

public class RotatingLogOutputStream extends OutputStream {
	/**
	 * The base name of the log file (before .n, where n is the incremental log file extension)
	 */
	private String baseName, baseInstanceName;
	private String prefix;

	/**
	 * Default log size in bytes.  This number represents the byte offest when
	 * the current log file should be switched out.
	 */
	private final static int DEFAULT_LOG_SIZE = 1024 * 1024;

	/**
	 * Default number of old logs to save
	 */
	private final static int DEFAULT_NUM_OLD_LOGS = 7;

	/**
	 * Flag to see if the user was warned about IOExceptions for this process
	 */
	private static boolean userWarned = false;
	private int numOldLogs, logSize;

	/**
	 * Current file stream
	 */
	private FileOutputStream currentLogStream;
	private int fileOffset;

	/**
	 * @param directoryPath Directory of the log files
	 * @param baseName Base name of log file
	 * @param numOldLogs Number of old log files to keep
	 * @param logSize Size in bytes after which the log is rotated
	 */
	public RotatingLogOutputStream(String directoryPath, String baseName, int numOldLogs, int logSize) {
		super();
		this.baseName = directoryPath + File.separator + baseName;
		this.numOldLogs = numOldLogs;
		this.logSize = logSize;
		currentLogStream = null;
		// Runs once at construction, so any base file left by an earlier run becomes .1 and this
		// instance always starts on an empty file.
		this.rotateLogFiles();
	}

	/**
	 * Constructor assumes use of default log size limit
	 * @param directoryPath Directory of the log files
	 * @param baseName Base name of log file
	 * @param numOldLogs Number of old log files to keep
	 */
	public RotatingLogOutputStream(String directoryPath, String baseName, int numOldLogs) {
		this(directoryPath, baseName, numOldLogs, DEFAULT_LOG_SIZE);
	}

	/**
	 * Constructor assumes default number of old log files and default log size limit
	 * @param directoryPath Directory of the log files
	 * @param baseName Base name of log file
	 */
	public RotatingLogOutputStream(String directoryPath, String baseName) {
		this(directoryPath, baseName, DEFAULT_NUM_OLD_LOGS, DEFAULT_LOG_SIZE);
	}

	// copy java.io.PrintStream convention of not throwing exceptions
	public void write(int b) {
		this.rotatingWrite(b);
	}

	/**
	 * Writes a single integer, either rotating the logs or creating
	 * a new one if necessary.
	 * @param b the int to be written
	 */
	private synchronized void rotatingWrite(int b) {
		try {
			// Rotation happens before a byte that would pass logSize. With the default 1048576,
			// bytes 0 to 1048575 fit and the next one opens a new file.
			if (logSize < fileOffset + 1) {
				rotateLogFiles();
			}
			// no file could be opened: the byte is lost, as the class comment says
			if (currentLogStream == null)
				return;
			currentLogStream.write(b);
			fileOffset++;
		} catch (IOException e) {
			handleException(e);
		}
	}

	// copy java.io.PrintStream convention of not throwing exceptions
	public void write(byte[] buffer) {
		this.rotatingWrite(buffer, 0, buffer.length);
	}

	// copy java.io.PrintStream convention of not throwing exceptions
	public void write(byte[] buffer, int offset, int length) {
		this.rotatingWrite(buffer, offset, length);
	}

	/**
	 * Writes a number of bytes, either rotating the logs or creating
	 * a new one if necessary.
	 * @param buffer the bytes to write
	 * @param offset the offset in the array at which to start.
	 * @param length the number of bytes to write
	 */
	private synchronized void rotatingWrite(byte[] buffer, int offset, int length) {
		try {
			// A whole write always goes to one file. With the default limit and fileOffset
			// 1048000, a 1000-byte write rotates first. A write longer than logSize still lands
			// whole in the fresh file.
			if (logSize < fileOffset + length) {
				rotateLogFiles();
			}
			if (currentLogStream == null)
				return;
			currentLogStream.write(buffer, offset, length);
			fileOffset += length;
		} catch (IOException e) {
			handleException(e);
		}
	}

	/**
	 * Flush the current log stream
	 */
	public synchronized void flush() {
		try {
			if (currentLogStream != null)
				currentLogStream.flush();
		} catch (IOException e) {
			handleException(e);
		}
	}

	/**
	 * Close the current log stream
	 */
	public synchronized void close() {
		try {
			if (currentLogStream != null)
				currentLogStream.close();
		} catch (IOException e) {
			handleException(e);
		}
	}

	protected void finalize() throws Throwable {
		this.close();
		currentLogStream = null;
		super.finalize();
	}

	/**
	 * Rotates all the old log files, deleting the oldest ones if necessary,
	 * and creates/opens a new log file
	 */
	private void rotateLogFiles() {
		try {
			// close the current stream if it isn't null
			if (currentLogStream != null) {
				// The stream is closed before renaming, so its file is not held open while it
				// moves to .1.
				currentLogStream.flush();
				currentLogStream.close();
				currentLogStream = null;
			}

			// delete the oldest file, and rename all other old files to the immediately higher number
			for (int i = numOldLogs; i > 0; i--) {
				// Counting down keeps each rename target free. With 7 old logs, .7 is deleted,
				// then .6 becomes .7, and so on until .1 becomes .2.
				File f = new File(baseName + "." + i);
				if (f.exists()) {
					if (i == numOldLogs) {
						f.delete();
					} else {
						f.renameTo(new File(baseName + "." + (i + 1)));
					}
				}
			}

			// rename the current base log file and create a new current log file
			File f = new File(baseName);
			f.renameTo(new File(baseName + ".1"));
			// Opening without append starts the file empty, which is why fileOffset restarts at 0.
			currentLogStream = new FileOutputStream(f);
			fileOffset = 0;
		} catch (IOException e) {
			handleException(e);
		}
	}

	/**
	 * Handles any I/O exception by showing an error message to the user,
	 * only once per process.
	 * @param e Exception encountered
	 */
	private void handleException(Exception e) {
		if (!userWarned) {
			// The message is shown on its own thread, so the writing call returns without waiting
			// for displayError.
			new Thread(new Runnable() {
				public void run() {
					KErrorMsg.displayError(null, KEMC.EID_IO_EXC_IN_RLOS);
				}
			}).start();

			// The flag is static, so one warning covers every instance in the process.
			userWarned = true;
		}
	}
}
