/*
 * Base activity that reports its start and stop to SessionLifecycle together with whether a back
 * press led to the stop, and dismisses any held dialog when destroyed. backPressed is cleared on
 * start and on each fresh back key-down, and set only after onBackPressed returns or fails.
 */
package com.pelvinia.app.framework.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import app.analytics.AnalyticsFacade;

import com.pelvinia.app.framework.SessionLifecycle;

public class DialogActivity extends Activity implements DialogHost
{
	/**
	 * Consumed in onStop; true only when onBackPressed ran since the last start or back key-down.
	 */
	private boolean backPressed = false;
	private AlertDialog dialog;

	public void dismissDialog()
	{
		// Safe to call repeatedly; the field is cleared so a second call does nothing.
		if (null != this.dialog)
		{
			this.dialog.dismiss();
			this.dialog = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Exceptions from the default back handling are logged as an analytics event and
		// swallowed, and backPressed is still set below.
		try
		{
			super.onBackPressed();
		}
		catch (Exception e)
		{
			AnalyticsFacade.logEvent("onBackPressedCrash");
			e.printStackTrace();
		}

		this.backPressed = true;
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		SessionLifecycle.onActivityCreated(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dismissDialog();
		SessionLifecycle.onActivityDestroyed(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Repeats of a held back key are ignored, so only the first key-down clears the flag.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			this.backPressed = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Cleared before reporting the start so a back press from an earlier visit cannot end a
		// later session.
		this.backPressed = false;
		SessionLifecycle.onActivityStarted(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Reported after super.onStop, passing whether back navigation caused this stop.
		SessionLifecycle.onActivityStopped(this, this.backPressed);
	}
}
