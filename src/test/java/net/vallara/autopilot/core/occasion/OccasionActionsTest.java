package net.vallara.autopilot.core.occasion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.OccasionActionImpl;
import net.vallara.autopilot.core.event.data.AutopilotEvent2;
import net.vallara.autopilot.core.module.component.local.worker.BackgroundWorker;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;

@RunWith(RobolectricTestRunner.class)
public class OccasionActionsTest {

    private Context context;
    private ModuleRegistry registry;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AutopilotTestSupport.resetDatabases();
        registry = AutopilotTestSupport.providerAccounts(context).getDefaultRegistry();
        AutopilotTestSupport.serve(registry, "occasion_value", TopicType2.OCCASION_VALUE_MGT, "value-1",
                "{\"initial_value\":{\"type\":\"json\"},\"floating_fun\":{\"type\":\"json\",\"funs\":{\"level_end\":"
                        + "{\"exps\":\"10 - 3 * n\",\"vars\":{\"n\":\"life_time_count\"}}}}}");
    }

    private Bundle call(String method, Bundle extras) {
        return context.getContentResolver().call(AutopilotProvider.getUri(context), method, null, extras);
    }

    private ArrayList<OccasionActionImpl> actions(String triggerKey) {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_TRIGGER_KEY", triggerKey);
        extras.putInt("EXTRA_KEY_OCCASION_TYPE", 2);
        Bundle result = call("CALL_GET_OCCASION_ACTIONS_TEST_NOW", extras);
        result.setClassLoader(OccasionActionImpl.class.getClassLoader());
        return result.getParcelableArrayList("CALL_GET_OCCASION_ACTIONS_TEST_NOW");
    }

    private void handle(OccasionActionImpl action) {
        Bundle extras = new Bundle();
        extras.putParcelable("EXTRA_KEY_ACTION", action);
        call("CALL_HANDLE_OCCASION_ACTION", extras);
    }

    @Test
    public void handledActionsLowerTheValueUntilMinActionValueStopsThem() {
        AutopilotTestSupport.serve(registry, "occasion_constraint", TopicType2.OCCASION_CONSTRAINT_MGT, "constraint-1",
                "{\"min_action_value\":{\"type\":\"number\",\"value\":5}}");

        ArrayList<OccasionActionImpl> first = actions("level_end");
        assertEquals(1, first.size());
        assertEquals("level_end", first.get(0).getActionKey());
        assertEquals(2, first.get(0).getOccasionType());
        assertEquals(10.0, first.get(0).getValue(), 0);
        assertTrue(actions("unknown_key").isEmpty());

        handle(first.get(0));
        // The handled action is logged as an event named by its key, held for the account.
        boolean logged = false;
        for (AutopilotEvent2 event : registry.getModule(BackgroundWorker.class).loadEvents(false)) {
            logged |= "level_end".equals(event.getName());
        }
        assertTrue(logged);
        ArrayList<OccasionActionImpl> second = actions("level_end");
        assertEquals(7.0, second.get(0).getValue(), 0);

        // 10 - 3 * 2 = 4 is below min_action_value 5.
        handle(second.get(0));
        assertTrue(actions("level_end").isEmpty());
    }

    @Test
    public void actionIntervalHoldsBackTheNextActionAfterAHandledOne() {
        AutopilotTestSupport.serve(registry, "occasion_constraint", TopicType2.OCCASION_CONSTRAINT_MGT, "constraint-2",
                "{\"action_interval\":{\"type\":\"number\",\"value\":3600,\"unit\":\"s\"}}");

        ArrayList<OccasionActionImpl> first = actions("level_end");
        assertEquals(1, first.size());
        handle(first.get(0));
        assertTrue(actions("level_end").isEmpty());
    }

    @Test
    public void nullTriggerKeyAndNullActionAreReported() {
        try {
            actions(null);
            fail("a null trigger key must be reported");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage().startsWith("TriggerKey could not be null."));
        }
        try {
            call("CALL_HANDLE_OCCASION_ACTION", new Bundle());
            fail("a null action must be reported");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage().startsWith("Action should not be null"));
        }
    }
}
