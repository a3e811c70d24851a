// Stand-in for Google Play services (common): the result code of an availability check.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
