/*
 * Stand-in for the S Pen SDK, which no registry serves: told when undo or redo becomes possible or
 * impossible.
 */
package com.samsung.spensdk.applistener;

public interface HistoryUpdateListener {
	void onHistoryChanged(boolean undoable, boolean redoable);
}
