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

    /** Rows of a table in the default account's main database. */
    private int count(String table) {
        File file = context.getDatabasePath("AutoPilot.db");
        if (!file.exists()) {
            return 0;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private List<String> sentNames() {
        List<String> names = new ArrayList<>();
        for (JsonObject event : submit.getEvents()) {
            names.add(event.get("name").getAsString());
        }
        return names;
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
        assertEquals(1, count("EVENT_STORAGE"));
        assertEquals(0, count("EVENTS"));
        assertTrue(submit.getEvents().isEmpty());

        // Consent starts the first config fetch; its arrival flushes the held event and uploads it.
        setGdpr(true);
        waitFor("the held event", () -> submit.getEvents().size() == 1);
        JsonObject sent = submit.getEvents().get(0);
        assertEquals("held_event", sent.get("name").getAsString());
        assertEquals(2.5, sent.get("val").getAsDouble(), 0);
        assertEquals("initial_completed", sent.get("request_reason").getAsString());
        waitFor("the sent event to be deleted", () -> count("EVENTS") == 0);
        assertEquals(0, count("EVENT_STORAGE"));

        // A failed upload keeps its event for the next trigger.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        setServerUrls("http://127.0.0.1:" + closedPort);
        log(AutopilotEvent.newBuilder("kept_event").build());
        call("CALL_SESSION_END", new Bundle());
        Thread.sleep(500);
        assertEquals(1, count("EVENTS"));

        // The 20th stored event sends one full batch; the rest wait for the session end.
        setServerUrls(server.getBaseUrl());
        for (int i = 0; i < 21; i++) {
            log(AutopilotEvent.newBuilder("batch_event").build());
        }
        waitFor("the storage_20 batch", () -> submit.getReasons().size() == 2 && count("EVENTS") == 2);
        call("CALL_SESSION_END", new Bundle());
        waitFor("the session_end batch", () -> count("EVENTS") == 0);

        assertEquals(List.of("initial_completed", "storage_20", "session_end"), submit.getReasons());
        assertEquals(List.of(1, 20, 2), submit.getRequestSizes());
        List<String> names = sentNames();
        assertEquals(23, names.size());
        assertEquals("kept_event", names.get(1));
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
        waitFor("the test event", () -> count("EVENT_STORAGE") == 1);
        assertRejected(AutopilotEvent.newBuilder("topic-1001", "not_listed").build(),
                "logTopicEvent error: topic event 'not_listed' is not found in topic 'topic-1001'.");

        log(AutopilotEvent.newBuilder("topic-1001", "welcome_shown").build());
        assertEquals(2, count("EVENT_STORAGE"));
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
        waitFor("the first config", () -> submit.getEvents().size() == 1);
        log(AutopilotEvent.newBuilder("private_event").build());
        assertEquals(1, count("EVENTS"));

        setGdpr(false);
        call("CALL_SESSION_END", new Bundle());
        assertEquals(0, count("EVENTS"));
        Thread.sleep(300);
        assertEquals(List.of("consented_event"), sentNames());
    }
}
