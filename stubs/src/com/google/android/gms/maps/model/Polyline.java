// Stand-in for Google Maps (model): a line drawn on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	private final List<LatLng> points;
	private final float width;
	private final int color;

	/** Made by GoogleMap.addPolyline. */
	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		width = options.width;
		color = options.color;
	}

	public List<LatLng> points() { return points; }

	public float width() { return width; }

	public int color() { return color; }
}
