package net.vallara.autopilot.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.framework.module.config.topic.TopicCaseFactory;
import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.module.component.remote.config.ConfigModule;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.AbstractTopicConfigService;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMeta;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMetaModel;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topic.sensitivity.TopicSource;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.session.SessionController;

/** Test helpers: the provider's own accounts, serving a topic case to them, waiting for background work. */
public final class AutopilotTestSupport {
    private AutopilotTestSupport() {
    }

    /**
     * DatabaseHelperProvider is a process-wide singleton whose helpers keep the database files of
     * the test that opened them; dropping them makes every module reopen this test's databases.
     */
    public static void resetDatabases() throws Exception {
        DatabaseHelperProvider instance = DatabaseHelperProvider.getInstance();
        for (String name : new String[]{"helpers", "fallbackHelpers"}) {
            Field field = DatabaseHelperProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(instance, new ConcurrentHashMap<>());
        }
        // Write-ahead helpers are kept per thread.
        for (String name : new String[]{"threadHelpers", "threadFallbackHelpers"}) {
            Field field = DatabaseHelperProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(instance, new ThreadLocal<>());
        }
    }

    /**
     * SessionController is a process-wide singleton that keeps the first Application it saw; dropping
     * it (and stopping its worker thread) lets this test's AutopilotProvider build its own.
     */
    public static void resetSessionController() throws Exception {
        Field field = SessionController.class.getDeclaredField("instance");
        field.setAccessible(true);
        SessionController controller = (SessionController) field.get(null);
        if (controller != null) {
            Field worker = SessionController.class.getDeclaredField("workerHandler");
            worker.setAccessible(true);
            ((Handler) worker.get(controller)).getLooper().quit();
            field.set(null, null);
        }
    }

    /** The AccountManager the manifest's AutopilotProvider built. */
    public static AccountManager providerAccounts(Context context) throws Exception {
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(AutopilotProvider.getUri(context));
        Field field = AutopilotProvider.class.getDeclaredField("accountManager");
        field.setAccessible(true);
        AccountManager accounts = (AccountManager) field.get(client.getLocalContentProvider());
        client.close();
        return accounts;
    }

    /** Registers the topic (with the events it may log) and a default case, and serves it the case {"case_id": caseId, "variations": variations}, as a fetch does. */
    public static void serve(ModuleRegistry registry, String topicId, TopicType2 type, String caseId, String variations,
            String... eventNames) {
        Topic topic = new Topic(topicId, type, topicId, new TopicSource(null, null), false);
        RemoteConfig topics = new RemoteConfig.Builder().setEventSpecs(Collections.singletonList(topic))
                .setTopicSpecs(Collections.singletonList(new TopicEventMeta(topicId, Arrays.asList(eventNames)))).build();
        registry.getModule(TopicManager.class).onUpdate(topics);
        if (eventNames.length > 0) {
            registry.getModule(TopicEventMetaModel.class).onUpdate(topics);
        }
        JsonObject caseJson = new JsonObject();
        caseJson.addProperty("case_id", caseId);
        caseJson.add("variations", JsonParser.parseString(variations));
        // The bundled config gives every topic a default case; the fetched case is served over it.
        List<TopicCase> defaults = new ArrayList<>();
        defaults.add(TopicCaseFactory.create(topicId, caseJson, true, false, false));
        registry.getModule(ConfigModule.class).onUpdate(new RemoteConfig.Builder().setActiveEvents(defaults).build());
        List<TopicCase> cases = new ArrayList<>();
        cases.add(TopicCaseFactory.create(topicId, caseJson, false, false, false));
        registry.getService(AbstractTopicConfigService.class).onUpdate(new RemoteConfig.Builder()
                .setActiveEvents(cases).build());
    }

    /** Runs the main looper until the condition holds (background threads meanwhile go on), at most 10 s. */
    public static <T> T await(Callable<T> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
