// Stand-in for Firebase (iid): the service told when the push token changes. It is an Android service;
// started with the action "com.google.firebase.INSTANCE_ID_EVENT" it calls onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
	public void onTokenRefresh() {}

	/** Handles the intent on a background thread, as the real service does, then stops. */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread("FirebaseInstanceIdService") {
			public void run() {
				if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction()))
					onTokenRefresh();
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }
}
