// Stand-in for Google Maps: turns map positions into view pixels and back (Web Mercator, 256 pixels
// for the whole world at zoom 0, the camera target in the middle of the view).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {
	private final double scale, centreX, centreY, halfWidth, halfHeight;

	Projection(LatLng target, float zoom, int width, int height) {
		scale = 256 * Math.pow(2, zoom);
		centreX = worldX(target.longitude);
		centreY = worldY(target.latitude);
		halfWidth = width / 2.0;
		halfHeight = height / 2.0;
	}

	private static double worldX(double longitude) { return (longitude + 180) / 360; }

	private static double worldY(double latitude) {
		double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round((worldX(location.longitude) - centreX) * scale + halfWidth),
				(int) Math.round((worldY(location.latitude) - centreY) * scale + halfHeight));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = (point.x - halfWidth) / scale + centreX;
		double y = (point.y - halfHeight) / scale + centreY;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}
}
