/*
 * Listens for the session-start broadcast and turns remote configuration off for the current
 * store. It uses the application context when one is given and the manager's own context
 * otherwise.
 */
package com.pelvinia.common.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteConfigReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("bf.diverse.session.SESSION_START".equals(intent.getAction())) {
            if (context != null)
                ConfigManager.getInstance().load(context.getApplicationContext(), false);
            else
                ConfigManager.getInstance().setEnabled(false);
        }
    }
}
