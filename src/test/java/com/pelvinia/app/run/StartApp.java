package com.pelvinia.app.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app in its host (Robolectric) through AppRun and exits with 0 when the run succeeded,
 * 1 otherwise.
 */
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[run] FAILED " + failure.getTestHeader() + ": " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.out.println("[run] " + (result.wasSuccessful() ? "OK" : "FAILED"));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
