package com.galravo.backup.AppData;

import android.os.Environment;
import android.util.Log;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A localized basic class encapsulating loggers and their handling
 */

public class BackupLog {

	public static final int LOG_CHANGED = 0;
	public static final int resourceID = R.layout.logrecord;

	public static Logger logger = Logger.getLogger("runSync Logger");
	public static String LOGGER_TAG = "[VL BKP] ";

	private static Handler loggerHandler;

	private static android.os.Handler handler;

	public static int logRecordMaxNumber = 100;

	/** Start times of methods passed to entering(), keyed by class and method name hash */
	public static HashMap<Integer, Long> startTimes = new HashMap<Integer, Long>();

	/**
	 * A static vector containing given numbers of last encountered log records
	 */
	public static Vector<String> records = new Vector<String>(logRecordMaxNumber);
	public static SimpleDateFormat lrDateFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * The separator is added only when the storage path lacks a trailing slash. For example,
	 * "/sdcard" becomes "/sdcard/" + backupSubPath + "/tmp". The path is computed once, at class
	 * load.
	 */
	public static String rootPath = Environment.getExternalStorageDirectory() + 
			(Environment.getExternalStorageDirectory().getAbsolutePath().endsWith("/") ? "" : "/") + GProp.backupSubPath + "/tmp";

	public static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyMMdd");

	public static File logFileDir = null;
	public static FileOutputStream logFileOS = null;
	
	private static int recordCounter = 0;

	static {
		records.add("Log Initialized: " + new java.util.Date(System.currentTimeMillis()));

		// Create log handler that will manage incoming log records
		loggerHandler = new Handler(){
			// Each published record opens the day's log file in append mode, writes to it and
			// closes it again.
			@Override
			public void publish(LogRecord logRecord) {
				
				// outside of DEBUG only SEVERE records are published
				if(!GProp.DEBUG && logRecord.getLevel() != Level.SEVERE) return;
				
				String record = new StringBuilder().
						append(logRecord.getSequenceNumber()).
						append(".\t").
						append(lrDateFormat.format(new Date(logRecord.getMillis()))).
						append("\t").
						append(logRecord.getLevel()).
						append("\t").
						append(logRecord.getSourceClassName()).
						append("\t").
						append(logRecord.getSourceMethodName()).
						append("\n").
						append(logRecord.getThrown() != null ? (logRecord.getThrown().toString() + "\n") : "").
						append(logRecord.getMessage()).toString().replace(LOGGER_TAG, "");
				
				// if record limit exceeded - remove the oldest record
				if(records.size() >= logRecordMaxNumber) 
					records.removeElementAt(0);
				records.add(record);
				synchronized (BackupLog.class) {
				try {
					// A stream is opened only when none is held. If opening fails, the record is
					// not written but the UI notification below still fires.
					if(logFileOS != null || obtainDescriptors()) {
						// Convert the string to a byte
				    	byte[] recordBytes = ("\n"+record).getBytes("UTF-8");
				    	// The leading newline keeps each record on its own line in the file.
				    	logFileOS.write(recordBytes);
				    	if(logRecord.getThrown() != null){
				    		logFileOS.write("\n".getBytes());
				    		// When there is a throwable, its stack trace follows the record text
				    		// in the same file.
				    		logRecord.getThrown().printStackTrace(new PrintStream(logFileOS));
				    	}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing after every record means the next write reopens by name. After
					// midnight, writing therefore moves to the new yyMMdd file.
					try {
						if(logFileOS != null)
						logFileOS.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// the stream is closed, so it has to be reopened for the next record
					logFileOS = null;
				}
				}
				
				//do notification
				if(handler != null) {
					handler.sendEmptyMessage(LOG_CHANGED);
				} 
			}

			/**
			 * Flushes all of the internal buffers and their contents out to the
			 * sdcard file
			 */
			@Override
			public void flush() {
				try {
					if(logFileOS != null)
					logFileOS.flush();
				} catch (IOException ex) {
				}
			}
			/** Closes the log file stream */
			@Override
			public void close() throws SecurityException {
				try {
					if(logFileOS != null)
					logFileOS.close();
				} catch (IOException ex) {
				}
			}
		};

		// Add handler to logger
		BackupLog.logger.addHandler(loggerHandler);
	}
	
	/**
	 * Opens rootPath/<yyMMdd>.log for appending and creates the directory if needed. Returns false
	 * on any failure instead of throwing.
	 */
	private static synchronized boolean obtainDescriptors() {
		if (logFileOS != null) {
			return true;
		}
		try {
			if (logFileDir == null) {
				logFileDir = new File(rootPath);
			}
			if (!logFileDir.exists()) {
				logFileDir.mkdirs();
			}
			logFileOS = new FileOutputStream(logFileDir.getAbsolutePath()
					+ File.separator
					+ fileDateFormat.format(new Date(System.currentTimeMillis()))
					+ ".log", true);
			return true;
			
		} catch (Exception e) {
			Log.e("BackupLog", "Unable to create log file.");
			return false;
		}
	}

	/**
	 * Validates if the logger to be turned ALL(only in debug mode) or SEVERE(only in non debug mode)
	 */
	private static void validateDebugState() {
		// The level is reapplied on every log call, so a change to GProp.DEBUG takes effect at the
		// next call.
		if (GProp.DEBUG) {
			logger.setLevel(Level.ALL);
			//this method can be called by any logger so let's start recording the situation in the outer file anyway
			obtainDescriptors();
		} else { //when debug option is off only SEVERE records pass
			logger.setLevel(Level.SEVERE);
		}
	}
	
	/**
	 * This handler gets LOG_CHANGED after each published record. Passing null stops the
	 * notifications.
	 */
	public static void setHandler(android.os.Handler handler) {
		BackupLog.handler = handler;
		if(handler != null){
			// notify the new handler right away
			handler.sendEmptyMessage(LOG_CHANGED);
		}
	}
	
	/**
	 * Logs a message with the given level
	 */
	public static void log(Level level, String text) {
		// Every exception is swallowed, so a logging failure never reaches the caller.
		try {
			validateDebugState();
			logger.log(level, LOGGER_TAG + text);
		} catch (Exception e) {
		}
	}
	/**
	 * Logs a message and a throwable with the given level
	 */
	public static void log(Level level, String text, Throwable thrown) {
		try {
			validateDebugState();
			logger.log(level, LOGGER_TAG + text, thrown);
		} catch (Exception e) {
		}
	}

	/**
	 * Logs a message with the given level, source class and method
	 */
	public static void log(Level level, Class<?> sourceClass,
			String sourceMethod, String text) {
		try {
			validateDebugState();
			logger.logp(level, sourceClass.getCanonicalName(), sourceMethod,
					LOGGER_TAG + text);
		} catch (Exception e) {
		}
	}
	/**
	 * Logs a message and a throwable with the given level, source class and method
	 */
	public static void log(Level level, Class<?> sourceClass,
			String sourceMethod, String text, Throwable thrown) {
		try {
			validateDebugState();
			logger.logp(level, sourceClass.getCanonicalName(), sourceMethod,
					LOGGER_TAG + text, thrown);
		} catch (Exception e) {
		}
	}

	/**
	 * Logs an entering to method. Works with exiting method in order to count
	 * an execution time
	 */
	public static void entering(Class<?> sourceClass, String sourceMethod ) {
		// Unlike log(), entering and exiting do not catch exceptions.
		validateDebugState();
		long millis = System.currentTimeMillis();
		// Two calls that share a class and method name share one slot, so a nested or concurrent
		// entry overwrites the earlier start time.
		startTimes.put((sourceClass.getCanonicalName() + sourceMethod).hashCode(), millis);
		logger.logp(Level.INFO, sourceClass.getCanonicalName(), sourceMethod,
				LOGGER_TAG + String.format("ENTERING: [time: %tT]", millis));
	}

	/**
	 * Logs an exiting from a method with a performance estimation using
	 * an elapsed time counted with entering method
	 */
	public static void exiting(Class<?> sourceClass, String sourceMethod) {
		validateDebugState();
		Long start = startTimes.remove((sourceClass.getCanonicalName() + sourceMethod).hashCode());
		long currentMillis = System.currentTimeMillis();
		// An exit with no matching entry reports 0 elapsed and logs a warning instead of a
		// duration.
		long milis = start == null ? 0 : currentMillis - start;
		String text = start == null ? "log called with exiting without matching entering!" :
			String.format("EXITING: [elapsed: %02d:%02d:%02d:%03d] ", milis / 3600000, (milis / 60000) % 60, (milis / 1000) % 60, milis % 1000);
		logger.logp(Level.INFO, sourceClass.getCanonicalName(), sourceMethod, text);
	}
}
