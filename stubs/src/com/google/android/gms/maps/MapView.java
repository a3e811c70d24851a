// Stand-in for Google Maps: the view that shows a GoogleMap. It follows the life-cycle calls of its
// activity, hands the map to getMapAsync's callback on the main thread, and draws the map's
// polylines and markers over a plain background (there are no map tiles).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Creates its GoogleMap lazily on first use and draws that map's polylines and markers itself;
 * onLowMemory and onDestroy do nothing here, where Google Maps frees map resources in them.
 */
public class MapView extends FrameLayout {
	private GoogleMap map;
	boolean resumed;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/**
	 * The bundle is ignored, unlike Google Maps, which restores saved map state from it.
	 */
	public void onCreate(Bundle savedInstanceState) { map(); }

	public void onResume() {
		resumed = true;
		map().updateLocationRequests();
	}

	public void onPause() {
		resumed = false;
		map().updateLocationRequests();
	}

	public void onLowMemory() {}

	public void onDestroy() {}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapReady(map());
			}
		});
	}

	private GoogleMap map() {
		if (map == null)
			map = new GoogleMap(this);
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		if (map == null)
			return;
		Projection projection = map.getProjection();
		paint.setStyle(Paint.Style.STROKE);
		for (Polyline line : map.polylines) {
			paint.setColor(line.color());
			paint.setStrokeWidth(line.width());
			List<LatLng> points = line.points();
			for (int i = 1; i < points.size(); i++) {
				Point a = projection.toScreenLocation(points.get(i - 1));
				Point b = projection.toScreenLocation(points.get(i));
				canvas.drawLine(a.x, a.y, b.x, b.y, paint);
			}
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		for (Marker marker : map.markers) {
			if (marker.isVisible() && marker.getPosition() != null) {
				Point p = projection.toScreenLocation(marker.getPosition());
				canvas.drawCircle(p.x, p.y, 12, paint);
			}
		}
	}
}
