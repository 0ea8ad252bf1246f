/*
 * Stand-in for the S Pen SDK, which no registry serves: told when a value of the canvas's pen
 * settings changes, and when the canvas has been cleared.
 */
package com.samsung.spensdk.applistener;

public interface SettingStrokeChangeListener {
	void onClearAll(boolean bClearAllCompleted);

	void onEraserWidthChanged(int eraserWidth);

	void onStrokeAlphaChanged(int strokeAlpha);

	void onStrokeColorChanged(int strokeColor);

	void onStrokeStyleChanged(int strokeStyle);

	void onStrokeWidthChanged(int strokeWidth);
}
