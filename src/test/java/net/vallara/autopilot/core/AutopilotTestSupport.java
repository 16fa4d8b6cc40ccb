package net.vallara.autopilot.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.TopicConfig;
import net.vallara.autopilot.session.SessionController;
import network.http.client.request.AutopilotRequest;
import standin.server.StandInServer;

/** Test helpers: the provider's own accounts, the stand-in server and consent, waiting for background work. */
public final class AutopilotTestSupport {
    private AutopilotTestSupport() {
    }

    /**
     * DatabaseHelperProvider is a process-wide singleton whose helpers keep the database files of
     * the test that opened them; dropping them makes every module reopen this test's databases.
     * The last test's background work ends first, so it opens no helper on its own files afterwards.
     */
    public static void resetDatabases() throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        boolean requestsRunning;
        do {
            requestsRunning = requestsRunning();
            CountDownLatch drained = new CountDownLatch(1);
            TaskExecutor.execute(drained::countDown);
            drained.await();
        } while ((requestsRunning || requestsRunning()) && System.nanoTime() < end);
        DatabaseHelperProvider instance = DatabaseHelperProvider.getInstance();
        for (String name : new String[]{"helpers", "fallbackHelpers"}) {
            Field field = DatabaseHelperProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(instance, new ConcurrentHashMap<>());
        }
    }

    /** Whether a request of the stand-in HTTP client, or the callback it runs, is under way. */
    private static boolean requestsRunning() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(AutopilotRequest.class.getName())));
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

    /** Starts the manifest's AutopilotProvider again, as the app's next start does, on this test's databases. */
    public static void restartProvider(Context context) throws Exception {
        resetDatabases();
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AutopilotProvider.getUri(context));
        client.getLocalContentProvider().onCreate();
        client.close();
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

    /**
     * Starts the stand-in server and points the debuggable app's fetch and upload URLs at it, as a developer would:
     * after the SDK has started with its provider, since the bundled settings it applies reset them.
     */
    public static StandInServer pointAppAtServer(Context context, String... serverOptions) throws IOException {
        StandInServer server = StandInServer.start(serverOptions);
        context.getContentResolver().acquireContentProviderClient(AutopilotProvider.getUri(context)).close();
        setServerUrls(context, server.getBaseUrl());
        return server;
    }

    /** The app's own debug settings for the fetch and submit URLs. */
    public static void setServerUrls(Context context, String baseUrl) {
        context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE).edit()
                .putString("prefs_key_remote_config_download_url", baseUrl + "/integration/autopilot/v5/get")
                .putString("prefs_key_remote_config_upload_url", baseUrl + "/integration/autopilot/v5/submit")
                .commit();
    }

    /** Sets GDPR consent through the provider; a grant starts the first config fetch. */
    public static void setGdpr(Context context, boolean granted) {
        Bundle extras = new Bundle();
        extras.putBoolean("EXTRA_KEY_GDPR_STATE_VALUE", granted);
        context.getContentResolver().call(AutopilotProvider.getUri(context), "CALL_UPDATE_USER_STATE", null, extras);
    }

    /** The topic's config as the provider's CALL_GET_TOPIC_CONFIG serves it; null when none. */
    public static TopicConfig topicConfig(Context context, String topicId) {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_TOPIC_ID", topicId);
        Bundle result = context.getContentResolver().call(AutopilotProvider.getUri(context), "CALL_GET_TOPIC_CONFIG", null, extras);
        result.setClassLoader(TopicConfig.class.getClassLoader());
        return result.getParcelable("EXTRA_KEY_TOPIC_CONFIG");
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
