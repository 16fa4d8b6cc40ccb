package net.vallara.autopilot.core.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.TopicStatusImpl;
import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import net.vallara.autopilot.core.framework.data.model.topiccase.CompletionState;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCaseBuilder;
import net.vallara.autopilot.core.module.AccountManager;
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
        freshProvider(context);
    }

    /**
     * DatabaseHelperProvider keeps its helpers, and with them the previous test's database files,
     * for the whole sandbox: drop them and start the provider again on this test's files.
     */
    static void freshProvider(Context context) throws Exception {
        Object helpers = DatabaseHelperProvider.getInstance();
        for (String name : new String[]{"helpers", "fallbackHelpers", "threadHelpers", "threadFallbackHelpers"}) {
            Field field = DatabaseHelperProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(helpers, name.startsWith("thread") ? new ThreadLocal<>() : new ConcurrentHashMap<>());
        }
        provider(context).onCreate();
    }

    static AutopilotProvider provider(Context context) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AutopilotProvider.getUri(context));
        AutopilotProvider provider = (AutopilotProvider) client.getLocalContentProvider();
        client.close();
        return provider;
    }

    static Bundle call(Context context, String method, Bundle extras) {
        return context.getContentResolver().call(AutopilotProvider.getUri(context), method, null, extras);
    }

    static Bundle topicExtras(String topicId) {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_TOPIC_ID", topicId);
        return extras;
    }

    /** The default account's registry of the provider the app runs. */
    static ModuleRegistry registry(Context context) throws Exception {
        Field field = AutopilotProvider.class.getDeclaredField("accountManager");
        field.setAccessible(true);
        return ((AccountManager) field.get(provider(context))).getDefaultRegistry();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.call());
    }

    static TopicConfig topicConfig(Context context, String topicId) {
        Bundle result = call(context, "CALL_GET_TOPIC_CONFIG", topicExtras(topicId));
        result.setClassLoader(TopicConfig.class.getClassLoader());
        return result.getParcelable("EXTRA_KEY_TOPIC_CONFIG");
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
        assertEquals(0, topicStatus(context, "topic-1001")[0]);
        JsonObject variations = JsonParser.parseString("{\"subtitle\": {\"type\": \"string\", \"value\": \"Hi\"}}").getAsJsonObject();
        TopicCase local = new TopicCaseBuilder("topic-1001").setCacheKey("case-7").setConfig(variations)
                .setResourceStatus(CompletionState.NOT_INCLUDE).build();
        registry(context).getModule(BackgroundJob.class).putCase(local);

        TopicConfig config = topicConfig(context, "topic-1001");

        assertEquals("Welcome", config.getString(context, "title", "none"));
        assertEquals("Hi", config.getString(context, "subtitle", "none"));
        await(() -> topicStatus(context, "topic-1001")[0] == 1);
        assertEquals(1, topicStatus(context, "topic-1001")[1]);
        // one_time: the read logs "test"; it is held in the account's queue until the first config.
        BackgroundWorker queue = registry(context).getModule(BackgroundWorker.class);
        await(() -> queue.loadEvents(false).size() == 1);
        assertEquals("test", queue.loadEvents(false).get(0).getName());
    }

    @Test
    public void topicStatusOfDefaultCaseAndUnknownTopic() throws Exception {
        topicConfig(context, "topic-1001");
        await(() -> topicStatus(context, "topic-1001")[0] == 1);
        assertEquals(0, topicStatus(context, "topic-1001")[1]);

        Bundle unknown = call(context, "CALL_GET_TOPIC_STATUS", topicExtras("topic-none"));
        assertTrue(unknown.containsKey("AUTOPILOT_ASSERT_ERROR"));
        assertFalse(unknown.containsKey("CALL_GET_TOPIC_STATUS"));
    }

    @Test
    public void topicIdOfVariationNameComesFromSensitivityStore() {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_VARIATION_NAME", "title");
        assertEquals("topic-1001", call(context, "CALL_GET_TOPIC_ID", extras).getString("EXTRA_KEY_TOPIC_ID"));
        extras.putString("EXTRA_KEY_VARIATION_NAME", "color");
        assertEquals("", call(context, "CALL_GET_TOPIC_ID", extras).getString("EXTRA_KEY_TOPIC_ID"));
    }
}
