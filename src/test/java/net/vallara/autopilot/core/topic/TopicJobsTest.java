/*
 * Exercises the provider's topic calls and TopicConfig reads over the bundled config, restarting
 * the provider before each test. Topic status comes back as two ints read from the parcel of a
 * TopicStatusImpl. A local case put into BackgroundJob supplies variations that the bundled
 * defaults lack. A one_time read logs a "test" event that waits in BackgroundWorker's queue.
 */
package net.vallara.autopilot.core.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.TopicStatusImpl;
import net.vallara.autopilot.core.event.data.AutopilotEventData;
import net.vallara.autopilot.core.event.data.EventCase;
import net.vallara.autopilot.core.framework.data.model.topiccase.CompletionState;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCaseBuilder;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.module.component.local.job.BackgroundJob;
import net.vallara.autopilot.core.module.component.local.worker.BackgroundWorker;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.TopicConfig;

/**
 * The topic calls of the provider, over the bundled config's topics (topic-1001: one_time,
 * variation "title" = "Welcome").
 */
@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AutopilotTestSupport.restartProvider(context);
    }

    static Bundle call(Context context, String method, Bundle extras) {
        return context.getContentResolver().call(AutopilotProvider.getUri(context), method, null, extras);
    }

    static Bundle topicExtras(String topicId) {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_TOPIC_ID", topicId);
        return extras;
    }

    static ModuleRegistry registry(Context context) throws Exception {
        return AutopilotTestSupport.providerAccounts(context).getDefaultRegistry();
    }

    /** [hasGotVariation, isRemoteConfig], read back from the parcel. */
    static int[] topicStatus(Context context, String topicId) {
        Bundle result = call(context, "CALL_GET_TOPIC_STATUS", topicExtras(topicId));
        result.setClassLoader(TopicStatusImpl.class.getClassLoader());
        TopicStatusImpl status = result.getParcelable("CALL_GET_TOPIC_STATUS");
        Parcel parcel = Parcel.obtain();
        status.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        int[] values = {parcel.readInt(), parcel.readInt()};
        parcel.recycle();
        return values;
    }

    @Test
    public void topicConfigServesLocalCaseOverDefaultAndStoresVariation() throws Exception {
        // Before any read, no variation has been served.
        assertEquals(0, topicStatus(context, "topic-1001")[0]);
        // Three variations: "subtitle" has a single value, "pick" a one-item "values" list, and
        // "none" an empty list.
        JsonObject variations = JsonParser.parseString("{\"subtitle\": {\"type\": \"string\", \"value\": \"Hi\"},"
                + "\"pick\": {\"type\": \"string\", \"values\": [{\"value\": \"first\"}]},"
                + "\"none\": {\"type\": \"string\", \"values\": []}}").getAsJsonObject();
        TopicCase local = new TopicCaseBuilder("topic-1001").setCaseId("case-7").setConfig(variations)
                .setResourceStatus(CompletionState.NOT_INCLUDE).build();
        // Stores the local case case-7 for topic-1001, which the next read serves.
        registry(context).getModule(BackgroundJob.class).putCase(local);

        TopicConfig config = AutopilotTestSupport.topicConfig(context, "topic-1001");

        // The local case has no "title", so the bundled "Welcome" is still served.
        assertEquals("Welcome", config.getString(context, "title", "none"));
        assertEquals("Hi", config.getString(context, "subtitle", "none"));
        // "values" without a strategy serve the first one; an empty "values" serves the default.
        assertEquals("first", config.getString(context, "pick", "none"));
        assertEquals("none", config.getString(context, "none", "none"));
        // The flag turns 1 only after the read, so it is awaited. The second slot reports 1 for
        // the case that was put in.
        AutopilotTestSupport.await(() -> topicStatus(context, "topic-1001")[0] == 1);
        assertEquals(1, topicStatus(context, "topic-1001")[1]);
        // one_time: the read logs "test"; it is held in the account's queue until the first config.
        BackgroundWorker queue = registry(context).getModule(BackgroundWorker.class);
        AutopilotTestSupport.await(() -> {
            for (AutopilotEventData event : queue.loadEvents(false)) {
                // Matches the event by name and by an EventCase equal to
                // topic-1001/case-7/one_time.
                if (event.getName().equals("test") && event.getCases().contains(new EventCase("topic-1001", "case-7", "one_time"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void topicStatusOfDefaultCaseAndUnknownTopic() throws Exception {
        // Without a local case the default case is served, so the second slot stays 0.
        AutopilotTestSupport.topicConfig(context, "topic-1001");
        AutopilotTestSupport.await(() -> topicStatus(context, "topic-1001")[0] == 1);
        assertEquals(0, topicStatus(context, "topic-1001")[1]);

        Bundle unknown = call(context, "CALL_GET_TOPIC_STATUS", topicExtras("topic-none"));
        // An unknown topic gets an answer holding AUTOPILOT_ASSERT_ERROR and no status.
        assertTrue(unknown.containsKey("AUTOPILOT_ASSERT_ERROR"));
        assertFalse(unknown.containsKey("CALL_GET_TOPIC_STATUS"));
    }

    @Test
    public void topicIdOfVariationNameComesFromSensitivityStore() {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_VARIATION_NAME", "title");
        assertEquals("topic-1001", call(context, "CALL_GET_TOPIC_ID", extras).getString("EXTRA_KEY_TOPIC_ID"));
        extras.putString("EXTRA_KEY_VARIATION_NAME", "color");
        // topic-1002 serves a "color" variation, yet the lookup gives an empty id for it, so the
        // answer does not come from the variations alone.
        assertEquals("", call(context, "CALL_GET_TOPIC_ID", extras).getString("EXTRA_KEY_TOPIC_ID"));
    }
}
