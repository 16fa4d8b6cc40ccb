/*
 * Drives SessionLifecycle through DialogActivity under Robolectric and checks what each session
 * start and end leaves behind: counters and timestamps in PreferenceStore, broadcast intents, and
 * a timeout alarm. A session begins when the activity starts. It ends at once on back, on a stop
 * after a home-key broadcast, or when the alarm armed by a plain stop fires. Singletons are reset
 * before each test so counts start fresh for each test's Application.
 */
package com.pelvinia.app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvinia.app.HostTestSupport;
import com.pelvinia.app.framework.activity.DialogActivity;

import java.util.List;
import java.util.stream.Collectors;

import lib.common.support.utils.PreferenceStore;
import lib.common.support.utils.VersionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SessionLifecycleTest {
    private Application app;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        // Without this, SessionManager and the other static instances kept from an earlier test
        // would carry session state across tests.
        HostTestSupport.resetSingletons();
        app = (Application) AppContext.getContext();
        prefs = PreferenceStore.getInstance(app);
    }

    private List<String> broadcastActions() {
        // Collects the action of every intent the app has broadcast so far, in send order. The
        // list grows over the whole test.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void firstStartBeginsSessionAndBackEndsItAtOnce() throws Exception {
        // Seeds the stored usage total so the later assertion shows that usage is added to 100
        // rather than written over it.
        prefs.putFloat("hs.app.session.total_usage_seconds", 100f);
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class).create().start().resume();
        assertTrue(SessionLifecycle.isSessionActive());
        assertEquals(1, SessionLifecycle.getSessionCount());
        assertEquals(1, prefs.getInt("hs.app.session.total_session_count", 0));
        long firstStart = prefs.getLong("hs.app.session.first_session_start_time", 0L);
        assertTrue(firstStart > 0);
        Intent start = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "bf.app.session.SESSION_START".equals(i.getAction())).findFirst().get();
        assertEquals(1, start.getIntExtra("bf.app.session.SESSION_ID", 0));
        assertTrue(broadcastActions().contains("bf.diverse.session.SESSION_START"));

        // Sleeping just over a second makes the session last at least one whole second of
        // wall-clock time, so usage reaches 101.
        Thread.sleep(1100);
        controller.get().onBackPressed();
        controller.pause().stop();
        assertFalse(SessionLifecycle.isSessionActive());
        // Usage adds whole seconds of wall-clock time to the stored total.
        float usage = prefs.getFloat("hs.app.session.total_usage_seconds", 0f);
        // 100 seeded plus at least 1 second gives the lower bound; the upper bound leaves room for
        // a slow run.
        assertTrue(usage >= 101f && usage < 110f);
        assertTrue(broadcastActions().containsAll(List.of("bf.app.session.SESSION_END", "bf.diverse.session.SESSION_END")));
        // The version info stored at session end parses back to versionCode 1 and versionName
        // "1.0".
        VersionInfo saved = VersionInfo.parse(prefs.getString("bf.app.session.LAST_VERSION_INFO", null));
        assertEquals(1, saved.versionCode);
        assertEquals("1.0", saved.versionName);

        // The next start is session 2 and keeps the first start time.
        Robolectric.buildActivity(DialogActivity.class).create().start();
        assertEquals(2, SessionLifecycle.getSessionCount());
        assertEquals(firstStart, SessionLifecycle.getFirstSessionStartTime());
    }

    @Test
    public void plainStopEndsSessionOnlyWhenTheTimeoutAlarmFires() throws Exception {
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class).create().start();
        controller.stop();
        assertTrue(SessionLifecycle.isSessionActive());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The timeout is 10 000 ms after the stop on the elapsed-realtime clock. The exact sum
        // holds only while that clock has not moved since the stop.
        assertEquals(SystemClock.elapsedRealtime() + 10_000, alarm.getTriggerAtMs());

        // The alarm's PendingIntent reaches the manifest's PendingSessionEndReceiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SessionLifecycle.isSessionActive());
        assertTrue(prefs.getLong("hs.app.session.last_session_end_time", 0L) > 0);
        assertTrue(broadcastActions().contains("bf.app.session.SESSION_END"));

        // A stale timeout ends nothing: not the ended session again, nor the next one while its activity is visible.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(DialogActivity.class).create().start();
        // The old alarm fires again while a new activity is started, and the new session must stay
        // active.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionLifecycle.isSessionActive());
        // Across the three sends, only one SESSION_END was broadcast.
        assertEquals(1, broadcastActions().stream().filter("bf.app.session.SESSION_END"::equals).count());
    }

    @Test
    public void restartBeforeTimeoutKeepsSessionAndHomeKeyEndsIt() throws Exception {
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class).create().start();
        controller.stop();
        // Restarting before the timeout clears the alarm and continues the same session, so the
        // count stays at 1.
        controller.restart();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(null, alarms.getNextScheduledAlarm());
        assertEquals(1, SessionLifecycle.getSessionCount());

        // The "homekey" reason on CLOSE_SYSTEM_DIALOGS makes the next stop end the session
        // immediately, leaving no alarm behind.
        app.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        controller.stop();
        assertFalse(SessionLifecycle.isSessionActive());
        assertEquals(null, alarms.getNextScheduledAlarm());
    }
}
