package net.vallara.autopilot.core.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.event.data.AutopilotEvent2;
import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.component.local.worker.BackgroundWorker;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.rtot.TestAlertActivity;

@RunWith(RobolectricTestRunner.class)
public class RtotPopupTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AutopilotTestSupport.resetDatabases();
    }

    private static String hoursFromNow(int hours) {
        return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + hours * 3600_000L));
    }

    /** Serves the RTOT topic, then starts the SDK again (the controller picks its topic when ready) with a session. */
    private AccountManager launchWithRtotTopic(String startTime, String endTime) throws Exception {
        AutopilotTestSupport.serve(AutopilotTestSupport.providerAccounts(app).getDefaultRegistry(),
                "rtot_test", TopicType2.RTOT_POPUP, "rtot-1",
                "{\"body\":{\"type\":\"string\",\"value\":\"Hello tester\"},"
                        + "\"start_time\":{\"type\":\"string\",\"value\":\"" + startTime + "\"},"
                        + "\"end_time\":{\"type\":\"string\",\"value\":\"" + endTime + "\"}}", "show");
        AccountManager accounts = new AccountManager(app);
        accounts.getModuleRegistry().getService(SessionTimerComponent.class).startSession(0);
        return accounts;
    }

    /** Lets the session timers fire their (hourly) trigger. */
    private static void fireTimerTrigger() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("AutopilotSessionTimer".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofHours(1));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timerTriggerShowsTheBodyOnceInsideTheTimeWindowAndLogsShow() throws Exception {
        AccountManager accounts = launchWithRtotTopic("00:00", "23:59");

        Intent started = AutopilotTestSupport.await(() -> {
            fireTimerTrigger();
            return shadowOf(app).getNextStartedActivity();
        });
        assertEquals(TestAlertActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(TestAlertActivity.class, started).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello tester", shadowOf(dialog).getMessage().toString());

        BackgroundWorker heldEvents = accounts.getDefaultRegistry().getModule(BackgroundWorker.class);
        AutopilotTestSupport.await(() -> {
            for (AutopilotEvent2 event : heldEvents.loadEvents(false)) {
                if ("show".equals(event.getName())) {
                    return true;
                }
            }
            return false;
        });

        fireTimerTrigger();
        fireTimerTrigger();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nothingIsShownOutsideTheTimeWindow() throws Exception {
        launchWithRtotTopic(hoursFromNow(2), hoursFromNow(3));
        for (int i = 0; i < 5; i++) {
            fireTimerTrigger();
            Thread.sleep(100);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
