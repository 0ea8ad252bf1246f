package com.quavator.digitaldiary;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/*
 * application should keep track of some basic variables.
 * for example, the variable for the track Database and the current SQLite 
 * database that we are accessing. Other important things are the current 
 * mTrackID that is being used if it is the case that we have recording 
 * enabled. While recording is enable the mTrackInProgress boolean will be equal
 * to true. After exiting app the Database needs to be closed.
 * 
 * This class helps set up the LocationHelper class in terms of creating a
 * singleton for that class and implementing it.
 */
public class DigiBlog extends Application {

	/**
	 * mTrackID starts at -1 and stopRecording sets it to 0. The static track fields are shared by
	 * every activity and by InsertSvc.
	 */
	static final String TAG = "DigiBlog";

	// variables for keeping track of stuff
	static long mTrackID = -1;
	static String mTrackName = null;
	static boolean mTrackInProgress = false;

	// the Database class
	private volatile Database mTrackDB = null;
	// locationHelper class
	private volatile LocationHelper mLocationHelper = null;

	// get the current database open object or open a new database
	public Database getDB() {
		// double-checked locking on the volatile field
		if (mTrackDB == null) {
			synchronized (this) {
				if (mTrackDB == null) {
					mTrackDB = new Database();
					mTrackDB.open();
                    Log.i(TAG, "Database opened.");
				}
			}
		}
		return mTrackDB;
	}

	// get the current LocationHelper or create and start
	// another LocationHelper
	public LocationHelper getLocationHelper() {
		// double-checked locking on the volatile field
		if (mLocationHelper == null) {
			synchronized (this) {
				if (mLocationHelper == null) {
					mLocationHelper = new LocationHelper(this);
					// start() runs once, on the first request, and the same helper is returned to
					// every later caller.
					mLocationHelper.start();
				}
			}
		}
		return mLocationHelper;
	}

	/**
	 * Runs only if the application object is garbage collected, which Java does not guarantee.
	 * Closing the database and removing "loc_luck" depend on that happening.
	 */
	@Override
	protected void finalize() {
		if (mTrackDB != null) {
            Log.i(TAG, "Database closed.");
			mTrackDB.close();
			mTrackDB = null;
		}
		
		// remove luck type from preferences once closing
		android.content.SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor ed = prefs.edit();
	    ed.remove("loc_luck");
	    ed.commit();

	}
}
