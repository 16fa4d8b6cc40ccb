/*
 * Drives one full app run as a single ordered test. run() calls the steps in sequence, and each
 * step relies on fields and state left by the ones before it, so they cannot be reordered or run
 * alone. Each step prints what it saw under a prefix naming its side: host, SDK, config or events.
 * An assertion stops the run at the first step that misses its expected state. The SDK's session
 * timer is observed through a listener, and StandInServer receives the config fetch and the event
 * upload until eventUploaded stops it.
 */
package com.pelvinia.app.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import app.analytics.AnalyticsFacade;

import com.google.gson.JsonObject;
import com.pelvinia.app.HostTestSupport;
import com.pelvinia.app.framework.AppContext;
import com.pelvinia.app.framework.GdprConsentManager;
import com.pelvinia.app.framework.SessionLifecycle;
import com.pelvinia.common.config.ConfigAccessor;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.common.support.utils.PreferenceStore;

import net.vallara.autopilot.core.AutopilotCore;
import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.service.remote.session.PopupTopicListener;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.AutopilotEvent;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.TopicConfig;
import net.vallara.autopilot.session.SessionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import standin.server.StandInServer;
import standin.server.SubmitHandler;

/**
 * Runs the app once in Robolectric, its host here: the manifest's Application and components come
 * up, the launcher activity starts and stops, the session ends by its timeout alarm, and the run
 * prints what the app did: the host's steps, and the SDK's providers, session, config fetch and
 * event upload against the stand-in server. Not named *Test, so surefire leaves it to StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * Set by applicationUp and used by every later step.
     */
    private Context context;
    /**
     * Kept from launcherStarts so launcherStopsAndSessionTimesOut can stop and destroy the same
     * activity.
     */
    private ActivityController<? extends Activity> launcher;

    static void print(String line) {
        System.out.println("[host] " + line);
    }

    @Test
    public void run() throws Exception {
        applicationUp();
        // sdkUp attaches the timer listener before launcherStarts, so the timer's start event is
        // recorded.
        sdkUp();
        launcherStarts();
        sdkSessionStarted();
        hostEvent();
        // configFetch creates the server that eventLogged and eventUploaded use, so it must come
        // before them.
        configFetch();
        eventLogged();
        launcherStopsAndSessionTimesOut();
        // sdkSessionEnds waits for the background event raised by the stop in the previous step.
        sdkSessionEnds();
        eventUploaded();
        // report runs last because it checks totals accumulated over the whole run.
        report();
    }

    void applicationUp() {
        context = AppContext.getContext();
        assertNotNull("Application not created", context);
        print("application " + context.getClass().getName() + " up, process " + AppContext.getProcessName()
                + ", main process " + AppContext.isMainProcess() + ", session source " + AppContext.getSessionInfo().source);
        // Prints consent as decided at Application start, before any step grants consent.
        print("consent: gdpr user " + GdprConsentManager.isGdprUser() + ", state " + GdprConsentManager.getConsentState());
    }

    private SessionTimerComponent sdkTimer;
    /**
     * A CopyOnWriteArrayList lets the listener callbacks and the waiting checks touch the list
     * from different threads without locking.
     */
    private final List<String> sdkTimerEvents = new CopyOnWriteArrayList<>();
    private StandInServer server;

    static void sdkPrint(String line) {
        System.out.println("[sdk] " + line);
    }

    /** The manifest's providers are up and AutopilotProvider has loaded both registries. */
    void sdkUp() throws Exception {
        AccountManager accounts = AutopilotTestSupport.providerAccounts(context);
        assertNotNull("AutopilotProvider not created", accounts);
        // A client for the session URI can be acquired only if SessionProvider is registered. It
        // is closed right away, since only its presence is checked.
        ContentProviderClient session = context.getContentResolver().acquireContentProviderClient(SessionProvider.getSessionUri(context));
        assertNotNull("SessionProvider not created", session);
        session.close();
        sdkTimer = accounts.getModuleRegistry().getService(SessionTimerComponent.class);
        assertNotNull(sdkTimer);
        // Records "start" and "background" so later steps can wait for each transition.
        sdkTimer.addListener(new PopupTopicListener() {
            @Override
            public void onStart() {
                sdkTimerEvents.add("start");
            }

            @Override
            public void onEnterBackground(long timestamp) {
                sdkTimerEvents.add("background");
            }
        });
        sdkPrint("providers created: AutopilotProvider (SDK context " + (AutopilotCore.getContext() != null)
                + ") and SessionProvider; registries loaded: shared " + accounts.getModuleRegistry().getClass().getSimpleName()
                + ", accounts " + accounts.getRegistries().size() + " (default " + accounts.getDefaultRegistry().getClass().getSimpleName()
                + "); session timer " + sdkTimer.getClass().getSimpleName());
    }

    /** The launcher's start went ActivityLifecycleTracker -> SessionProvider -> SessionController -> AutopilotProvider. */
    void sdkSessionStarted() throws Exception {
        // Waits until the timer reports its start before reading its running flag and session id.
        AutopilotTestSupport.await(() -> sdkTimerEvents.contains("start"));
        sdkPrint("activity start -> SessionProvider -> SessionController foreground -> CALL_SESSION_ENTER_FOREGROUND, CALL_SESSION_START:"
                + " timer running " + sdkTimer.isRunning() + ", session id " + sdkTimer.getSessionId());
    }

    /** The launcher's stop sent the SDK to the background; its session ends after the configured delay. */
    void sdkSessionEnds() throws Exception {
        AutopilotTestSupport.await(() -> sdkTimerEvents.contains("background"));
        // Reads the end delay from AutopilotProvider through a provider call, so the clock advance
        // below matches whatever the SDK has configured.
        long delay = context.getContentResolver().call(AutopilotProvider.getUri(context), "CALL_GET_SESSION_END_DELAY", null,
                new Bundle()).getLong("EXTRA_GET_SESSION_END_DELAY");
        sdkPrint("activity stop -> SessionController background -> CALL_SESSION_ENTER_BACKGROUND: timer running "
                + sdkTimer.isRunning() + "; end delay " + delay + " ms");
        // Advancing the shadow clock by exactly the delay lets the SDK's end timer come due
        // without real waiting.
        ShadowSystemClock.advanceBy(Duration.ofMillis(delay));
        // The session counts as closed once the timer's session id becomes null.
        AutopilotTestSupport.await(() -> sdkTimer.getSessionId() == null);
        sdkPrint("after the delay -> CALL_SESSION_END: session closed, timer events " + sdkTimerEvents);
    }

    @SuppressWarnings("unchecked")
    void launcherStarts() throws Exception {
        // Resolves the launcher from the manifest via the package manager, so the run starts
        // whichever activity the manifest marks as launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity", launch);
        Class<? extends Activity> launcherClass =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Passing the launch intent gives the activity the same intent a real launcher start would
        // deliver.
        launcher = Robolectric.buildActivity(launcherClass, launch).create().start().resume();
        // Runs the main-looper work posted during start and resume before the session state is
        // read.
        idleMain();
        print("launcher " + launcherClass.getName() + " started: session active " + SessionLifecycle.isSessionActive()
                + ", session count " + SessionLifecycle.getSessionCount());
        assertTrue(SessionLifecycle.isSessionActive());
    }

    void hostEvent() throws Exception {
        AnalyticsFacade.logEventWithParams("AppRun_Opened", "step", "launcher");
        // The flush waits for the background executor, so the event is written before the run goes
        // on.
        HostTestSupport.flush();
        // The session is kept a little over a second so the usage shows in whole seconds.
        Thread.sleep(1100);
    }

    /** The SDK fetches its remote config from the stand-in server once the user grants GDPR consent. */
    void configFetch() throws Exception {
        // The SDK is up (its bundled config applied) before the debug URLs are set.
        server = AutopilotTestSupport.pointAppAtServer(context);
        System.out.println("[config] stand-in server up at " + server.getBaseUrl() + ", the app's fetch and submit URLs point at it");
        System.out.println("[config] bundled config: topic-1002 color " + topicString("topic-1002", "color"));
        final List<String[]> finished = new ArrayList<>();
        // Collects the updated topic ids carried by each CONFIG_FETCH_FINISHED broadcast.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finished.add(intent.getStringArrayExtra("EXTRA_UPDATE_TOPICS"));
            }
        }, new IntentFilter("net.vallara.autopilot.CONFIG_FETCH_FINISHED"));
        // The wait below needs both a server answer and the finish broadcast, since an answer
        // alone does not show the app applied it.
        AutopilotTestSupport.setGdpr(context, true);
        AutopilotTestSupport.await(() -> !server.getConfigAnswers().isEmpty() && !finished.isEmpty());
        System.out.println("[config] requests received " + server.getConfigRequests().size() + ", answers sent "
                + server.getConfigAnswers().size());
        // Exactly one answer means the grant led to a single fetch.
        assertEquals(1, server.getConfigAnswers().size());
        JsonObject data = server.getConfigAnswers().get(0).getAsJsonObject("data");
        System.out.println("[config] served topics " + data.getAsJsonObject("topics").keySet() + ", uids " + data.get("uids")
                + ", timestamp " + data.get("timestamp"));
        System.out.println("[config] CONFIG_FETCH_FINISHED for " + Arrays.toString(finished.get(0)));
        String title = topicString("topic-1001", "title");
        System.out.println("[config] topic-1001 title now '" + title + "', first login timestamp " + context.getSharedPreferences(
                "PREFS_AUTO_PILOT", Context.MODE_PRIVATE).getLong("prefs_key_first_login_timestamp", 0));
        // The title read back from the app must equal the value the server sent for topic-1001's
        // title variation, showing the fetched config replaced the bundled one.
        assertEquals(data.getAsJsonObject("topics").getAsJsonObject("topic-1001").getAsJsonObject("variations")
                .getAsJsonObject("title").get("value").getAsString(), title);
    }

    /** An SDK event logged through CALL_LOG_EVENT after the first config goes to the account's event store. */
    void eventLogged() {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_ACCOUNT_ID", "");
        extras.putParcelable("EXTRA_KEY_EVENT", AutopilotEvent.newBuilder("AppRun_sdk_event").setValue(1.0).build());
        // Logs the event through the provider's CALL_LOG_EVENT method; the count printed next is
        // taken before any upload step.
        context.getContentResolver().call(AutopilotProvider.getUri(context), "CALL_LOG_EVENT", null, extras);
        System.out.println("[events] logged AppRun_sdk_event through CALL_LOG_EVENT; sent so far " + server.getSubmitHandler().getEvents().size());
    }

    /** Going to the background and ending the session upload the stored events to the stand-in server. */
    void eventUploaded() throws Exception {
        try {
            SubmitHandler submit = server.getSubmitHandler();
            // The lambda returns null to keep waiting and the list of all received event names
            // once AppRun_sdk_event is among them; await then returns that list.
            List<String> names = AutopilotTestSupport.await(() -> {
                List<String> sent = new ArrayList<>();
                for (JsonObject event : submit.getEvents()) {
                    sent.add(event.get("name").getAsString());
                }
                return sent.contains("AppRun_sdk_event") ? sent : null;
            });
            System.out.println("[events] upload requests " + submit.getReasons() + " with " + submit.getRequestSizes() + " events");
            System.out.println("[events] server stored " + names.size() + " events: " + names);
        } finally {
            // In finally, so the server is stopped even when the wait fails and does not outlive
            // the run.
            server.stop();
        }
    }

    private String topicString(String topicId, String variation) {
        TopicConfig config = AutopilotTestSupport.topicConfig(context, topicId);
        // Returns null when the topic is absent; otherwise returns the variation's string as read
        // through the context.
        return config == null ? null : config.getString(context, variation, "");
    }

    void launcherStopsAndSessionTimesOut() throws Exception {
        // Pause then stop, the order a real app leaving the foreground goes through. The stop
        // alone, without the back key or home key, arms the session end alarm.
        launcher.pause().stop();
        idleMain();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("no session end alarm", alarm);
        print("launcher stopped: session active " + SessionLifecycle.isSessionActive() + ", end alarm in "
                + (alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime()) / 1000 + " s");
        // Sending the alarm's PendingIntent ends the session as the timeout would, and idleMain
        // delivers it.
        alarm.operation.send();
        idleMain();
        // The launcher is destroyed only after the session has ended, so destroy plays no part in
        // ending it.
        launcher.destroy();
        print("session end alarm fired: session active " + SessionLifecycle.isSessionActive());
        assertFalse(SessionLifecycle.isSessionActive());
    }

    void report() throws Exception {
        // Flushes pending background writes before reading the stores.
        HostTestSupport.flush();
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
        // One line per logged host event; 0 when the log file was never created.
        int eventCount = events.exists() ? Files.readAllLines(events.toPath()).size() : 0;
        print("events logged " + eventCount + (eventCount > 0 ? ", first " + Files.readAllLines(events.toPath()).get(0) : ""));
        print("flyer flag " + prefs.getBoolean("com.ihs.should.send.flyer", false));
        // One session across the run: the timeout ended it, and nothing started another.
        assertEquals(1, prefs.getInt("hs.app.session.total_session_count", 0));
        // At least one second of usage, from the sleep in hostEvent.
        assertTrue(SessionLifecycle.getTotalUsageSeconds() >= 1f);
        // AppRun_Opened from hostEvent is the only host analytics event logged in the run, so
        // exactly one line is expected.
        assertEquals(1, eventCount);
    }

    static void idleMain() {
        // Runs the main-looper work already due without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
