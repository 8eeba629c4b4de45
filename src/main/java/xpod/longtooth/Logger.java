package xpod.longtooth;

import android.os.Environment;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.json.JSONArray;

/**
 * Static logger. Messages go to a log4j file once setLogFile has given a name, and to stdout or
 * stderr otherwise.
 */
public class Logger {
	/*
	 * log level
	 */
	public static int VERBOSE = 4;
	/**
	 * A message is written when the current level is at least its constant. A higher value
	 * therefore writes more.
	 */
	public static int DEBUG = 3;
	public static int INFORM = 2;
	public static int WARN = 1;
	public static int ERROR = 0;

	/**
	 * With the default WARN, only warn and error messages are written until setLevel raises the
	 * level.
	 */
	private static int level = WARN;
	
	/**
	 * Get logger level
	 * 
	 * @return logger level
	 */
	public static int getLoggerLevel() {
		return level;
	}
	
	/*
	 * convert level to log4j logger level
	 */
	private static Level toLog4jLevel() {
		// VERBOSE maps to ALL. Any value outside 0..4 maps to INFO.
		switch(level) {
		case 4: return Level.ALL;
		case 3: return Level.DEBUG;
		case 2: return Level.INFO;
		case 1: return Level.WARN;
		case 0: return Level.ERROR;
		default: return Level.INFO;
		}
	}

	private static String logDir = null;
	private static String logFile = null;

	/**
	 * Get log filename
	 * 
	 * @return log filename
	 */
	public static String logFileName() {
		// A null or blank directory falls back to the external storage root. For example, dir
		// "/x/logs" and file "a.log" give "/x/logs/a.log", and a trailing separator is not
		// doubled.
		if (logDir == null || logDir.trim().length() == 0)
			return Environment.getExternalStorageDirectory() + File.separator + logFile;
		else if (logDir.endsWith(File.separator))
			return logDir + logFile;
		else
			return logDir + File.separator + logFile;
	}

	/**
	 * set log file; use default path which is the external storage root
	 * @param logfile - log file
	 */
	public static void setLogFile(String logfile) {
		// A null path makes logFileName use the external storage root.
		setLogFile(null, logfile);
	}
	
	/**
	 * set log path and file name
	 * 
	 * @param path - log path
	 * @param logfile - log file name
	 */
	public static void setLogFile(String path, String logfile) {
		// This only stores the values. configureLog4j runs only while gLogger is null, so a file
		// logger that is already configured keeps its old file.
		logDir = path;
		logFile = logfile;
	}

	/**
	 * set logger level
	 * 
	 * @param level - VERBOSE | DEBUG | INFORM | WARN | ERROR
	 */
	public static void setLevel(int level) {
		// The log4j root level is fixed when configureLog4j runs. A later change here alters only
		// this class's filtering and the system property.
		Logger.level = level;
		System.setProperty("longtooth.log.level", String.valueOf(level));
	}
	
	/**
	 * Each line starts with this millisecond timestamp, followed directly by "[LEVEL][tag] msg".
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Null means not configured. Every message that passes the level check retries configuration
	 * while this stays null.
	 */
	protected static org.apache.log4j.Logger gLogger = null;

	private static void configureLog4j() {
		// Without a file name there is no file logger, and every message goes to the console.
		if (logFile == null) {
			gLogger = null;
			return;
		}
		try {
			LogConfigurator logConfigurator = new LogConfigurator();
			logConfigurator.setFileName(logFileName());
			logConfigurator.setRootLevel(toLog4jLevel());
			logConfigurator.setLevel("org.apache", toLog4jLevel());
			logConfigurator.configure();
			
			// The logger is named after the configurator class and inherits the root level and
			// file set above.
			gLogger = org.apache.log4j.Logger.getLogger(logConfigurator.getClass());
		} catch (Exception e) {
			// On failure gLogger stays null. The message falls back to the console and the next
			// call tries again.
			Log.i("LongTooth", "Write log file failed!");
		}
	}

	/**
	 * debug log with message
	 * 
	 * @param tag - log tag
	 * @param msg - log message
	 */
	public static void debug(String tag, String msg) {
		// Configuration is attempted lazily, only for messages that pass the level check.
		if (level >= DEBUG) {
			try {
				if (gLogger == null)
					configureLog4j();
			} catch (Exception e) {
				// fall back to console output
			}
			if (gLogger != null) 
				gLogger.debug(dateFormat.format(new Date()) + "[DEBUG][" + tag + "] " + msg);
			else
				System.out.println(dateFormat.format(new Date()) + "[DEBUG][" + tag + "] " + msg);
		}
	}

	/**
	 * debug log with message and throwable
	 * 
	 * @param tag - log tag
	 * @param msg - log message
	 * @param tr - log throwable
	 */
	public static void debug(String tag, String msg, Throwable tr) {
		if (level >= DEBUG) {
			try {
				if (gLogger == null)
					configureLog4j();
			} catch (Exception e) {
				// fall back to console output
			}
			if (gLogger != null) {
				gLogger.debug(dateFormat.format(new Date()) + "[DEBUG][" + tag + "] " + msg);
				// tr must not be null. Only the stack frames are logged, as a separate entry,
				// without the throwable's class or message.
				gLogger.debug(stackTraceToJson(tr.getStackTrace()).toString());
			} else {
				System.out.println(dateFormat.format(new Date()) + "[DEBUG][" + tag + "] " + msg);
				System.out.println(stackTraceToJson(tr.getStackTrace()).toString());
			}
		}
	}

	/**
	 * inform log with message
	 * 
	 * @param tag - log tag
	 * @param msg - log message
	 */
	public static void inform(String tag, String msg) {
		if (level >= INFORM) {
			try {
				if (gLogger == null)
					configureLog4j();
			} catch (Exception e) {
				// fall back to console output
			}
			if (gLogger != null) 
				gLogger.info(dateFormat.format(new Date()) + "[INFORM][" + tag + "] " + msg);
			else
				System.out.println(dateFormat.format(new Date()) + "[INFORM][" + tag + "] " + msg);
		}
	}

	/**
	 * inform log with message and throwable
	 * 
	 * @param tag - log tag
	 * @param msg - log message
	 * @param tr - log throwable
	 */
	public static void inform(String tag, String msg, Throwable tr) {
		if (level >= INFORM) {
			try {
				if (gLogger == null)
					configureLog4j();
			} catch (Exception e) {
				// fall back to console output
			}
			if (gLogger != null) {
				gLogger.info(dateFormat.format(new Date()) + "[INFORM][" + tag + "] " + msg);
				gLogger.info(stackTraceToJson(tr.getStackTrace()).toString());
			} else {
				System.out.println(dateFormat.format(new Date()) + "[INFORM][" + tag + "] " + msg);
				System.out.println(stackTraceToJson(tr.getStackTrace()).toString());
			}
		}
	}

	/**
	 * error log with message
	 * 
	 * @param tag - log tag
	 * @param msg - log message
	 */
	public static void error(String tag, String msg) {
		// ERROR is 0, so errors are dropped only when the level is negative.
		if (level >= ERROR) {
			try {
				if (gLogger == null)
					configureLog4j();
			} catch (Exception e) {
				// fall back to console output
			}
			// Only errors use stderr in the console fallback. Every other level uses stdout.
			if (gLogger != null) 
				gLogger.error(dateFormat.format(new Date()) + "[ERROR][" + tag + "] " + msg);
			else
				System.err.println(dateFormat.format(new Date()) + "[ERROR][" + tag + "] " + msg);
		}
	}

	/**
	 * error log with message and throwable
	 * 
	 * @param tag - log tag
	 * @param msg - log message
	 * @param tr - log throwable
	 */
	public static void error(String tag, String msg, Throwable tr) {
		if (level >= ERROR) {
			try {
				if (gLogger == null)
					configureLog4j();
			} catch (Exception e) {
				// fall back to console output
			}
			if (gLogger != null) {
				gLogger.error(dateFormat.format(new Date()) + "[ERROR][" + tag + "] " + msg);
				gLogger.error(stackTraceToJson(tr.getStackTrace()).toString());
			} else {
				System.err.println(dateFormat.format(new Date()) + "[ERROR][" + tag + "] " + msg);
				System.err.println(stackTraceToJson(tr.getStackTrace()).toString());
			}
		}
	}

	/**
	 * warn log with message
	 * 
	 * @param tag - log tag
	 * @param msg - log message
	 */
	public static void warn(String tag, String msg) {
		if (level >= WARN) {
			try {
				if (gLogger == null)
					configureLog4j();
			} catch (Exception e) {
				// fall back to console output
			}
			if (gLogger != null) 
				gLogger.warn(dateFormat.format(new Date()) + "[WARN][" + tag + "] " + msg);
			else
				System.out.println(dateFormat.format(new Date()) + "[WARN][" + tag + "] " + msg);
		}
	}

	/**
	 * warn log with message and throwable
	 * 
	 * @param tag - log tag
	 * @param msg - log message
	 * @param tr - log throwable
	 */
	public static void warn(String tag, String msg, Throwable tr) {
		if (level >= WARN) {
			try {
				if (gLogger == null)
					configureLog4j();
			} catch (Exception e) {
				// fall back to console output
			}
			if (gLogger != null) {
				gLogger.warn(dateFormat.format(new Date()) + "[WARN][" + tag + "] " + msg);
				gLogger.warn(stackTraceToJson(tr.getStackTrace()).toString());
			} else {
				System.out.println(dateFormat.format(new Date()) + "[WARN][" + tag + "] " + msg);
				System.out.println(stackTraceToJson(tr.getStackTrace()).toString());
			}
		}
	}

	/**
	 * verbose log with message
	 * 
	 * @param tag - log tag
	 * @param msg - log message
	 */
	public static void verbose(String tag, String msg) {
		// Verbose messages use log4j debug. The log4j root level is ALL only when the level is
		// VERBOSE.
		if (level >= VERBOSE) {
			try {
				if (gLogger == null)
					configureLog4j();
			} catch (Exception e) {
				// fall back to console output
			}
			if (gLogger != null) 
				gLogger.debug(dateFormat.format(new Date()) + "[VERBOSE][" + tag + "] " + msg);
			else
				System.out.println(dateFormat.format(new Date()) + "[VERBOSE][" + tag + "] " + msg);
		}
	}

	/**
	 * verbose log with message and throwable
	 * 
	 * @param tag - log tag
	 * @param msg - log message
	 * @param tr - log throwable
	 */
	public static void verbose(String tag, String msg, Throwable tr) {
		if (level >= VERBOSE) {
			try {
				if (gLogger == null)
					configureLog4j();
			} catch (Exception e) {
				// fall back to console output
			}
			if (gLogger != null) {
				gLogger.debug(dateFormat.format(new Date()) + "[VERBOSE][" + tag + "] " + msg);
				gLogger.debug(stackTraceToJson(tr.getStackTrace()).toString());
			} else {
				System.out.println(dateFormat.format(new Date()) + "[VERBOSE][" + tag + "] " + msg);
				System.out.println(stackTraceToJson(tr.getStackTrace()).toString());
			}
		}
	}

	/**
	 * Each frame's toString becomes one string entry. An empty trace gives "[]".
	 */
	private static JSONArray stackTraceToJson(StackTraceElement[] stackTrace) {
		JSONArray json = new JSONArray();
		for (StackTraceElement e : stackTrace)
			json.put(e.toString());
		return json;
	}

}
