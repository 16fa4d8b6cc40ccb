/*
 * Runs occasion actions end to end through provider calls against StandInServer. Before any fetch
 * nothing is offered. After a GDPR grant the served case offers level_end actions whose value
 * drops as they are handled, while the interval and the minimum value hold later ones back.
 * Handled actions reach the server as events at the session end. setUp resets the databases and
 * points the app at a new server, and the server is stopped after each test.
 */
package net.vallara.autopilot.core.occasion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.OccasionActionImpl;
import standin.server.StandInServer;

/**
 * Occasion actions as the app ships: the bundled occasion topics allow nothing, and the cases the stand-in
 * server serves (exps "10 - 3 * n" over life_time_count, min_action_value 5, action_interval 1 s) decide.
 */
@RunWith(RobolectricTestRunner.class)
public class OccasionActionsTest {

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AutopilotTestSupport.resetDatabases();
        // Comes after the reset because it opens the provider, which uses the databases.
        server = AutopilotTestSupport.pointAppAtServer(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Bundle call(String method, Bundle extras) {
        return context.getContentResolver().call(AutopilotProvider.getUri(context), method, null, extras);
    }

    /**
     * Occasion type 2 goes with every query, and the reply list is stored under the method name
     * itself; the class loader must be set before the parcelables are read.
     */
    private ArrayList<OccasionActionImpl> actions(String triggerKey) {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_TRIGGER_KEY", triggerKey);
        extras.putInt("EXTRA_KEY_OCCASION_TYPE", 2);
        Bundle result = call("CALL_GET_OCCASION_ACTIONS_TEST_NOW", extras);
        result.setClassLoader(OccasionActionImpl.class.getClassLoader());
        return result.getParcelableArrayList("CALL_GET_OCCASION_ACTIONS_TEST_NOW");
    }

    /**
     * The offered action is sent back as it was received, as a Parcelable.
     */
    private void handle(OccasionActionImpl action) {
        Bundle extras = new Bundle();
        extras.putParcelable("EXTRA_KEY_ACTION", action);
        call("CALL_HANDLE_OCCASION_ACTION", extras);
    }

    @Test
    public void servedCasesOfferActionsThatHandlingAndTheConstraintsHoldBack() throws Exception {
        // Before consent no fetch has run, so only the bundled topics apply, and they offer
        // nothing.
        assertTrue(actions("level_end").isEmpty());
        AutopilotTestSupport.setGdpr(context, true);
        // The fetch runs in the background; await repeats the query until a non-empty list comes
        // back, for at most 10 s.
        ArrayList<OccasionActionImpl> first = AutopilotTestSupport.await(() -> {
            ArrayList<OccasionActionImpl> offered = actions("level_end");
            return offered.isEmpty() ? null : offered;
        });
        assertEquals(1, first.size());
        assertEquals("level_end", first.get(0).getActionKey());
        assertEquals(2, first.get(0).getOccasionType());
        // 10 - 3 × 0 = 10, since no action has been handled yet.
        assertEquals(10.0, first.get(0).getValue(), 0);
        assertTrue(actions("unknown_key").isEmpty());

        handle(first.get(0));
        // action_interval holds the next action back for a second.
        assertTrue(actions("level_end").isEmpty());
        // 1100 ms lets the 1 s interval pass with a margin.
        Thread.sleep(1100);
        ArrayList<OccasionActionImpl> second = actions("level_end");
        // After one handled action, 10 - 3 × 1 = 7.
        assertEquals(7.0, second.get(0).getValue(), 0);

        // 10 - 3 * 2 = 4 is below min_action_value 5.
        handle(second.get(0));
        Thread.sleep(1100);
        // The interval has passed again, so the empty list comes from the minimum value alone.
        assertTrue(actions("level_end").isEmpty());

        // Each handled action is logged as an event named by its key, uploaded at the session end.
        call("CALL_SESSION_END", new Bundle());
        // Both handled actions must arrive; the upload runs in the background, so the server's
        // received events are polled.
        AutopilotTestSupport.await(() -> {
            int sent = 0;
            for (JsonObject event : server.getSubmitHandler().getEvents()) {
                sent += "level_end".equals(event.get("name").getAsString()) ? 1 : 0;
            }
            return sent == 2;
        });
    }

    @Test
    public void nullTriggerKeyAndNullActionAreReported() {
        try {
            // The error raised while the provider handles the call reaches this test.
            actions(null);
            fail("a null trigger key must be reported");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage().startsWith("TriggerKey could not be null."));
        }
        try {
            // An empty bundle has no EXTRA_KEY_ACTION, which the handler reports.
            call("CALL_HANDLE_OCCASION_ACTION", new Bundle());
            fail("a null action must be reported");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage().startsWith("Action should not be null"));
        }
    }
}
