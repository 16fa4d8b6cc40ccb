package com.pelvinia.app.framework;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import lib.common.support.utils.PreferenceStore;

/**
 * The host Application. Keeps the application context for the framework's static entry points
 * and sets up GDPR consent once per process.
 */
public class AppContext extends Application
{
	private static Context context;
	private static String processName;
	private static SessionInfo sessionInfo = new SessionInfo();

	/**
	 * source is 1 on the first launch of a fresh install (no session counted yet), else 0.
	 */
	public static class SessionInfo
	{
		public int source;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
		// Application.getProcessName exists from API 28; earlier it is looked up by pid.
		processName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : findProcessName();
		if (TextUtils.isEmpty(processName))
		{
			processName = getPackageName();
		}
		SessionInfo info = new SessionInfo();
		info.source = PreferenceStore.getInstance(context).contains("hs.app.session.total_session_count") ? 0 : 1;
		sessionInfo = info;
		GdprConsentManager.init();
	}

	private String findProcessName()
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null && activityManager.getRunningAppProcesses() != null)
		{
			for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses())
			{
				if (info.pid == Process.myPid())
				{
					return info.processName;
				}
			}
		}
		return null;
	}

	public static Context getContext()
	{
		return context;
	}

	public static String getProcessName()
	{
		return processName;
	}

	public static boolean isMainProcess()
	{
		return context != null && TextUtils.equals(processName, context.getPackageName());
	}

	public static SessionInfo getSessionInfo()
	{
		return sessionInfo;
	}
}
