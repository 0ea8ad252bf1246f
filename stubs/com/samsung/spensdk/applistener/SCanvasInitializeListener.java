/*
 * Stand-in for the S Pen SDK, which no registry serves: told once the canvas has its size.
 */
package com.samsung.spensdk.applistener;

public interface SCanvasInitializeListener {
	void onInitialized();
}
