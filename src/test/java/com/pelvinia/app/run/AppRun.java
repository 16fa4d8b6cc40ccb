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
        sdkUp();
        launcherStarts();
        sdkSessionStarted();
        hostEvent();
        configFetch();
        eventLogged();
        launcherStopsAndSessionTimesOut();
        sdkSessionEnds();
        eventUploaded();
        report();
    }

    void applicationUp() {
        context = AppContext.getContext();
        assertNotNull("Application not created", context);
        print("application " + context.getClass().getName() + " up, process " + AppContext.getProcessName()
                + ", main process " + AppContext.isMainProcess() + ", session source " + AppContext.getSessionInfo().source);
        print("consent: gdpr user " + GdprConsentManager.isGdprUser() + ", state " + GdprConsentManager.getConsentState());
    }

    private net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent sdkTimer;
    private final java.util.List<String> sdkTimerEvents = new java.util.concurrent.CopyOnWriteArrayList<>();

    static void sdkPrint(String line) {
        System.out.println("[sdk] " + line);
    }

    /** The manifest's providers are up and AutopilotProvider has loaded both registries. */
    void sdkUp() throws Exception {
        net.vallara.autopilot.core.module.AccountManager accounts =
                net.vallara.autopilot.core.AutopilotTestSupport.providerAccounts(context);
        assertNotNull("AutopilotProvider not created", accounts);
        android.content.ContentProviderClient session = context.getContentResolver().acquireContentProviderClient(
                net.vallara.autopilot.session.SessionProvider.getSessionUri(context));
        assertNotNull("SessionProvider not created", session);
        session.close();
        sdkTimer = accounts.getModuleRegistry().getService(
                net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent.class);
        assertNotNull(sdkTimer);
        sdkTimer.addListener(new net.vallara.autopilot.core.module.service.remote.session.PopupTopicListener() {
            @Override
            public void onStart() {
                sdkTimerEvents.add("start");
            }

            @Override
            public void onEnterBackground(long timestamp) {
                sdkTimerEvents.add("background");
            }
        });
        sdkPrint("providers created: AutopilotProvider (SDK context " + (net.vallara.autopilot.core.AutopilotCore.getContext() != null)
                + ") and SessionProvider; registries loaded: shared " + accounts.getModuleRegistry().getClass().getSimpleName()
                + ", accounts " + accounts.getRegistries().size() + " (default " + accounts.getDefaultRegistry().getClass().getSimpleName()
                + "); session timer " + sdkTimer.getClass().getSimpleName());
    }

    /** The launcher's start went ActivityLifecycleTracker -> SessionProvider -> SessionController -> AutopilotProvider. */
    void sdkSessionStarted() throws Exception {
        for (int i = 0; i < 400 && !sdkTimerEvents.contains("start"); i++) {
            Thread.sleep(25);
        }
        assertTrue("the SDK session did not start", sdkTimerEvents.contains("start"));
        sdkPrint("activity start -> SessionProvider -> SessionController foreground -> CALL_SESSION_ENTER_FOREGROUND, CALL_SESSION_START:"
                + " timer running " + sdkTimer.isRunning() + ", session id " + sdkTimer.getSessionId());
    }

    /** The launcher's stop sent the SDK to the background; its session ends after the configured delay. */
    void sdkSessionEnds() throws Exception {
        for (int i = 0; i < 400 && !sdkTimerEvents.contains("background"); i++) {
            Thread.sleep(25);
        }
        assertTrue("the SDK session did not go to the background", sdkTimerEvents.contains("background"));
        long delay = context.getContentResolver().call(net.vallara.autopilot.core.AutopilotProvider.getUri(context),
                "CALL_GET_SESSION_END_DELAY", null, new android.os.Bundle()).getLong("EXTRA_GET_SESSION_END_DELAY");
        sdkPrint("activity stop -> SessionController background -> CALL_SESSION_ENTER_BACKGROUND: timer running "
                + sdkTimer.isRunning() + "; end delay " + delay + " ms");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(delay));
        for (int i = 0; i < 400 && sdkTimer.getSessionId() != null; i++) {
            Thread.sleep(25);
        }
        assertEquals(null, sdkTimer.getSessionId());
        sdkPrint("after the delay -> CALL_SESSION_END: session closed, timer events " + sdkTimerEvents);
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

    /** The SDK fetches its remote config from the stand-in server once the user grants GDPR consent. */
    void configFetch() throws Exception {
        standin.server.StandInServer server = standin.server.StandInServer.start();
        try {
            android.net.Uri sdk = net.vallara.autopilot.core.AutopilotProvider.getUri(context);
            // The SDK is up (its bundled config applied) before the debug fetch URL is set.
            context.getContentResolver().acquireContentProviderClient(sdk).close();
            String url = server.getBaseUrl() + "/integration/autopilot/v5/get";
            context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE).edit()
                    .putString("prefs_key_remote_config_download_url", url).commit();
            System.out.println("[config] stand-in server up, app's fetch URL " + url);
            System.out.println("[config] bundled config: topic-1002 color " + topicString(sdk, "topic-1002", "color"));
            final java.util.List<String[]> finished = new java.util.ArrayList<>();
            context.registerReceiver(new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    finished.add(intent.getStringArrayExtra("EXTRA_UPDATE_TOPICS"));
                }
            }, new android.content.IntentFilter("net.vallara.autopilot.CONFIG_FETCH_FINISHED"));
            android.os.Bundle gdpr = new android.os.Bundle();
            gdpr.putBoolean("EXTRA_KEY_GDPR_STATE_VALUE", true);
            context.getContentResolver().call(sdk, "CALL_UPDATE_USER_STATE", null, gdpr);
            for (int i = 0; i < 400 && (server.getConfigAnswers().isEmpty() || finished.isEmpty()); i++) {
                idleMain();
                Thread.sleep(25);
            }
            System.out.println("[config] requests received " + server.getConfigRequests().size() + ", answers sent "
                    + server.getConfigAnswers().size());
            assertEquals(1, server.getConfigAnswers().size());
            com.google.gson.JsonObject data = server.getConfigAnswers().get(0).getAsJsonObject("data");
            System.out.println("[config] served topics " + data.getAsJsonObject("topics").keySet() + ", uids " + data.get("uids")
                    + ", timestamp " + data.get("timestamp"));
            System.out.println("[config] CONFIG_FETCH_FINISHED for " + (finished.isEmpty() ? "nothing" : java.util.Arrays.toString(finished.get(0))));
            String title = topicString(sdk, "topic-1001", "title");
            System.out.println("[config] topic-1001 title now '" + title + "', first login timestamp " + context.getSharedPreferences(
                    "PREFS_AUTO_PILOT", Context.MODE_PRIVATE).getLong("prefs_key_first_login_timestamp", 0));
            assertEquals(data.getAsJsonObject("topics").getAsJsonObject("topic-1001").getAsJsonObject("variations")
                    .getAsJsonObject("title").get("value").getAsString(), title);
        } finally {
            server.stop();
        }
    }

    private standin.server.StandInServer eventServer;

    /** An SDK event logged through CALL_LOG_EVENT after the first config goes to the account's event store. */
    void eventLogged() throws Exception {
        eventServer = standin.server.StandInServer.start();
        String url = eventServer.getBaseUrl() + "/integration/autopilot/v5/submit";
        context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE).edit()
                .putString("prefs_key_remote_config_upload_url", url).commit();
        System.out.println("[events] stand-in server up, app's submit URL " + url);
        android.os.Bundle extras = new android.os.Bundle();
        extras.putString("EXTRA_KEY_ACCOUNT_ID", "");
        extras.putParcelable("EXTRA_KEY_EVENT", net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.AutopilotEvent
                .newBuilder("AppRun_sdk_event").setValue(1.0).build());
        context.getContentResolver().call(net.vallara.autopilot.core.AutopilotProvider.getUri(context), "CALL_LOG_EVENT", null, extras);
        System.out.println("[events] logged AppRun_sdk_event through CALL_LOG_EVENT; sent so far " + eventServer.getSubmitHandler().getEvents().size());
    }

    /** Going to the background and ending the session upload the stored events to the stand-in server. */
    void eventUploaded() throws Exception {
        try {
            standin.server.SubmitHandler submit = eventServer.getSubmitHandler();
            java.util.List<String> names = new java.util.ArrayList<>();
            for (int i = 0; i < 400 && !names.contains("AppRun_sdk_event"); i++) {
                Thread.sleep(25);
                names.clear();
                for (com.google.gson.JsonObject event : submit.getEvents()) {
                    names.add(event.get("name").getAsString());
                }
            }
            System.out.println("[events] upload requests " + submit.getReasons() + " with " + submit.getRequestSizes() + " events");
            System.out.println("[events] server stored " + names.size() + " events: " + names);
            assertTrue("AppRun_sdk_event was not uploaded", names.contains("AppRun_sdk_event"));
        } finally {
            eventServer.stop();
        }
    }

    private String topicString(android.net.Uri sdk, String topicId, String variation) {
        android.os.Bundle in = new android.os.Bundle();
        in.putString("EXTRA_KEY_TOPIC_ID", topicId);
        android.os.Bundle out = context.getContentResolver().call(sdk, "CALL_GET_TOPIC_CONFIG", null, in);
        out.setClassLoader(net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.TopicConfig.class.getClassLoader());
        net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.TopicConfig config = out.getParcelable("EXTRA_KEY_TOPIC_CONFIG");
        return config == null ? null : config.getString(context, variation, "");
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
