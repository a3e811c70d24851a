// Stand-in for Google Maps: the stand-in map needs no setting up.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
	public static void initialize(Context context) {}
}
