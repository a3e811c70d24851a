// Stand-in for Firebase: the app instance. Nothing is configured; initializeApp only keeps the one instance.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp instance;

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (instance == null)
			instance = new FirebaseApp();
		return instance;
	}
}
