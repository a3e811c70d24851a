// Stand-in for Firebase (messaging): the service that receives push messages. It is an Android
// service; started with the action "com.google.firebase.MESSAGING_EVENT" it calls onMessageReceived
// with the intent's extras as the data map, and with "com.google.firebase.messaging.NEW_TOKEN" it calls
// onNewToken with the instance id token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage message) {}

	public void onNewToken(String token) {}

	/** Handles the intent on a background thread, as the real service does, then stops. */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread("FirebaseMessagingService") {
			public void run() {
				if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction()))
					onMessageReceived(new RemoteMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle()));
				else if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction()))
					onNewToken(FirebaseInstanceId.getInstance().getToken());
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }
}
