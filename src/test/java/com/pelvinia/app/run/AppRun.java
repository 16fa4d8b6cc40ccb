package com.pelvinia.app.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.analytics.AnalyticsFacade;

import com.pelvinia.app.framework.AppContext;
import com.pelvinia.app.framework.GdprConsentManager;
import com.pelvinia.app.framework.SessionLifecycle;
import com.pelvinia.common.config.ConfigAccessor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lib.common.support.utils.BackgroundExecutor;
import lib.common.support.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Runs the app once in Robolectric, its host here: the manifest's Application and components come
 * up, the launcher activity starts and stops, the session ends by its timeout alarm, and the run
 * prints what the app did. Each step is one method; further steps (the SDK's) go into run().
 * Not named *Test, so surefire leaves it to StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private Context context;
    private ActivityController<? extends Activity> launcher;

    static void print(String line) {
        System.out.println("[host] " + line);
    }

    @Test
    public void run() throws Exception {
        applicationUp();
        launcherStarts();
        hostEvent();
        launcherStopsAndSessionTimesOut();
        report();
    }

    void applicationUp() {
        context = AppContext.getContext();
        assertNotNull("Application not created", context);
        print("application " + context.getClass().getName() + " up, process " + AppContext.getProcessName()
                + ", main process " + AppContext.isMainProcess() + ", session source " + AppContext.getSessionInfo().source);
        print("consent: gdpr user " + GdprConsentManager.isGdprUser() + ", state " + GdprConsentManager.getConsentState());
    }

    @SuppressWarnings("unchecked")
    void launcherStarts() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity", launch);
        Class<? extends Activity> launcherClass =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        launcher = Robolectric.buildActivity(launcherClass, launch).create().start().resume();
        idleMain();
        print("launcher " + launcherClass.getName() + " started: session active " + SessionLifecycle.isSessionActive()
                + ", session count " + SessionLifecycle.getSessionCount());
        assertTrue(SessionLifecycle.isSessionActive());
    }

    void hostEvent() throws Exception {
        AnalyticsFacade.logEventWithParams("AppRun_Opened", "step", "launcher");
        flushBackground();
        // The session is kept a little over a second so the usage shows in whole seconds.
        Thread.sleep(1100);
    }

    void launcherStopsAndSessionTimesOut() throws Exception {
        launcher.pause().stop();
        idleMain();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("no session end alarm", alarm);
        print("launcher stopped: session active " + SessionLifecycle.isSessionActive() + ", end alarm in "
                + (alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime()) / 1000 + " s");
        alarm.operation.send();
        idleMain();
        launcher.destroy();
        print("session end alarm fired: session active " + SessionLifecycle.isSessionActive());
        assertFalse(SessionLifecycle.isSessionActive());
    }

    void report() throws Exception {
        flushBackground();
        PreferenceStore prefs = PreferenceStore.getInstance(context);
        print("consent state " + GdprConsentManager.getConsentState());
        print("session count " + prefs.getInt("hs.app.session.total_session_count", 0)
                + ", usage seconds " + SessionLifecycle.getTotalUsageSeconds()
                + ", last version info " + prefs.getString("bf.app.session.LAST_VERSION_INFO", null));
        print("config " + ConfigAccessor.getConfigName() + ": SessionEndConfig.Timeout="
                + ConfigAccessor.getInt(10, "System", "SessionEndConfig", "Timeout")
                + ", TriggerType=" + ConfigAccessor.getInt(1, "System", "SessionEndConfig", "TriggerType")
                + ", SegmentName=" + ConfigAccessor.getString("NormalUser", "SegmentName")
                + ", 3rdChannel=" + ConfigAccessor.getString("GP", "libCommons", "Market", "3rdChannel")
                + ", AppManageDiverseSession=" + ConfigAccessor.getBoolean(false, "libCommons", "DiverseSession", "AppManageDiverseSession"));
        File events = new File(context.getFilesDir(), "analytics_events.log");
        int eventCount = events.exists() ? Files.readAllLines(events.toPath()).size() : 0;
        print("events logged " + eventCount + (eventCount > 0 ? ", first " + Files.readAllLines(events.toPath()).get(0) : ""));
        print("flyer flag " + prefs.getBoolean("com.ihs.should.send.flyer", false));
        assertEquals(1, prefs.getInt("hs.app.session.total_session_count", 0));
        assertTrue(SessionLifecycle.getTotalUsageSeconds() >= 1f);
        assertEquals(1, eventCount);
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void flushBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idleMain();
    }
}
