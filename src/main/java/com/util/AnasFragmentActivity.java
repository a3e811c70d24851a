/*
 * Base activity that, while in the foreground, records itself as the app's current activity,
 * clears the push client's background flag and listens for the app's ONMESSAGE broadcast. Each
 * received broadcast is handed to PushCommandProcess on an AsyncTask, together with this activity
 * and the stored international phone number. The receiver is registered on the first resume and
 * unregistered only in onDestroy, while pause and destroy both reset the current-activity slot and
 * mark the app as background.
 */
package com.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.brarobex.pushservice.PushCommandProcess;
import com.brarobex.pushservice.PushServiceClient;

public class AnasFragmentActivity extends AppCompatActivity {

	protected MyApp mMyApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object must be a MyApp, or this cast throws.
		mMyApp = (MyApp) getApplicationContext();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMyApp.setCurrentActivity(this);
		PushServiceClient.isAppBackground = false;

		IntentFilter filter = new IntentFilter(
				"com.As7ab.action.ONMESSAGE");

		// The flag stops repeated resumes from registering the same receiver twice; it stays set
		// across pauses.
		if (!isEventRegistered) {

			// From API 33 the receiver is kept from other apps' broadcasts: the messages come
			// from this app's push client.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				registerReceiver(onEvent, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(onEvent, filter);
			isEventRegistered = true;
		}
	}

	@Override
	protected void onPause() {
		// Pausing does not unregister the receiver, so broadcasts are still processed while this
		// activity is paused.
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (onEvent != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException if the receiver was never
				// registered, for example when the activity is destroyed before its first resume;
				// that is caught and printed.
				unregisterReceiver(onEvent);
				isEventRegistered = false;
				onEvent = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		clearReferences();
		super.onDestroy();

	}

	private BroadcastReceiver onEvent = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctxt, final Intent intent) {

			// onReceive runs on the main thread, so the command processing is moved to a
			// background task.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {

					PushCommandProcess.ProcessMessageCommand(
							intent.getExtras().getString("MESSAGE"),
							AnasFragmentActivity.this,
							new PresistanceStore(ctxt)
							.getInternationalPhoneNumber());

					return null;
				}
			}.execute();
		}
	};

	private void clearReferences() {
		Log.i("AnasFragmentActivity", "clearReferences");
		FragmentActivity currActivity = mMyApp.getCurrentActivity();
		// The slot is cleared only if it still points at this activity, so a newer activity that
		// has already resumed keeps its place.
		if (currActivity != null && currActivity.equals(this))
			mMyApp.setCurrentActivity(null);

		PushServiceClient.isAppBackground = true;
	}

	private boolean isEventRegistered = false;

}
