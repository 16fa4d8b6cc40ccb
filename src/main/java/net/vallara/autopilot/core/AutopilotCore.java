package net.vallara.autopilot.core;

import android.app.Application;
import android.content.Context;

import java.util.Collections;

import net.vallara.autopilot.session.ActivityLifecycleTracker;
import net.vallara.autopilot.session.SessionController;
import net.vallara.autopilot.session.SessionEventReporter;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AutopilotLog;

/**
 * Process-wide SDK start: keeps the application context, turns logging on in debuggable apps,
 * tracks activity starts and stops, and forwards session events to AutopilotProvider.
 */
public class AutopilotCore {

    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * Runs once per application context; a call with the context already kept does nothing.
     */
    public static synchronized void initialize(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        if (appContext == context) {
            return;
        }
        context = appContext;
        AutopilotLog.setEnabled(AppUtils.isDebuggable(appContext));
        ((Application) appContext).registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(Collections.<String>emptyList()));
        SessionController.getInstance(appContext).addListener(new SessionEventReporter(appContext));
    }
}
