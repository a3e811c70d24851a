// Stand-in for Firebase (iid): Google's push service is not reachable here, so the token is made
// here (random, kept for the rest of the process as the service keeps one per app instance).
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;
	private String token;

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null)
			instance = new FirebaseInstanceId();
		return instance;
	}

	public synchronized String getToken() {
		if (token == null)
			token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
		return token;
	}

	public Task<InstanceIdResult> getInstanceId() {
		final String t = getToken();
		return new Task<InstanceIdResult>(new InstanceIdResult() {
			public String getToken() { return t; }
		}, null);
	}
}
