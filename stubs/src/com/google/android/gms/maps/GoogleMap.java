// Stand-in for Google Maps: the map of a MapView. There are no map tiles: it keeps the camera
// (target and zoom), the markers and polylines the app adds, and the my-location layer, which
// follows the device's location providers while the MapView is resumed.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final MapView view;
	LatLng cameraTarget = new LatLng(0, 0);
	float cameraZoom = 2;
	final List<Marker> markers = new ArrayList<Marker>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private boolean myLocationEnabled;
	private Location myLocation;
	private OnMyLocationChangeListener myLocationChangeListener;

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (myLocationChangeListener != null)
				myLocationChangeListener.onMyLocationChange(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	};

	GoogleMap(MapView view) { this.view = view; }

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(view, options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		view.invalidate();
		return polyline;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		if (!Float.isNaN(update.zoom))
			cameraZoom = Math.max(0, Math.min(getMaxZoomLevel(), update.zoom));
		view.invalidate();
	}

	/** The stand-in has nothing to animate: the camera moves at once. */
	public void animateCamera(CameraUpdate update) { moveCamera(update); }

	public float getMaxZoomLevel() { return 21; }

	public Projection getProjection() {
		return new Projection(cameraTarget, cameraZoom, view.getWidth(), view.getHeight());
	}

	public UiSettings getUiSettings() { return uiSettings; }

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		updateLocationRequests();
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	/** The last fix the layer got, else the newest last-known one; null while the layer is off. */
	public Location getMyLocation() {
		if (!myLocationEnabled)
			return null;
		if (myLocation != null)
			return myLocation;
		Location best = null;
		LocationManager lm = locationManager();
		for (String provider : lm.getProviders(true)) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			} catch (SecurityException e) {
			}
		}
		return best;
	}

	/** Follows the providers while the layer is on and the view resumed. */
	void updateLocationRequests() {
		LocationManager lm = locationManager();
		lm.removeUpdates(locationListener);
		if (!myLocationEnabled || !view.resumed)
			return;
		for (String provider : lm.getProviders(true)) {
			try {
				lm.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
			} catch (SecurityException e) {
			}
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
