/*
 * Handles a tap on a push notification as a short-lived activity that never stays on screen: it
 * silences the SOS sound, cancels the app's notifications, passes the push data on and finishes at
 * once. Routing depends on DSApplication's current activity. With none, the app starts from Intro
 * carrying the data. With one, the data goes through AppState to that activity's push alert.
 */
package com.tallazo.security;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tallazo.security.activity.Intro;
import com.tallazo.security.fcm.FcmMessagingService;
import com.tallazo.security.storage.AppState;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.utils.BaseActivity;
import com.tallazo.security.utils.DSApplication;

public class NotiStarter extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (DebugTools.debugMode)
			Log.i("3R_NotiStarter","Notification event received!");

		FcmMessagingService.stopSosSound(getBaseContext());

		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) nm.cancelAll();

		Intent intent = getIntent();

		boolean notiClose = intent.getBooleanExtra("notiClose", false);
		// With notiClose set, the sound and notifications are still cleared but no push data is
		// routed.
		if (notiClose == false)
			routePushIntent(intent);

		// Finishes on every path, including right after starting Intro.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A launch delivered to a live instance is only logged, so routing happens in onCreate
		// alone.
		if (DebugTools.debugMode)
			Log.w("3R_NotiStarter","Here comes new notification event!");
	}

	@SuppressWarnings("all")
	private void routePushIntent(Intent intent)
	{
		Bundle extras = intent.getBundleExtra("pushData");
		DSApplication application = (DSApplication) getApplication();
		Activity context = application.getCurrentActivity();
		if (context == null) // No activity is running, so start application
		{
			Intent main = new Intent(getBaseContext(), Intro.class);
			if (extras != null)
				main.putExtra("pushData", extras);
			startActivity(main);
		}
		else if (extras != null) // An activity is running, so pass push data to it
		{
			// The bundle is stored in AppState before showPushAlert so the running activity can
			// read it from there. The cast requires the current activity to be a BaseActivity.
			AppState.setExtras(extras);
			((BaseActivity) context).showPushAlert();
		}
		else if (DebugTools.debugMode) // Running, but nothing to deliver
			Log.w("3R_NotiStarter","Fuck! I can't handle this! But it has no bundle, ignore.");
	}
}
