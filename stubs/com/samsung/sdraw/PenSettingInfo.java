/*
 * Stand-in for the S Pen SDK, which no registry serves: the pen and eraser settings that a canvas
 * draws its next stroke with.
 */
package com.samsung.sdraw;

public class PenSettingInfo {
	/** which setting changed() tells of */
	protected static final int TYPE = 0, COLOR = 1, ALPHA = 2, WIDTH = 3, ERASER_WIDTH = 4;
	private final int[] values = { 0, 0xFF000000, 255, 10, 40 };

	/** Called when a setting takes a new value; a canvas tells its listener. */
	protected void changed(int setting, int value) {
	}

	private void set(int setting, int value) {
		if (values[setting] != value) {
			values[setting] = value;
			changed(setting, value);
		}
	}

	public int getPenType() { return values[TYPE]; }

	public void setPenType(int type) { set(TYPE, type); }

	public int getPenColor() { return values[COLOR]; }

	public void setPenColor(int color) { set(COLOR, color); }

	public int getPenAlpha() { return values[ALPHA]; }

	public void setPenAlpha(int alpha) { set(ALPHA, alpha); }

	public int getPenWidth() { return values[WIDTH]; }

	public void setPenWidth(int width) { set(WIDTH, width); }

	public int getEraserWidth() { return values[ERASER_WIDTH]; }

	public void setEraserWidth(int width) { set(ERASER_WIDTH, width); }
}
