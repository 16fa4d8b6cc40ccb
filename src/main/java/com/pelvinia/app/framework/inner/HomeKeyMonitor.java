/*
 * Detects a home key press by listening for the system close-dialogs broadcast whose "reason"
 * extra is "homekey", latching a flag that can be read afterwards. register clears the flag and
 * registers on the application context; unregister removes and discards the receiver but leaves
 * the flag for reading.
 */
package com.pelvinia.app.framework.inner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyMonitor
{
	private Context context;
	private BroadcastReceiver receiver;
	private boolean homeKeyPressed;
	private IntentFilter filter;

	public HomeKeyMonitor(Context context)
	{
		this.context = context;
		this.filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
	}

	public boolean isHomeKeyPressed()
	{
		return this.homeKeyPressed;
	}

	/**
	 * Clears the flag on each call, so a press is only reported for the period since the latest
	 * register.
	 */
	public void register()
	{
		this.homeKeyPressed = false;
		if (null == this.receiver)
		{
			this.receiver = new BroadcastReceiver()
			{
				public void onReceive(Context context, Intent intent)
				{
					if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
					{
						String reason = intent.getStringExtra("reason");
						if ((null != reason) && (reason.equals("homekey")))
						{
							HomeKeyMonitor.this.homeKeyPressed = true;
						}
					}
				}
			};
		}
		// Registering on the application context keeps the receiver independent of any single
		// activity's lifecycle.
		this.context.getApplicationContext().registerReceiver(this.receiver, this.filter);
	}

	public void unregister()
	{
		if (null != this.receiver)
		{
			try
			{
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which is printed and ignored.
				this.context.getApplicationContext().unregisterReceiver(this.receiver);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			// Dropped so the next register builds a fresh receiver; homeKeyPressed is left
			// untouched.
			this.receiver = null;
		}
	}
}
