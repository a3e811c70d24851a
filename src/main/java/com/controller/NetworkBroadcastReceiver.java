package com.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalvetec.PendingMessages;
import com.util.PresistanceStore;

/**
 * Registered by MyApp for connectivity changes. When the device is back online after setup, the
 * groups, broadcasts and messages that could not be sent while offline are sent again.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null || !activeNetwork.isConnected())
			return;
		if (!new PresistanceStore(context).isSetupComplete())
			return;

		Log.i("NetworkBroadcastReceiver", "Network connected, sending pending messages");
		// Sending talks to the server, so it runs off the main thread. Groups and broadcasts go
		// first, so that their messages have a destination on the server.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PendingMessages.SendPendingGroupes(context);
				PendingMessages.SendPendingBroadcasts(context);
				PendingMessages.SendPendingMessages(context);
			}
		}).start();
	}
}
