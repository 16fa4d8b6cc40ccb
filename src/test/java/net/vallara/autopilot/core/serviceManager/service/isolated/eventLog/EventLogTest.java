/*
 * Drives event logging through the provider's call interface and checks results in two places. One
 * is the EVENT_STORAGE and EVENTS tables of AutoPilot.db, read directly with SQL; the other is the
 * events received by the server's submit handler. Each test resets databases and starts a fresh
 * server the app points at. Granting consent starts the first config fetch that releases held
 * events. The tests cover batching, sampling, topic-event checks and withdrawn consent.
 */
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
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.event.data.AutopilotEventData;
import net.vallara.autopilot.core.event.data.EventCase;
import standin.server.StandInServer;
import standin.server.SubmitHandler;

/**
 * Events logged through the provider: held until the account's first config, then stored, sampled
 * and uploaded to the stand-in server's submit endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    private Context context;
    /**
     * Replaced in sampledOutEventsAreDroppedAtFlush by a server with other options; tearDown stops
     * whichever one is current.
     */
    private StandInServer server;
    private SubmitHandler submit;

    @Before
    public void setUp() throws Exception {
        AutopilotTestSupport.resetDatabases();
        context = RuntimeEnvironment.getApplication();
        server = AutopilotTestSupport.pointAppAtServer(context);
        submit = server.getSubmitHandler();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Bundle call(String method, Bundle extras) {
        return context.getContentResolver().call(AutopilotProvider.getUri(context), method, null, extras);
    }

    /**
     * Sends the event as a parcelable through CALL_LOG_EVENT. A refused event surfaces from this
     * call as an AssertionError, which assertRejected relies on.
     */
    private void log(AutopilotEvent event) {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_ACCOUNT_ID", "");
        extras.putParcelable("EXTRA_KEY_EVENT", event);
        call("CALL_LOG_EVENT", extras);
    }

    /** Rows of a table in the default account's main database holding events of that name (and text). */
    private int stored(String table, String name, String... more) {
        // Returns 0 while the database file has not been created yet.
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

    @Test
    public void eventsAreHeldUntilFirstConfigThenUploadedInBatches() throws Exception {
        // Before consent and the first config, the event is held in EVENT_STORAGE and is not yet
        // in EVENTS.
        log(AutopilotEvent.newBuilder("held_event").setValue(2.5).build());
        assertEquals(1, stored("EVENT_STORAGE", "held_event"));
        assertEquals(0, stored("EVENTS", "held_event"));

        // Consent starts the first config fetch; its arrival flushes the held event and uploads it.
        AutopilotTestSupport.setGdpr(context, true);
        AutopilotTestSupport.await(() -> sent("held_event").size() == 1);
        JsonObject held = sent("held_event").get(0);
        // "val" carries the logged 2.5, and "initial_completed" marks an upload caused by the
        // first config.
        assertEquals(2.5, held.get("val").getAsDouble(), 0);
        assertEquals("initial_completed", held.get("request_reason").getAsString());
        // The held row is gone at flush, but the EVENTS row goes only once the upload has
        // succeeded, hence the await.
        assertEquals(0, stored("EVENT_STORAGE", "held_event"));
        AutopilotTestSupport.await(() -> stored("EVENTS", "held_event") == 0);

        // A failed upload keeps its event for the next trigger.
        int closedPort;
        // Binds a free port and closes it at once, so uploads pointed at that port find no
        // listener and fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AutopilotTestSupport.setServerUrls(context, "http://127.0.0.1:" + closedPort);
        log(AutopilotEvent.newBuilder("kept_event").build());
        // The session end triggers an upload that fails, so after the sleep the event is still in
        // EVENTS.
        call("CALL_SESSION_END", new Bundle());
        Thread.sleep(500);
        assertEquals(1, stored("EVENTS", "kept_event"));

        // The 20th stored event sends one full batch; the rest wait for the session end.
        AutopilotTestSupport.setServerUrls(context, server.getBaseUrl());
        // Together with the kept_event still stored, these 21 make 22 stored events, more than one
        // batch of 20.
        for (int i = 0; i < 21; i++) {
            log(AutopilotEvent.newBuilder("batch_event").build());
        }
        AutopilotTestSupport.await(() -> submit.getReasons().contains("storage_20"));
        // The upload with reason "storage_20" carried exactly 20 events.
        assertEquals(20, (int) submit.getRequestSizes().get(submit.getReasons().indexOf("storage_20")));
        // Gives the storage_20 upload time to finish before the session end triggers the upload of
        // the rest.
        Thread.sleep(300);
        call("CALL_SESSION_END", new Bundle());
        AutopilotTestSupport.await(() -> sent("batch_event").size() == 21 && sent("kept_event").size() == 1);
        // Rows are removed only after successful uploads, so all of them are cleared once every
        // event has been received.
        AutopilotTestSupport.await(() -> stored("EVENTS", "batch_event") + stored("EVENTS", "kept_event") == 0);
        assertTrue(submit.getReasons().contains("session_end"));
        // Every request holds at most 20 events, and no event is sent twice.
        int sentCount = 0;
        for (int size : submit.getRequestSizes()) {
            assertTrue(size <= 20);
            sentCount += size;
        }
        assertEquals(submit.getEvents().size(), sentCount);
    }

    /** A builder made from an event takes more cases, object ids and params, and the event stays as built. */
    @Test
    public void aBuilderFromAnEventTakesMore() {
        // The JSON of the first event is captured so that building a second event from it can be
        // shown to leave the first unchanged.
        AutopilotEventData first = new AutopilotEventData.Builder(context, "e", 1).addCase(new EventCase("t", "c1", "one_time")).build();
        String json = first.toJson().toString();
        AutopilotEventData second = first.toBuilder().addCase(new EventCase("t", "c2", "one_time")).addObjectId("o").putParam(1, "v").build();
        assertEquals(json, first.toJson().toString());
        // The second event holds both c1 and c2, so toBuilder starts from the first event's cases.
        assertEquals(2, second.getCases().size());
    }

    @Test
    public void sampledOutEventsAreDroppedAtFlush() throws Exception {
        server.stop();
        // With "--sample-rate" "0" every event is sampled out.
        server = AutopilotTestSupport.pointAppAtServer(context, "--sample-rate", "0");
        submit = server.getSubmitHandler();

        log(AutopilotEvent.newBuilder("sampled_out").build());
        AutopilotTestSupport.setGdpr(context, true);
        // The held row disappears at the flush, no EVENTS row is written, and after the sleep
        // nothing has been uploaded.
        AutopilotTestSupport.await(() -> stored("EVENT_STORAGE", "sampled_out") == 0);
        assertEquals(0, stored("EVENTS", "sampled_out"));
        Thread.sleep(300);
        assertTrue(sent("sampled_out").isEmpty());
    }

    @Test
    public void anEventWithAServedOneTimeCaseIsUploadedShortlyAfter() throws Exception {
        log(AutopilotEvent.newBuilder("marker").build());
        AutopilotTestSupport.setGdpr(context, true);
        // Waiting for "marker" ensures the first config has arrived and uploads work before the
        // topic is read.
        AutopilotTestSupport.await(() -> sent("marker").size() == 1);

        // Reading the one_time topic logs its "test" event with the served case.
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_ACCOUNT_ID", "");
        extras.putString("EXTRA_KEY_TOPIC_ID", "topic-1001");
        call("CALL_GET_TOPIC_CONFIG", extras);
        AutopilotTestSupport.await(() -> {
            // Each poll advances the main looper by 200 ms, running delayed tasks scheduled there,
            // such as the upload of the one_time event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return sent("test").stream().anyMatch(e -> e.toString().contains("\"tp_id\":\"topic-1001\""));
        });
        JsonObject test = sent("test").stream().filter(e -> e.toString().contains("topic-1001")).findFirst().get();
        assertEquals("one_time", test.get("request_reason").getAsString());
        // The "remote-1001-" prefix of ca_id shows the case came from the served config.
        assertTrue(test.getAsJsonObject("data").get("ca_id").getAsString().startsWith("remote-1001-"));
    }

    @Test
    public void topicEventsNeedAServedVariationAndAListedName() throws Exception {
        // Logging a topic event before its topic has been read is refused.
        assertRejected(AutopilotEvent.newBuilder("topic-1001", "welcome_shown").build(),
                "PLEASE CALL (getString/getDouble/getBoolean/getMember/getResource) WITH topic 'topic-1001'  FIRST!!!");

        // Reading the topic serves its variation and logs its "test" event.
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_ACCOUNT_ID", "");
        extras.putString("EXTRA_KEY_TOPIC_ID", "topic-1001");
        call("CALL_GET_TOPIC_CONFIG", extras);
        // Once the "test" event for topic-1001 is stored, the variation has been served.
        AutopilotTestSupport.await(() -> stored("EVENT_STORAGE", "test", "\"tp_id\":\"topic-1001\"") == 1);
        assertRejected(AutopilotEvent.newBuilder("topic-1001", "not_listed").build(),
                "logTopicEvent error: topic event 'not_listed' is not found in topic 'topic-1001'.");

        log(AutopilotEvent.newBuilder("topic-1001", "welcome_shown").build());
        // The event is now accepted; it sits in EVENT_STORAGE because consent has not been given
        // yet.
        assertEquals(1, stored("EVENT_STORAGE", "welcome_shown"));

        // Params are those named in the topic's source, uploaded by their order there.
        assertRejected(AutopilotEvent.newBuilder("topic-1001", "welcome_clicked").putParam("color", "red").build(),
                "logTopicEvent error: parameter/s 'color' is not found in topic 'topic-1001'.");
        // Both params are accepted and uploaded keyed by their position in the topic's list, so
        // "start" goes under "0" and "home" under "1".
        log(AutopilotEvent.newBuilder("topic-1001", "welcome_clicked").putParam("button", "start")
                .putParam("screen", "home").build());
        AutopilotTestSupport.setGdpr(context, true);
        AutopilotTestSupport.await(() -> sent("welcome_clicked").size() == 1);
        JsonObject params = sent("welcome_clicked").get(0).getAsJsonObject("data").getAsJsonObject("params");
        assertEquals("{\"0\":\"start\",\"1\":\"home\"}", params.getAsJsonObject("vals").toString());
    }

    /**
     * Returning normally from log means the event was accepted, which fails the test. A refusal
     * must be an AssertionError whose message contains the text.
     */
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
        AutopilotTestSupport.setGdpr(context, true);
        AutopilotTestSupport.await(() -> sent("consented_event").size() == 1);
        log(AutopilotEvent.newBuilder("private_event").build());
        assertEquals(1, stored("EVENTS", "private_event"));

        // Withdrawing consent clears the stored row at once, and the session end that follows
        // uploads nothing.
        AutopilotTestSupport.setGdpr(context, false);
        call("CALL_SESSION_END", new Bundle());
        assertEquals(0, stored("EVENTS", "private_event"));
        Thread.sleep(300);
        assertTrue(sent("private_event").isEmpty());
    }
}
