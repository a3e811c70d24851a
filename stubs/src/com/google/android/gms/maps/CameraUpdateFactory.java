// Stand-in for Google Maps: makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
	public static CameraUpdate newLatLng(LatLng latLng) { return new CameraUpdate(latLng, Float.NaN); }

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(latLng, zoom); }
}
