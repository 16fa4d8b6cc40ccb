/*
 * Reports each activity start and stop to the session content provider, so that SessionController
 * does the session counting after SessionProvider.call passes the calls on. Callbacks other than
 * started and stopped do nothing. An activity whose class name is in the ignore set produces no
 * call. Every other activity is sent under a key that includes its identity hash, so its stop
 * matches its own start.
 */
package net.vallara.autopilot.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;

import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.ProviderUtils;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Copy of the ignored class names, matched against the plain class name and not against the
     * per-instance key.
     */
    private HashSet<String> mActivityClassNames;

    public ActivityLifecycleTracker(List<String> ignoredActivities) {
        mActivityClassNames = new HashSet<>(ignoredActivities);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        String name = activity.getClass().getName();
        // The same instance gives the same key in onActivityStopped, for example
        // "com.example.MainActivity@1b2c3d", which SessionController adds here and removes there.
        String activityClassUniqueName = buildActivityKey(activity);
        AutopilotLog.logDebug("AutopilotActivityLifecycleCallbacks", "onActivityStart()  activity name = " + name);
        if (mActivityClassNames.contains(activity.getClass().getName())) {
            AutopilotLog.logDebug("AutopilotActivityLifecycleCallbacks", "onActivityStarted() mActivityClassNames contain this activity name = " + activityClassUniqueName);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(SessionProvider.EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME, activityClassUniqueName);
        // Blocking call on the thread that delivers lifecycle callbacks; callProvider retries
        // while the provider replies null.
        ProviderUtils.callProvider(activity, SessionProvider.getSessionUri(activity), "CALL_SESSION_ON_ACTIVITY_START", null, bundle);
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        String name = activity.getClass().getName();
        String activityClassUniqueName = buildActivityKey(activity);
        AutopilotLog.logDebug("AutopilotActivityLifecycleCallbacks", "onActivityStopped()  activity name = " + name);
        // This ignore check must match the one in onActivityStarted; if only one side skipped a
        // class, its start or stop would reach the controller without its pair.
        if (mActivityClassNames.contains(activity.getClass().getName())) {
            AutopilotLog.logDebug("AutopilotActivityLifecycleCallbacks", "onActivityStopped() mActivityClassNames contain this activity name = " + activityClassUniqueName);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(SessionProvider.EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME, activityClassUniqueName);
        // The key must equal the one sent at start, or the controller only logs an unknown key and
        // the foreground count stays up.
        ProviderUtils.callProvider(activity, SessionProvider.getSessionUri(activity), "CALL_SESSION_ON_ACTIVITY_STOP", null, bundle);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {}

    // Class name plus identity hash, so that several instances of one activity class are told apart
    private static String buildActivityKey(Activity activity) {
        return activity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(activity));
    }
}
