/*
 * Turns internal failures into AssertionErrors, which are thrown in debuggable builds and handed
 * to ErrorReporter otherwise. The hint variants append a fixed support message and delegate, and
 * the two-argument reportAssertion passes a null cause.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import sdk.autopilot.core.report.ErrorReporter;

public class AssertionReporter {
    /**
     * Set to true by AutopilotLog.setEnabled.
     */
    public static boolean configured = false;

    public static void reportAssertion(Context context, String message) throws AssertionError {
        reportAssertion(context, message, null);
    }

    public static void reportAssertionWithHint(Context context, String message) {
        String autopilotHint = "the AssertionError indicated a bug in Autopilot SDK. Please contract Autopilot Support Team to report the bug";
        if (!TextUtils.isEmpty(message)) {
            // "bad state" becomes "bad state, " followed by the hint; a null or empty message
            // leaves only the hint.
            message += ", ";
        } else {
            message = "";
        }
        AssertionReporter.reportAssertion(context, message + autopilotHint);
    }

    public static void reportAssertion(Context context, String message, Throwable throwable) throws AssertionError {
        AssertionError assertionError;
        // The (String, Throwable) constructor exists only from API 19, so older devices lose the
        // cause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            assertionError = new AssertionError(message, throwable);
        } else {
            assertionError = new AssertionError(message);
        }

        // Debuggable builds fail fast, release builds only report
        if (AppUtils.isDebuggable(context)) {
            // isDebuggable returns false for a null context, so such a call reports the error
            // instead of throwing it.
            throw assertionError;
        } else {
            ErrorReporter.getInstance().report(assertionError);
        }
    }

    public static void reportAssertionWithHint(Context context, String message, Throwable throwable) {
        String autopilotHint = "the AssertionError indicated a bug in Autopilot SDK. Please contract Autopilot Support Team to report the bug";
        if (!TextUtils.isEmpty(message)) {
            message += ", ";
        } else {
            message = "";
        }
        AssertionReporter.reportAssertion(context, message + autopilotHint, throwable);
    }

}
