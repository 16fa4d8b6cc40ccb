/*
 * Gates all SDK logging on one volatile flag: every method goes through log, which writes to
 * Logcat with Log.println only while enabled is true. d is an alias for logDebug, and the
 * one-argument logDebug passes a null tag.
 */
package net.vallara.autopilot.utils;

import android.util.Log;

public class AutopilotLog {
    private static volatile boolean enabled = false;

    public static void logDebug(String tag, String message) {
        AutopilotLog.log(Log.DEBUG, tag, message);
    }

    public static void d(String tag, String message) {
        AutopilotLog.logDebug(tag, message);
    }

    public static void logWarning(String tag, String message) {
        AutopilotLog.log(Log.WARN, tag, message);
    }

    public static void logError(String tag, String message) {
        AutopilotLog.log(Log.ERROR, tag, message);
    }

    public static void logDebug(String message) {
        AutopilotLog.log(Log.DEBUG, null, message);
    }

    public static void setEnabled(boolean enable) {
        // This also marks AssertionReporter as configured, whatever value is passed.
        AutopilotLog.enabled = enable;
        AssertionReporter.configured = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static void log(int priority, String tag, String message) {
        if (AutopilotLog.enabled) {
            Log.println(priority, tag, message);
        }
    }
}
