// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.util;

import android.util.Log;

/**
 * Stand-in for the MCE SDK's logger: writes to the Android log, leaving out messages below the
 * configured level.
 */
public class Logger {

    public enum LogLevel {
        error(Log.ERROR),
        warn(Log.WARN),
        info(Log.INFO),
        debug(Log.DEBUG),
        verbose(Log.VERBOSE);

        private final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    public enum LogEvent {
        SDK_REG
    }

    private static volatile int minPriority = Log.DEBUG;

    /**
     * A null level keeps the default, debug.
     */
    public static void setLogLevel(LogLevel level) {
        minPriority = (level == null) ? Log.DEBUG : level.priority;
    }

    public static void v(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void d(String tag, String message, Throwable t) {
        log(Log.DEBUG, tag, message, t);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable t) {
        log(Log.ERROR, tag, message, t);
    }

    /**
     * Logs a milestone of the SDK, such as its registration, with its outcome and details.
     */
    public static void event(LogEvent event, String status, String details) {
        log(Log.INFO, "MceEvent", event + " " + status + ": " + details, null);
    }

    /**
     * Logs a value of the SDK's profile, such as a new channel or registration id.
     */
    public static void writeToProfile(String key, String value) {
        log(Log.DEBUG, "MceProfile", key + " = " + value, null);
    }

    private static void log(int priority, String tag, String message, Throwable t) {
        if (priority < minPriority) {
            return;
        }
        Log.println(priority, tag, (t == null) ? message : message + '\n' + Log.getStackTraceString(t));
    }
}
