// Stand-in for Google Play services (common): the availability check. The stand-in services are
// always there, so the check answers SUCCESS and there is never an error for the user to fix.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	// Never reached here: there is no error to show.
	public static void showErrorNotification(int errorCode, Context context) {}
}
