/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), a map renderer that no registry
 * serves in a form that runs: an overlay that asks the LocationManager for
 * fixes and draws the latest one as a dot; with the compass on, it draws an arrow to the north,
 * which is always up on this map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location fix;
	private boolean compass = false;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		paint.setStrokeWidth(3f);
	}

	/** Asks every enabled provider for fixes; false when none is enabled. */
	public boolean enableMyLocation() {
		boolean any = false;
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 1000L, 0f, this);
			any = true;
		}
		return any;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public boolean enableCompass() {
		compass = true;
		mapView.postInvalidate();
		return true;
	}

	public void disableCompass() {
		compass = false;
		mapView.postInvalidate();
	}

	@Override
	public void onLocationChanged(Location location) {
		fix = location;
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		paint.setColor(0xFF1E88E5);
		if (fix != null) {
			Point p = mapView.getProjection().toPixels(new GeoPoint(
					(int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6)), null);
			canvas.drawCircle(p.x, p.y, 8f, paint);
		}
		if (compass) {
			float x = mapView.getWidth() - 20f;
			canvas.drawLine(x, 40f, x, 10f, paint);
			canvas.drawLine(x - 6f, 18f, x, 10f, paint);
			canvas.drawLine(x + 6f, 18f, x, 10f, paint);
		}
	}
}
