// Stand-in for Google Maps: which map controls are shown (the stand-in map draws none of them).
package com.google.android.gms.maps;

public class UiSettings {
	boolean myLocationButtonEnabled = true, zoomControlsEnabled, compassEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }

	public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }

	public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
}
