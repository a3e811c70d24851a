/*
 * Starts SipService on every broadcast, and after completed setup logs in to the chat server and
 * starts the push service on a background thread. The daily backup alarm is scheduled in every
 * case.
 */
package com.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.EvtaLia.SipService;
import com.brarobex.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.util.ApplicationStatics;
import com.util.MyApp;
import com.util.PresistanceStore;

import java.io.IOException;

public class BootBroadcast extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.i("BootBroadcast", "BootBroadcast Started");

		// Starts SipService before the setup check, so it starts even on an unconfigured install.
		context.startService(new Intent(context, SipService.class));
		
		PresistanceStore presistanceStorage = new PresistanceStore(context);
		if (presistanceStorage.isSetupComplete()) {
			new AsyncTask<Void, Void, String>(){
				@Override
				protected String doInBackground(Void... params) {
					// log in to the chat server
					((MyApp) context.getApplicationContext()).LoginToChatServer();
					// start the push service
					MainActivity.startPushService(context);
					return "";
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
		}
		
		// Runs right away, without waiting for the background login and push start.
		MainActivity.setDailyBackupAlarmAlarm(context);
		
		
	}
	void RegfisterWithGCM(Context context) {
		GoogleCloudMessaging gcm = null;
		String regId = null;
		try {
			
				gcm = GoogleCloudMessaging
						.getInstance(context);
				// Register blocks on the network, so this needs a background thread.
				regId = gcm.register(ApplicationStatics.SENDER_ID);
				PresistanceStore presistanceStorage = new PresistanceStore(
						context);
				// The registration id is stored only when registration succeeds; on IOException
				// the trace is printed and nothing is stored.
				presistanceStorage.setRegisterationID(regId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
