// Stand-in for Google Maps (model): what a new polyline is made with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	float width = 10;
	int color = 0xff000000;

	public PolylineOptions add(LatLng... points) {
		Collections.addAll(this.points, points);
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}
}
