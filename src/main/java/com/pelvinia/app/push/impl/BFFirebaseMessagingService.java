/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to the PushDispatcher singleton.
 * Each incoming message is flattened into a Bundle of strings and metadata on a fresh Intent.
 * Deletion notices are passed on as they are, and token refreshes become a prefixed token string.
 */
package com.pelvinia.app.push.impl;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BFFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            return;
        }

        Intent intent = new Intent();
        Bundle pushBundle = new Bundle();

        // Data entries are copied first, so a data key equal to one of the fixed keys below, such
        // as "from", is overwritten by the message metadata.
        if (message.getData().size() > 0) {
            Map<String, String> data = message.getData();
            for (String key : data.keySet()) {
                pushBundle.putString(key, data.get(key));
            }
        }

        pushBundle.putLong("google.sent_time", message.getSentTime());
        pushBundle.putInt("google.ttl", message.getTtl());
        pushBundle.putString("from", message.getFrom());
        pushBundle.putString("google.message_id", message.getMessageId());
        pushBundle.putString("platform", "Android");

        RemoteMessage.Notification notification = message.getNotification();
        // Title and Body are added only for messages that carry a notification payload; data-only
        // messages lack them.
        if (notification != null) {
            pushBundle.putString("Title", notification.getTitle());
            pushBundle.putString("Body", notification.getBody());
        }

        intent.putExtras(pushBundle);
        PushDispatcher.getInstance().dispatchMessage(intent);
    }

    @Override
    public void onDeletedMessages() {
        PushDispatcher.getInstance().onMessagesDeleted();
    }

    @Override
    public void onNewToken(String token) {
        FirebaseInstanceId id = FirebaseInstanceId.getInstance();
        // The dispatched value is "fcm:" plus the instance token, and nothing is dispatched when
        // no instance is returned.
        if (id != null) {
            token = "fcm:" + id.getToken();
            PushDispatcher.getInstance().dispatchToken(token);
        }
    }
}
