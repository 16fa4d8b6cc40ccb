package net.vallara.autopilot.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.module.service.remote.session.PopupTopicListener;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;

@RunWith(RobolectricTestRunner.class)
public class SessionFlowTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AutopilotTestSupport.resetSessionController();
    }

    /** The shared session timer, with a listener that records "start" and "background" into seen. */
    private SessionTimerComponent timerSeeing(final List<String> seen) throws Exception {
        SessionTimerComponent timer = AutopilotTestSupport.providerAccounts(context).getModuleRegistry()
                .getService(SessionTimerComponent.class);
        timer.addListener(new PopupTopicListener() {
            @Override
            public void onStart() {
                seen.add("start");
            }

            @Override
            public void onEnterBackground(long timestamp) {
                seen.add("background");
            }
        });
        return timer;
    }

    /**
     * Job 1: an activity start/stop goes ActivityLifecycleTracker -> SessionProvider -> SessionController
     * -> SessionEventReporter -> AutopilotProvider -> the shared session timer; the end follows the delay.
     */
    @Test
    public void activityStartStopDrivesTheSessionTimer() throws Exception {
        final List<String> seen = new CopyOnWriteArrayList<>();
        final SessionTimerComponent timer = timerSeeing(seen);

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        AutopilotTestSupport.await(() -> seen.contains("start"));
        assertTrue(timer.isRunning());
        assertNotNull(timer.getSessionId());

        activity.stop();
        AutopilotTestSupport.await(() -> seen.contains("background"));
        assertFalse(timer.isRunning());
        assertNotNull("the session outlives the background until the delay", timer.getSessionId());

        ShadowSystemClock.advanceBy(Duration.ofMillis(10000));
        AutopilotTestSupport.await(() -> timer.getSessionId() == null);
        assertEquals(2, seen.size());
    }

    /** Coming back within the end delay keeps the session: the pending end is dropped and no new start follows. */
    @Test
    public void returningWithinTheDelayKeepsTheSession() throws Exception {
        final List<String> seen = new CopyOnWriteArrayList<>();
        final SessionTimerComponent timer = timerSeeing(seen);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        AutopilotTestSupport.await(() -> seen.contains("start"));
        String sessionId = timer.getSessionId();

        first.stop();
        AutopilotTestSupport.await(() -> seen.contains("background"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        Robolectric.buildActivity(Activity.class).create().start();
        AutopilotTestSupport.await(timer::isRunning);
        ShadowSystemClock.advanceBy(Duration.ofMillis(10000));
        Thread.sleep(200);

        assertEquals(sessionId, timer.getSessionId());
        assertEquals(2, seen.size());
    }
}
