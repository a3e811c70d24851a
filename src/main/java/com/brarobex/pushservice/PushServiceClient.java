/*
 * Builds the push client from values saved in PushPresistanceStore, then starts connecting on a
 * separate thread. Incoming messages are routed by whether the app's process is in the foreground.
 * If it is, they are broadcast as PushService.ACTION_ON_MESSAGE; otherwise PushCommandProcess
 * handles them directly with the stored registration id. ForegroundCheckTask runs that check as an
 * AsyncTask, and onMessage waits for its result.
 */
package com.brarobex.pushservice;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.util.ApplicationStatics;
import com.util.PushPresistanceStore;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class PushServiceClient {
	Context context;
	public AnasPushClient client;
	public static boolean isAppBackground;

	public PushServiceClient(Context cont) {
		Log.i("PushServiceClient","Create new PushServiceClient");
		context = cont;
		client = new AnasPushClient();
		PushPresistanceStore pushPresistanceStore = new PushPresistanceStore(
				context);
		client.setSenderId(ApplicationStatics.ANAS_SENDER_ID);
		String phoneNumber = pushPresistanceStore.getInternationalPhoneNumber();
		client.setRegisterationId(phoneNumber);
		client.setContext(context);
		client.setSessionId(pushPresistanceStore.getSessionId());
		Log.i("PushService", pushPresistanceStore.getPushServerDomain());
		client.setServerHost(pushPresistanceStore.getPushServerDomain());

		client.setServerPort(pushPresistanceStore.getPushServerPort());

		client.setMessageListener(new MessageListener() {
			@Override
			public void onMessage(AnasPushClient client, String message) {

				Log.i("onMessage", message);
				try {
					try {

						
						Boolean isAppOnForeground;
						// get() blocks this listener until the check finishes; if it is
						// interrupted or fails, the error is logged and the message is dropped.
						isAppOnForeground = new ForegroundCheckTask().execute(context).get();
						if(isAppOnForeground)
						{

							Log.i("onMessage", "NOT isAppBackground");
							Intent i = new Intent(PushService.ACTION_ON_MESSAGE);
							i.putExtra("MESSAGE", message);
							context.sendBroadcast(i);
						}
						else  {
							Log.i("onMessage", "isAppBackground");
							PushCommandProcess.ProcessMessageCommand(message, context, PushServiceClient.this.client.getRegisterationId());
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onDisconnect(AnasPushClient client) {
				Log.i("PushServiceClient", "Disconnect");

			}

			@Override
			public void onConnect(AnasPushClient client) {
				Log.i("PushServiceClient", "AnasPushClientConnect");

			}

			@Override
			public void onError(AnasPushClient client, Throwable e) {

			}
		});

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Log.i("PushService", "PushServiceClient::connectAndWait");
				if (client != null) {
					Log.i("PushService", "Launch connectAndWait()");
					// Connecting runs on its own thread, so the constructor returns without
					// waiting for the connection.
					client.connectAndWait(false);
				} else {
					Log.i("PushService", "Client is not created, not able to launch connectAndWait()");
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Context... params) {
			final Context context = params[0].getApplicationContext();
			return isAppOnForeground(context);
		}

		/**
		 * Returns true only when a running process named exactly like the package has foreground
		 * importance; a null process list counts as background.
		 */
		private boolean isAppOnForeground(Context context) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> appProcesses = activityManager
					.getRunningAppProcesses();
			if (appProcesses == null) {
				return false;
			}
			final String packageName = context.getPackageName();
			for (RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& appProcess.processName.equals(packageName)) {
					return true;
				}
			}
			return false;
		}
	}


}
