/*
 * Static entry points that forward activity start and stop events to the SessionManager singleton
 * and expose its session statistics. Start and stop are synchronized on this class; the create and
 * destroy hooks do nothing.
 */
package com.pelvinia.app.framework;

import android.app.Activity;

import com.pelvinia.app.framework.inner.SessionManager;

public class SessionLifecycle
{
    public static synchronized void onActivityStarted(Activity activity)
    {
        // Passes the application context so the singleton, if created here, keeps that rather than
        // the activity.
        SessionManager.getInstance(activity.getApplicationContext()).onActivityStarted(activity);
    }

    public static synchronized void onActivityStopped(Activity activity, boolean backPressed)
    {
        // backPressed true makes the session end as soon as the last started activity stops,
        // without a timeout.
        SessionManager.getInstance(activity.getApplicationContext()).onActivityStopped(activity, backPressed);
    }

    public static synchronized void onActivityCreated(Activity activity)
    {
    }

    public static synchronized void onActivityDestroyed(Activity activity)
    {
    }

    public static float getTotalUsageSeconds()
    {
        // Statistic getters use AppContext's context, which only matters if this call creates the
        // singleton.
        return SessionManager.getInstance(AppContext.getContext()).getTotalUsageSeconds();
    }

    public static int getSessionCount()
    {
        return SessionManager.getInstance(AppContext.getContext()).getSessionCount();
    }

    public static boolean isSessionActive()
    {
        return SessionManager.getInstance(AppContext.getContext()).isSessionActive();
    }

    public static boolean isNewVersion()
    {
        return SessionManager.getInstance(AppContext.getContext()).isNewVersion();
    }

    public static long getFirstSessionStartTime()
    {
        return SessionManager.getInstance(AppContext.getContext()).getFirstSessionStartTime();
    }
}
