/*
 * Treats a session as the span in which at least one activity is started, counting activities as
 * they start and stop. The first start loads and persists the session count, starts analytics and
 * broadcasts SESSION_START. When the count returns to zero, a home or back press ends the session
 * at once; otherwise an AlarmManager alarm or main-looper task ends it after a configured timeout
 * unless another activity starts first. Ending persists usage time, end time and version info,
 * then broadcasts SESSION_END. The lifecycle methods and the singleton accessor are synchronized.
 */
package com.pelvinia.app.framework.inner;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.install.AppVersion;
import app.analytics.AnalyticsFacade;
import app.timing.RepeatingTask;
import lib.common.support.utils.PreferenceStore;
import lib.common.support.utils.VersionInfo;

import com.pelvinia.app.framework.AppContext;
import com.pelvinia.common.config.ConfigAccessor;

public class SessionManager
{
	/**
	 * Created on the first getInstance call and kept for the process lifetime.
	 */
	private static SessionManager instance;
	private AlarmManager alarmManager;
	private PendingIntent sessionEndPendingIntent;
	private RepeatingTask delayedTaskScheduler;
	private HomeKeyMonitor homeKeyMonitor;
	private Context context;
	private int sessionCount;
	/**
	 * Activities started but not yet stopped; clamped at zero on stop.
	 */
	private int activityCounter;
	private long currentSessionStartTime;
	/**
	 * Whole seconds summed over all ended sessions, loaded from and written back to the store.
	 */
	private float totalUsageSeconds;
	private long firstSessionStartTime;
	private boolean sessionActive = false;
	/**
	 * Serves both as the on/off flag and as the lock object for both broadcast blocks.
	 */
	private Boolean sessionBroadcastsEnabled = Boolean.valueOf(true);
	/**
	 * Per-instance, so version info is written only at the first session end in this process.
	 */
	private boolean versionInfoSaved;
	
	private SessionManager(Context context)
	{
		this.context = context;
		// Zero means no session has ever started; loadSessionInfo fills it in on the first start.
		this.firstSessionStartTime = PreferenceStore.getInstance(context).getLong("hs.app.session.first_session_start_time", 0L);
		this.totalUsageSeconds = PreferenceStore.getInstance(context).getFloat("hs.app.session.total_usage_seconds", 0.0F);
		this.homeKeyMonitor = new HomeKeyMonitor(context);
		
		this.alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		this.delayedTaskScheduler = new RepeatingTask();
		Intent intent = new Intent("bf.app.session.PENDING_SESSION_END");
		intent.setPackage(context.getPackageName());
		// Request code 0 and the same intent instance are reused for both set and cancel, so
		// cancel removes the alarm set in onActivityStopped.
		this.sessionEndPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	
	public static synchronized SessionManager getInstance(Context context)
	{
		// The context argument is only used on creation; later calls ignore it, and null falls
		// back to AppContext.
		if (instance == null)
		{
			if (context == null) {
				context = AppContext.getContext();
			}
			instance = new SessionManager(context);
		}
		return instance;
	}
	
	private void loadSessionInfo()
	{
		this.currentSessionStartTime = System.currentTimeMillis();
		// Incremented and written immediately, e.g. stored 4 makes this session 5 and stores 5.
		this.sessionCount = (1 + PreferenceStore.getInstance(this.context).getInt("hs.app.session.total_session_count", 0));
		PreferenceStore.getInstance(this.context).putInt("hs.app.session.total_session_count", this.sessionCount);
		if (this.firstSessionStartTime <= 0L)
		{
			this.firstSessionStartTime = this.currentSessionStartTime;
			PreferenceStore.getInstance(this.context).putLong("hs.app.session.first_session_start_time", this.firstSessionStartTime);
		}
	}
	
	private void saveSessionInfo()
	{
		long now = System.currentTimeMillis();
		// Long division happens before the float conversion, so e.g. 2999 ms adds 2 seconds.
		float sessionDuration = (now - this.currentSessionStartTime) / 1000L;
		this.totalUsageSeconds += sessionDuration;
		PreferenceStore.getInstance(this.context).putFloat("hs.app.session.total_usage_seconds", this.totalUsageSeconds);
		PreferenceStore.getInstance(this.context).putLong("hs.app.session.last_session_end_time", now);
		// Before this first write in a process, the stored info comes from an earlier run;
		// isNewVersion compares against it.
		if (!this.versionInfoSaved)
		{
			VersionInfo versionInfo = new VersionInfo();
			versionInfo.versionCode = AppVersion.getVersionCode();
			versionInfo.versionName = AppVersion.getVersionName();
			versionInfo.osVersion = AppVersion.getOsVersion();
			PreferenceStore.getInstance(this.context).putString("bf.app.session.LAST_VERSION_INFO", versionInfo.toString());
			this.versionInfoSaved = true;
		}
	}
	
	private void startSession()
	{
		// A start arriving while a session is still active, e.g. during a pending timeout,
		// continues that session.
		if (this.sessionActive)
		{
			return;
		}
		this.sessionActive = true;
		
		loadSessionInfo();
		AnalyticsFacade.startIfAccepted();
		synchronized (this.sessionBroadcastsEnabled)
		{
			if (this.sessionBroadcastsEnabled.booleanValue())
			{
				Intent sessionIntent = new Intent("bf.app.session.SESSION_START");
				sessionIntent.setPackage(this.context.getPackageName());
				// The session id sent is the running session count.
				sessionIntent.putExtra("bf.app.session.SESSION_ID", this.sessionCount);
				sendBroadcastSafely(sessionIntent);
				// The default false means the diverse broadcast is sent unless config
				// AppManageDiverseSession is true.
				if (!ConfigAccessor.getBoolean(false, new String[]{"libCommons", "DiverseSession", "AppManageDiverseSession"}))
				{
					Intent diverseIntent = new Intent("bf.diverse.session.SESSION_START");
					diverseIntent.setPackage(this.context.getPackageName());
					sendBroadcastSafely(diverseIntent);
				}
			}
		}
	}
	
	public synchronized void onSessionTimeout()
	{
		// Ends the pending session only: a stale timeout while an activity is visible, or with no
		// session active (endSession's guard), ends nothing.
		if (this.activityCounter == 0)
		{
			endSession();
		}
	}
	
	public int getSessionCount()
	{
		return this.sessionCount;
	}
	
	public long getFirstSessionStartTime()
	{
		return this.firstSessionStartTime;
	}
	
	public float getTotalUsageSeconds()
	{
		return this.totalUsageSeconds;
	}
	
	public boolean isNewVersion()
	{
		// With no active session this is false; otherwise e.g. stored version code 41 with current
		// 42 gives true.
		if (!isSessionActive()) {
			return false;
		}
		VersionInfo versionInfo = VersionInfo.parse(PreferenceStore.getInstance(this.context).getString("bf.app.session.LAST_VERSION_INFO", null));
		if (versionInfo != null) {
			return AppVersion.getVersionCode() > versionInfo.versionCode;
		}
		return false;
	}
	
	public boolean isSessionActive()
	{
		return this.sessionActive;
	}
	
	public synchronized void onActivityStarted(Activity activity)
	{
		try
		{
			// Any pending timeout is cancelled and a fresh RepeatingTask replaces the cancelled
			// one; failures are printed and the counting below still runs.
			this.delayedTaskScheduler.cancel();
			this.delayedTaskScheduler = new RepeatingTask();
			this.alarmManager.cancel(this.sessionEndPendingIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (this.activityCounter == 0)
		{
			// Only the transition from zero activities registers the monitor and starts a session.
			this.homeKeyMonitor.register();
			startSession();
		}
		this.activityCounter += 1;
	}
	
	public synchronized void onActivityStopped(Activity activity, boolean backPressed)
	{
		this.activityCounter -= 1;
		if (this.activityCounter < 0) {
			this.activityCounter = 0;
		}
		if (this.activityCounter == 0)
		{
			this.homeKeyMonitor.unregister();
			// The flag is read after unregister, which leaves it as latched since register.
			if ((this.homeKeyMonitor.isHomeKeyPressed()) || (backPressed))
			{
				endSession();
			}
			else
			{
				// The session ends after a configurable timeout unless another activity starts first
				int timeoutMillis = ConfigAccessor.getInt(10, new String[]{"System", "SessionEndConfig", "Timeout"}) * 1000;
				// TriggerType 1 (the default) uses a non-wakeup ELAPSED_REALTIME alarm; any other
				// value schedules on the main looper. The default timeout of 10 gives 10000 ms.
				if (ConfigAccessor.getInt(1, new String[]{"System", "SessionEndConfig", "TriggerType"}) == 1)
				{
					try
					{
						this.alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + timeoutMillis, this.sessionEndPendingIntent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					this.delayedTaskScheduler.schedule(new Runnable()
					{
						public void run()
						{
							// onSessionTimeout rechecks the activity count, so a start that raced
							// the timer keeps the session.
							SessionManager.this.onSessionTimeout();
						}
					}, timeoutMillis, new Handler(Looper.getMainLooper()));
				}
			}
		}
	}
	
	public synchronized void endSession()
	{
		if (!this.sessionActive) {
			return;
		}
		// Saved before sessionActive is cleared; the early return above makes a second call a
		// no-op.
		saveSessionInfo();
		AnalyticsFacade.startTracking();
		this.sessionActive = false;
		synchronized (this.sessionBroadcastsEnabled)
		{
			if (this.sessionBroadcastsEnabled.booleanValue())
			{
				Intent sessionIntent = new Intent("bf.app.session.SESSION_END");
				sessionIntent.setPackage(this.context.getPackageName());
				sessionIntent.putExtra("bf.app.session.SESSION_ID", this.sessionCount);
				sendBroadcastSafely(sessionIntent);
				if (!ConfigAccessor.getBoolean(false, new String[]{"libCommons", "DiverseSession", "AppManageDiverseSession"}))
				{
					Intent diverseIntent = new Intent("bf.diverse.session.SESSION_END");
					diverseIntent.setPackage(this.context.getPackageName());
					sendBroadcastSafely(diverseIntent);
				}
			}
		}
		// Both timers are cancelled so a session ended by home or back leaves no pending timeout
		// behind.
		this.alarmManager.cancel(this.sessionEndPendingIntent);
		this.delayedTaskScheduler.cancel();
	}
	
	private void sendBroadcastSafely(Intent intent)
	{
		// Exceptions are printed rather than thrown so a failed broadcast cannot abort session
		// bookkeeping.
		try
		{
			this.context.sendBroadcast(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
