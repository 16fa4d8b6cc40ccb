/*
 * Forwards the delayed session-end broadcast to SessionManager's timeout check; a null context
 * falls back inside getInstance.
 */
package com.pelvinia.app.framework.inner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PendingSessionEndReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SessionManager.getInstance(context == null ? null : context.getApplicationContext()).onSessionTimeout();
	}
}
