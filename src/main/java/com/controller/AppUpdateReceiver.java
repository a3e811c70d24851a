/*
 * Re-registers with GCM and logs in to the chat server when the broadcast arrives, but only after
 * setup has completed.
 */
package com.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.util.MyApp;
import com.util.PresistanceStore;

public class AppUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		Log.i("BootBroadcast", "BootBroadcast Started");
		
		PresistanceStore presistanceStorage = new PresistanceStore(context);
		if (presistanceStorage.isSetupComplete()) {
			// The network calls run on the thread pool rather than the receiver's main thread;
			// registration is started before the login.
			new AsyncTask<Void, Void, String>(){
				@Override
				protected String doInBackground(Void... params) {
					 // try to register again 
			         ((MyApp)context.getApplicationContext()).RegfisterWithGCM(context);
					// try to login again
					((MyApp) context.getApplicationContext()).LoginToChatServer();
					return "";
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
		}
		
	}
}
