package sdk.autopilot.core.report;

import android.util.Log;

/**
 * Reports errors of release builds to the log, whether or not AutopilotLog is enabled.
 */
public class ErrorReporter {

    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(Throwable throwable) {
        Log.e("Autopilot-Error", String.valueOf(throwable.getMessage()), throwable);
    }
}
