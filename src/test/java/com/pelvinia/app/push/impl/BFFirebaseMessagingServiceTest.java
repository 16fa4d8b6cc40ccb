/*
 * Feeds three Firebase messaging intents to BFFirebaseMessagingService through Robolectric's
 * service controller. Each must become one broadcast scoped to the app's package, in delivery
 * order: a message, a deleted-messages notice and a new token.
 */
package com.pelvinia.app.push.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelvinia.app.framework.AppContext;

import java.util.List;

import lib.common.support.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BFFirebaseMessagingServiceTest {

    private static void deliver(Intent intent) {
        // create followed by startCommand hands the intent to the service as a started command,
        // with flags 0 and start id 1.
        Robolectric.buildService(BFFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void messageDeletionAndNewTokenReachPushDispatcher() {
        Application app = (Application) AppContext.getContext();
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender-1").putExtra("google.message_id", "m-1").putExtra("google.sent_time", 1234L)
                .putExtra("gcm.notification.title", "Hello").putExtra("offer", "42").putExtra("platform", "ios"));
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "deleted_messages"));
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-9"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(3, sent.size());
        Intent message = sent.get(0);
        assertEquals("bf.app.push.MESSAGE", message.getAction());
        assertEquals(app.getPackageName(), message.getPackage());
        assertEquals("42", message.getStringExtra("offer"));
        // The incoming "ios" platform value comes out as "Android".
        assertEquals("Android", message.getStringExtra("platform"));
        assertEquals("sender-1", message.getStringExtra("from"));
        assertEquals("m-1", message.getStringExtra("google.message_id"));
        assertEquals(1234L, message.getLongExtra("google.sent_time", 0));
        // The notification title extra reappears under the plain key "Title".
        assertEquals("Hello", message.getStringExtra("Title"));
        assertEquals("bf.app.push.MESSAGES_DELETED", sent.get(1).getAction());
        // The token gains the "fcm:" prefix both in the broadcast and in the stored preference.
        assertEquals("fcm:tok-9", sent.get(2).getStringExtra("bf.app.push.TOKEN"));
        assertEquals("fcm:tok-9", PreferenceStore.getInstance(app).getString("bf.app.push.TOKEN", null));
    }
}
