/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), a map renderer that no registry
 * serves in a form that runs: a plain linear mapping of the whole world
 * onto the view, longitude -180 to 180 across and latitude 90 to -90 down; no tiles.
 */
package com.google.android.maps;

import android.graphics.Point;
import android.view.View;

public class Projection {
	private final View view;

	Projection(View view) {
		this.view = view;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		out.x = Math.round((in.longitudeE6 / 1E6f + 180f) / 360f * view.getWidth());
		out.y = Math.round((90f - in.latitudeE6 / 1E6f) / 180f * view.getHeight());
		return out;
	}

	GeoPoint fromPixels(float x, float y) {
		return new GeoPoint((int) ((90f - y / view.getHeight() * 180f) * 1E6),
				(int) ((x / view.getWidth() * 360f - 180f) * 1E6));
	}
}
