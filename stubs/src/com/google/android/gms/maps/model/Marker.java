// Stand-in for Google Maps (model): a marker on the map; a change redraws the map's view.
package com.google.android.gms.maps.model;

import android.view.View;

public class Marker {
	private final View mapView;
	private LatLng position;
	private boolean visible = true;

	/** Made by GoogleMap.addMarker. */
	public Marker(View mapView, MarkerOptions options) {
		this.mapView = mapView;
		position = options.position;
	}

	public LatLng getPosition() { return position; }

	public void setPosition(LatLng position) {
		this.position = position;
		mapView.invalidate();
	}

	public boolean isVisible() { return visible; }

	public void setVisible(boolean visible) {
		this.visible = visible;
		mapView.invalidate();
	}
}
