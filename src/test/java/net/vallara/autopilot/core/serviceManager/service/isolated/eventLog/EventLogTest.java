package net.vallara.autopilot.core.serviceManager.service.isolated.eventLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import standin.server.StandInServer;
import standin.server.SubmitHandler;

/**
 * Events logged through the provider: held until the account's first config, then stored, sampled
 * and uploaded to the stand-in server's submit endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    private Context context;
    private StandInServer server;
    private SubmitHandler submit;

    @Before
    public void setUp() throws Exception {
        // The helper cache is process-wide; drop the previous test's database helpers.
        DatabaseHelperProvider provider = DatabaseHelperProvider.getInstance();
        for (String name : new String[]{"helpers", "fallbackHelpers", "threadHelpers", "threadFallbackHelpers"}) {
            Field field = DatabaseHelperProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(provider, name.startsWith("thread") ? new ThreadLocal<>() : new ConcurrentHashMap<>());
        }
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        submit = server.getSubmitHandler();
        // The provider starts on its first call and applies the bundled settings, which clear URL
        // overrides; the URLs are set after that.
        call("CALL_NONE", null);
        setServerUrls(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app's own debug settings for the fetch and submit URLs. */
    private void setServerUrls(String baseUrl) {
        context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE).edit()
                .putString("prefs_key_remote_config_download_url", baseUrl + "/integration/autopilot/v5/get")
                .putString("prefs_key_remote_config_upload_url", baseUrl + "/integration/autopilot/v5/submit")
                .commit();
    }

    private Bundle call(String method, Bundle extras) {
        return context.getContentResolver().call(AutopilotProvider.getUri(context), method, null, extras);
    }

    private void log(AutopilotEvent event) {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_ACCOUNT_ID", "");
        extras.putParcelable("EXTRA_KEY_EVENT", event);
        call("CALL_LOG_EVENT", extras);
    }

    private void setGdpr(boolean granted) {
        Bundle extras = new Bundle();
        extras.putBoolean("EXTRA_KEY_GDPR_STATE_VALUE", granted);
        call("CALL_UPDATE_USER_STATE", extras);
    }

    /** Rows of a table in the default account's main database holding events of that name (and text). */
    private int stored(String table, String name, String... more) {
        File file = context.getDatabasePath("AutoPilot.db");
        if (!file.exists()) {
            return 0;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE EVENT LIKE ?",
                     new String[]{"%\"name\":\"" + name + "\"%" + String.join("%", more) + (more.length > 0 ? "%" : "")})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** Events of that name the server has stored. */
    private List<JsonObject> sent(String name) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject event : submit.getEvents()) {
            if (name.equals(event.get("name").getAsString())) {
                events.add(event);
            }
        }
        return events;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    @Test
    public void eventsAreHeldUntilFirstConfigThenUploadedInBatches() throws Exception {
        log(AutopilotEvent.newBuilder("held_event").setValue(2.5).build());
        assertEquals(1, stored("EVENT_STORAGE", "held_event"));
        assertEquals(0, stored("EVENTS", "held_event"));

        // Consent starts the first config fetch; its arrival flushes the held event and uploads it.
        setGdpr(true);
        waitFor("the held event", () -> sent("held_event").size() == 1);
        JsonObject held = sent("held_event").get(0);
        assertEquals(2.5, held.get("val").getAsDouble(), 0);
        assertEquals("initial_completed", held.get("request_reason").getAsString());
        assertEquals(0, stored("EVENT_STORAGE", "held_event"));
        waitFor("the sent event to be deleted", () -> stored("EVENTS", "held_event") == 0);

        // A failed upload keeps its event for the next trigger.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        setServerUrls("http://127.0.0.1:" + closedPort);
        log(AutopilotEvent.newBuilder("kept_event").build());
        call("CALL_SESSION_END", new Bundle());
        Thread.sleep(500);
        assertEquals(1, stored("EVENTS", "kept_event"));

        // The 20th stored event sends one full batch; the rest wait for the session end.
        setServerUrls(server.getBaseUrl());
        for (int i = 0; i < 21; i++) {
            log(AutopilotEvent.newBuilder("batch_event").build());
        }
        waitFor("the storage_20 batch", () -> submit.getReasons().contains("storage_20"));
        assertEquals(20, (int) submit.getRequestSizes().get(submit.getReasons().indexOf("storage_20")));
        Thread.sleep(300);
        call("CALL_SESSION_END", new Bundle());
        waitFor("every event", () -> sent("batch_event").size() == 21 && sent("kept_event").size() == 1);
        waitFor("the sent events to be deleted", () -> stored("EVENTS", "batch_event") + stored("EVENTS", "kept_event") == 0);
        assertTrue(submit.getReasons().contains("session_end"));
        // Every request holds at most 20 events, and no event is sent twice.
        int sentCount = 0;
        for (int size : submit.getRequestSizes()) {
            assertTrue(size <= 20);
            sentCount += size;
        }
        assertEquals(submit.getEvents().size(), sentCount);
    }

    @Test
    public void sampledOutEventsAreDroppedAtFlush() throws Exception {
        server.stop();
        server = StandInServer.start("--sample-rate", "0");
        submit = server.getSubmitHandler();
        setServerUrls(server.getBaseUrl());

        log(AutopilotEvent.newBuilder("sampled_out").build());
        setGdpr(true);
        waitFor("the flush", () -> stored("EVENT_STORAGE", "sampled_out") == 0);
        assertEquals(0, stored("EVENTS", "sampled_out"));
        Thread.sleep(300);
        assertTrue(sent("sampled_out").isEmpty());
    }

    @Test
    public void anEventWithAServedOneTimeCaseIsUploadedShortlyAfter() throws Exception {
        log(AutopilotEvent.newBuilder("marker").build());
        setGdpr(true);
        waitFor("the first config", () -> sent("marker").size() == 1);

        // Reading the one_time topic logs its "test" event with the served case.
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_ACCOUNT_ID", "");
        extras.putString("EXTRA_KEY_TOPIC_ID", "topic-1001");
        call("CALL_GET_TOPIC_CONFIG", extras);
        waitFor("the one_time upload", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return sent("test").stream().anyMatch(e -> e.toString().contains("\"tp_id\":\"topic-1001\""));
        });
        JsonObject test = sent("test").stream().filter(e -> e.toString().contains("topic-1001")).findFirst().get();
        assertEquals("one_time", test.get("request_reason").getAsString());
        assertTrue(test.getAsJsonObject("data").get("ca_id").getAsString().startsWith("remote-1001-"));
    }

    @Test
    public void topicEventsNeedAServedVariationAndAListedName() throws Exception {
        assertRejected(AutopilotEvent.newBuilder("topic-1001", "welcome_shown").build(),
                "PLEASE CALL (getString/getDouble/getBoolean/getMember/getResource) WITH topic 'topic-1001'  FIRST!!!");

        // Reading the topic serves its variation and logs its "test" event.
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_ACCOUNT_ID", "");
        extras.putString("EXTRA_KEY_TOPIC_ID", "topic-1001");
        call("CALL_GET_TOPIC_CONFIG", extras);
        waitFor("the test event", () -> stored("EVENT_STORAGE", "test", "\"tp_id\":\"topic-1001\"") == 1);
        assertRejected(AutopilotEvent.newBuilder("topic-1001", "not_listed").build(),
                "logTopicEvent error: topic event 'not_listed' is not found in topic 'topic-1001'.");

        log(AutopilotEvent.newBuilder("topic-1001", "welcome_shown").build());
        assertEquals(1, stored("EVENT_STORAGE", "welcome_shown"));

        // Params are those named in the topic's source, uploaded by their order there.
        assertRejected(AutopilotEvent.newBuilder("topic-1001", "welcome_clicked").putParam("color", "red").build(),
                "logTopicEvent error: parameter/s 'color' is not found in topic 'topic-1001'.");
        log(AutopilotEvent.newBuilder("topic-1001", "welcome_clicked").putParam("button", "start")
                .putParam("screen", "home").build());
        setGdpr(true);
        waitFor("the event with its params", () -> sent("welcome_clicked").size() == 1);
        JsonObject params = sent("welcome_clicked").get(0).getAsJsonObject("data").getAsJsonObject("params");
        assertEquals("{\"0\":\"start\",\"1\":\"home\"}", params.getAsJsonObject("vals").toString());
    }

    private void assertRejected(AutopilotEvent event, String message) {
        try {
            log(event);
        } catch (AssertionError e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
            return;
        }
        fail("accepted " + event.getEventName());
    }

    @Test
    public void withdrawnConsentClearsEventsAndSendsNothing() throws Exception {
        log(AutopilotEvent.newBuilder("consented_event").build());
        setGdpr(true);
        waitFor("the first config", () -> sent("consented_event").size() == 1);
        log(AutopilotEvent.newBuilder("private_event").build());
        assertEquals(1, stored("EVENTS", "private_event"));

        setGdpr(false);
        call("CALL_SESSION_END", new Bundle());
        assertEquals(0, stored("EVENTS", "private_event"));
        Thread.sleep(300);
        assertTrue(sent("private_event").isEmpty());
    }
}
