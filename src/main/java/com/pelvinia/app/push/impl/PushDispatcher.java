/*
 * Turns push callbacks into broadcasts limited to the app's own package through setPackage, so
 * only the host app's receivers get them. The token path saves the token in the default preference
 * store before broadcasting it, using the same key string for the action, the preference and the
 * extra.
 */
package com.pelvinia.app.push.impl;

import android.content.Context;
import android.content.Intent;

import com.pelvinia.app.framework.AppContext;

import lib.common.support.utils.PreferenceStore;

/**
 * Hands push events to the host app as package-scoped broadcasts; the token is also stored.
 */
public class PushDispatcher {
    private static final PushDispatcher instance = new PushDispatcher();

    public static PushDispatcher getInstance() {
        return instance;
    }

    /**
     * Changes the passed intent itself: its action and package are overwritten before it is sent.
     */
    public void dispatchMessage(Intent intent) {
        // AppContext must already be set, because a null context fails on the next call.
        Context context = AppContext.getContext();
        intent.setAction("bf.app.push.MESSAGE");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void onMessagesDeleted() {
        Context context = AppContext.getContext();
        Intent intent = new Intent("bf.app.push.MESSAGES_DELETED");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void dispatchToken(String token) {
        Context context = AppContext.getContext();
        PreferenceStore.getInstance(context).putString("bf.app.push.TOKEN", token);
        Intent intent = new Intent("bf.app.push.TOKEN");
        intent.setPackage(context.getPackageName());
        intent.putExtra("bf.app.push.TOKEN", token);
        context.sendBroadcast(intent);
    }
}
