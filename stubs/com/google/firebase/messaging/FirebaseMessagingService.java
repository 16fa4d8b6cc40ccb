// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService
// (served only as an Android AAR). Routes the incoming service Intent to the callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                String messageType = extras.getString("message_type");
                if (messageType == null || "gcm".equals(messageType)) {
                    onMessageReceived(new RemoteMessage(extras));
                } else if ("deleted_messages".equals(messageType)) {
                    onDeletedMessages();
                }
            } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                String token = intent.getStringExtra("token");
                FirebaseInstanceId.getInstance().setToken(token);
                onNewToken(token);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }
}
