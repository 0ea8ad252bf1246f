/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), a map renderer that no registry
 * serves in a form that runs: a layer that a MapView draws, shadow pass
 * first, and offers taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap is taken. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
