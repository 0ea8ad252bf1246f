package com.quavator.digitaldiary;

/**
 * Holds the listener type that hears a colour chosen by a colour selection.
 */
public class ColorSelectView {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}
}
