// Stand-in for Google Maps (model): what a new marker is made with.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng position;
	String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
