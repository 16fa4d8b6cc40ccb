/*
 * Checks the RTOT popup end to end. A session start goes through the provider, a GDPR grant
 * fetches StandInServer's case, and advancing the session timer thread's looper fires its trigger,
 * which starts an alert activity with the served body. The popup shows once inside its time
 * window, and its show event is uploaded at the session end. A second test moves the served window
 * into the future and expects nothing.
 */
package net.vallara.autopilot.core.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.rtot.TestAlertActivity;
import standin.server.StandInServer;

/**
 * The RTOT popup as the app ships: the bundled rtot_popup topic has an empty body, and the case the stand-in
 * server serves ("Hello tester", 00:00 to 23:59) is shown on a session timer trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class RtotPopupTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AutopilotTestSupport.resetDatabases();
    }

    @After
    public void stopServer() {
        // server is assigned only in startSessionAndFetch, so each test must call it before this
        // runs.
        server.stop();
    }

    /** Starts a session, then fetches the served cases from the stand-in server after a GDPR grant. */
    private void startSessionAndFetch(String... serverOptions) throws Exception {
        // Pointing at the server happens first, since the settings applied when the provider
        // starts reset the URLs.
        server = AutopilotTestSupport.pointAppAtServer(app, serverOptions);
        app.getContentResolver().call(AutopilotProvider.getUri(app), "CALL_SESSION_START", null, new Bundle());
        // Before the fetch the bundled case's empty body shows nothing.
        fireTimerTrigger();
        // The bundled body is empty, so the trigger fired before the fetch starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        AutopilotTestSupport.setGdpr(app, true);
        // Waits until the server has answered at least one config request.
        AutopilotTestSupport.await(() -> !server.getConfigAnswers().isEmpty());
    }

    /** Lets the session timers fire their (hourly) trigger. */
    private static void fireTimerTrigger() {
        // Only the looper of the thread named AutopilotSessionTimer is moved ahead an hour, which
        // makes the hourly trigger fire.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("AutopilotSessionTimer".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofHours(1));
            }
        }
        // The main looper then runs what the trigger posted to it, such as starting the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timerTriggerShowsTheServedBodyOnceInsideTheTimeWindowAndLogsShow() throws Exception {
        startSessionAndFetch();

        // Triggers are fired again on each poll until an activity is started, since the fetched
        // case may apply after the server has answered.
        Intent started = AutopilotTestSupport.await(() -> {
            fireTimerTrigger();
            return shadowOf(app).getNextStartedActivity();
        });
        assertEquals(TestAlertActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the activity through its lifecycle so that its dialog is built and shown.
        Robolectric.buildActivity(TestAlertActivity.class, started).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello tester", shadowOf(dialog).getMessage().toString());

        // Two more triggers start nothing, because the case is shown only once.
        fireTimerTrigger();
        fireTimerTrigger();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The show event is uploaded at the session end.
        app.getContentResolver().call(AutopilotProvider.getUri(app), "CALL_SESSION_END", null, new Bundle());
        // Polls the submitted events until one named show arrives.
        AutopilotTestSupport.await(() -> {
            for (JsonObject event : server.getSubmitHandler().getEvents()) {
                if ("show".equals(event.get("name").getAsString())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void nothingIsShownOutsideTheServedTimeWindow() throws Exception {
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        // The window becomes now + 2 h to now + 3 h in HH:mm, so at 10:15 it is 12:15 to 13:15,
        // and at 22:30 it is 00:30 to 01:30; the current time is outside it either way.
        long now = System.currentTimeMillis();
        File testSet = File.createTempFile("rtot-testset", ".json");
        // Only a temporary copy of the default test set is rewritten, with its "00:00" and "23:59"
        // strings replaced.
        Files.write(testSet.toPath(), new String(Files.readAllBytes(Paths.get(StandInServer.DEFAULT_TEST_SET)),
                StandardCharsets.UTF_8).replace("\"00:00\"", "\"" + hours.format(new Date(now + 2 * 3600_000L)) + "\"")
                .replace("\"23:59\"", "\"" + hours.format(new Date(now + 3 * 3600_000L)) + "\"")
                .getBytes(StandardCharsets.UTF_8));
        startSessionAndFetch("--testset", testSet.getPath());
        // Five triggers, 100 ms apart, give the served case time to apply; none may start an
        // activity.
        for (int i = 0; i < 5; i++) {
            fireTimerTrigger();
            Thread.sleep(100);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
