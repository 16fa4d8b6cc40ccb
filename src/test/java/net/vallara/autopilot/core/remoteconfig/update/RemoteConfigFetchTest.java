/*
 * Runs the remote config fetch end to end against a local StandInServer, or in one test a bare
 * HttpServer. Granting GDPR consent starts the fetch: the served config is stored and broadcast, a
 * rejected answer leaves everything unchanged and opens a warning activity, and an empty fetch
 * completing late does not swallow a later one. Databases are reset before each test and the
 * server is stopped after it. Tests poll with AutopilotTestSupport.await because the fetch runs
 * off the test thread.
 */
package net.vallara.autopilot.core.remoteconfig.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.AbstractTopicConfigService;
import net.vallara.autopilot.utils.WarningAlertActivity;
import network.http.client.request.BaseRequest;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigFetchTest {
    /**
     * Server of the running test; it stays null in tests that never call pointAppAtServer, hence
     * the null check in stopServer.
     */
    private StandInServer server;

    @Before
    public void dropDatabaseHelpers() throws Exception {
        AutopilotTestSupport.resetDatabases();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Starts a server with the given options, such as "--min-sdk", and points the app at it,
     * keeping it in the field so stopServer can stop it.
     */
    private Context pointAppAtServer(String... serverOptions) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = AutopilotTestSupport.pointAppAtServer(context, serverOptions);
        return context;
    }

    /**
     * Reads topic-1001's "title", or "" if it is absent. The bundled config gives "Welcome", so a
     * different value shows that served data was stored.
     */
    private static String title(Context context) {
        return AutopilotTestSupport.topicConfig(context, "topic-1001").getString(context, "title", "");
    }

    @Test
    public void gdprGrantFetchesAndStoresTheServedConfig() throws Exception {
        Context context = pointAppAtServer();
        final List<Intent> finished = new ArrayList<>();
        // Registered before consent is granted, so the finish broadcast cannot arrive before the
        // receiver exists.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The start-up replay of the bundled life-time case (topic-1002) may land here too.
                if (Arrays.asList(intent.getStringArrayExtra("EXTRA_UPDATE_TOPICS")).contains("topic-1001")) {
                    finished.add(intent);
                }
            }
        }, new IntentFilter("net.vallara.autopilot.CONFIG_FETCH_FINISHED"));

        // Consent is what starts the fetch; the await returns once a broadcast naming topic-1001
        // has arrived.
        AutopilotTestSupport.setGdpr(context, true);
        AutopilotTestSupport.await(() -> !finished.isEmpty());

        // Exactly one request, so consent triggered a single fetch. The request carries the
        // package name as json_id and lists topic-1001 in "capacity".
        assertEquals(1, server.getConfigRequests().size());
        JsonObject request = server.getConfigRequests().get(0);
        assertEquals(context.getPackageName(), request.get("json_id").getAsString());
        assertTrue(request.getAsJsonArray("capacity").toString().contains("topic-1001"));
        // The local case the bundled config assigned is named, so the server can keep it.
        assertEquals("local-1002-a", request.getAsJsonObject("scene").get("topic-1002").getAsString());
        assertEquals(1, finished.size());
        // The served title value must equal what the topic config now returns, showing the stored
        // config is the served one.
        JsonObject data = server.getConfigAnswers().get(0).getAsJsonObject("data");
        assertEquals(data.getAsJsonObject("topics").getAsJsonObject("topic-1001").getAsJsonObject("variations")
                .getAsJsonObject("title").get("value").getAsString(), title(context));
        // The uids and the config state are stored after the topics' broadcast; the timestamp comes last.
        AutopilotTestSupport.await(() -> data.get("timestamp").getAsLong() == context.getSharedPreferences("PREFS_AUTO_PILOT",
                Context.MODE_PRIVATE).getLong("prefs_key_first_login_timestamp", 0));
        // The device id served under "uids" is stored under KEY_DEVICE_ID. Checking it after the
        // timestamp await means it is already in place.
        assertEquals(data.getAsJsonObject("uids").get("device_id").getAsString(), context.getSharedPreferences(
                "PREFS_AUTO_PILOT_USER_PROPERTY", Context.MODE_PRIVATE).getString("KEY_DEVICE_ID", ""));
    }

    /** With the session running, the first customer user id asks for a fetch; nothing is sent before GDPR consent. */
    @Test
    public void nothingIsSentBeforeConsent() throws Exception {
        Context context = pointAppAtServer();
        context.getContentResolver().call(AutopilotProvider.getUri(context), "CALL_SESSION_START", null, new Bundle());
        Bundle user = new Bundle();
        user.putString("EXTRA_KEY_CUSTOMER_USERID_VALUE", "user-7");
        context.getContentResolver().call(AutopilotProvider.getUri(context), "CALL_UPDATE_USER_STATE", null, user);
        // The sleep plus idling the main looper gives any fetch that would be sent time to reach
        // the server, so the zero count shows gating by consent rather than timing.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.getConfigRequests().size());

        // The fetch now goes out once and carries "user-7" under uids.customer_user_id, so the id
        // set before consent is kept for it.
        AutopilotTestSupport.setGdpr(context, true);
        AutopilotTestSupport.await(() -> !server.getConfigAnswers().isEmpty());
        assertEquals(1, server.getConfigRequests().size());
        assertEquals("user-7", server.getConfigRequests().get(0).getAsJsonObject("uids").get("customer_user_id").getAsString());
    }

    @Test
    public void rejectedFetchChangesNothingAndWarnsOn409() throws Exception {
        // The server is started with "--min-sdk" "99.0.0", under which it rejects the fetch.
        Context context = pointAppAtServer("--min-sdk", "99.0.0");
        AutopilotTestSupport.setGdpr(context, true);
        // peekNextStartedActivity only looks; getNextStartedActivity below consumes the recorded
        // start.
        AutopilotTestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        assertEquals(1, server.getConfigRequests().size());
        Intent warning = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(warning);
        assertEquals(WarningAlertActivity.class.getName(), warning.getComponent().getClassName());
        // The title is still the bundled "Welcome" and no device id is stored, so the rejected
        // answer overwrote nothing.
        assertEquals("Welcome", title(context));
        assertEquals("", context.getSharedPreferences("PREFS_AUTO_PILOT_USER_PROPERTY", Context.MODE_PRIVATE).getString("KEY_DEVICE_ID", ""));
    }

    /** A fetch that builds no request completes later on the worker; a fetch started meanwhile still gets its answer. */
    @Test
    public void lateCompletionOfAnEmptyFetchLeavesTheNextOneRunning() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ModuleRegistry account = AutopilotTestSupport.providerAccounts(context).getDefaultRegistry();
        // Holds the HTTP answer until released, keeping the second fetch in flight while the
        // first, empty one completes.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back to build the request URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // A content length of 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        http.start();
        ConfigRequest request = new ConfigRequest("http://127.0.0.1:" + http.getAddress().getPort() + "/get", false,
                new JsonObject(), BaseRequest.Method.POST, 0, 0);
        // Successive builds return null first, so the first fetch has no request, and then the
        // real request for the second fetch.
        Iterator<ConfigRequest> built = Arrays.asList(null, request).iterator();
        List<ConfigRequest> ready = new CopyOnWriteArrayList<>();
        // The builder lambda advances the iterator once per fetch. The second lambda records each
        // request whose answer arrived.
        ConfigFetchHandler handler = new ConfigFetchHandler(context, (enabled, force, wifi) -> built.next(),
                (r, data) -> ready.add(r), account.getService(AbstractTopicConfigService.class), account.getService(ConfigState.class), false);

        // Occupies the worker with a task blocked on this latch, so the work of both requestFetch
        // calls is queued before any of it runs.
        CountDownLatch worker = new CountDownLatch(1);
        TaskExecutor.execute(() -> {
            try {
                worker.await();
            } catch (InterruptedException ignored) {
            }
        });
        handler.requestFetch(0);
        handler.requestFetch(0);
        worker.countDown();
        // A task queued after the fetch work. Awaiting it lets the empty fetch's late completion
        // happen before the server answers.
        CountDownLatch drained = new CountDownLatch(1);
        TaskExecutor.execute(drained::countDown);
        drained.await();
        // Only now is the answer released. If the request shows up in ready, the first fetch's
        // late completion did not cut the second fetch short.
        answer.countDown();
        AutopilotTestSupport.await(() -> ready.contains(request));
        http.stop(0);
    }
}
