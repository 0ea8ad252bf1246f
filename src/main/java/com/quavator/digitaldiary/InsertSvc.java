package com.quavator.digitaldiary;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

/**
 * This IntentService handles the intents that are passed to it via startService
 * with an intent containing the necessary information. It will store the 
 * entries in the SQLite database under the table Entries. 
 */
public class InsertSvc extends IntentService {

	// keys for the data that will be included with calling intents
	// required for successful insertion into database
	static final String KEY_TYPE = "type"; 
	/**
	 * These keys are shared with BaseClass.send2DB. Renaming one on only one side drops that
	 * value.
	 */
	static final String KEY_PATH_STRING = "path";
	static final String KEY_TRACKID = "track";
	// these three below are optional for successful call
	static final String KEY_LOC_SRC = "locSrc";
	static final String KEY_LAT = "lat";
	static final String KEY_LON  = "lon";


	private static final String TAG = "IntentSvc";
	// the path for the image, sound, etc we are trying to add
	static String mPath = null;
	// the row id of the last inserted entry
	static long rowid = -1;
	// the last location recorded or handed to us by other activities
	private Location lastLocation = null;

	private DigiBlog digiBlog = null;
	private Database svcDB = null;

	// constructor
	public InsertSvc() {
		super(TAG);
		if (BuildConfig.DEBUG)
			Log.d(TAG, "Insert Service constructor");
	}

	public InsertSvc(String name) {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		digiBlog = (DigiBlog) getApplication();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//get extras from the passed intent
		int type = intent.getIntExtra(KEY_TYPE, -1);
		// A -1 default marks a missing type or track id.
		long trackID = intent.getLongExtra(KEY_TRACKID, -1);
		mPath = intent.getStringExtra(KEY_PATH_STRING);

		// Bad parameters are only logged. Processing continues with the same values.
		if (type < 0 || trackID < 0 || mPath == null) {
			// a null path only gets the generic error message
			if (mPath != null)
				Log.e(TAG,
						"problem with parameters passed to the database via InsertSvc,"
								+"cannot insert " + mPath);
			else
				Log.e(TAG,
			"bad parameters passed to the database via InsertSvc");
		}

		// get the current database from the DigiBlog application
		svcDB = digiBlog.getDB();

		// if the intent has location extras in it then parse them into a 
		// Location type and store them in lastLocation, else use the last
		// location recorded which is stored in lastLocation
		Location location;
		// A location from the intent replaces lastLocation. lastLocation lasts only as long as
		// this service instance, and IntentService stops itself once its queue is empty, so a
		// fresh instance starts with null.
		if (intent.hasExtra(KEY_LOC_SRC)) {
			String src = intent.getStringExtra(KEY_LOC_SRC);
			location = new Location(src);
			// A missing latitude or longitude becomes 0.
			location.setLatitude(intent.getDoubleExtra(KEY_LAT, 0));
			location.setLongitude(intent.getDoubleExtra(KEY_LON, 0));
			lastLocation = location;
		} else
			location = lastLocation;

		// the type decides which column of the entry the path is stored in
		switch (type) {
		case Database.NONE:
			if (location != null)
				rowid = svcDB.addEntry(trackID, null, location.getLatitude(),
						location.getLongitude(), null, null, null, null, null);
			else
				rowid = svcDB.addEntry(trackID, null, null, null, null, null,
						null);
			break;
		case Database.PHOTO:
			if (location != null)
				rowid = svcDB.addEntry(trackID, null, location.getLatitude(),
						location.getLongitude(), mPath, null, null, null, null);
			else
				rowid = svcDB.addEntry(trackID, null, mPath, null, null, null,
						null);
			break;
		case Database.VIDEO:
			if (location != null)
				rowid = svcDB.addEntry(trackID, null, location.getLatitude(),
						location.getLongitude(), null, mPath, null, null, null);
			else
				rowid = svcDB.addEntry(trackID, null, null, mPath, null, null,
						null);
			break;
		case Database.AUDIO:
			if (location != null)
				rowid = svcDB.addEntry(trackID, null, location.getLatitude(),
						location.getLongitude(), null, null, mPath, null, null);
			else
				rowid = svcDB.addEntry(trackID, null, null, null, mPath, null,
						null);
			break;
		case Database.PEN:
			if (location != null)
				rowid = svcDB.addEntry(trackID, null, location.getLatitude(),
						location.getLongitude(), null, null, null, mPath, null);
			else
				rowid = svcDB.addEntry(trackID, null, null, null, null, mPath,
						null);
			break;
		case Database.NOTE:
			if (location != null)
				rowid = svcDB.addEntry(trackID, null, location.getLatitude(),
						location.getLongitude(), null, null, null, null, mPath);
			else
				rowid = svcDB
						.addEntry(trackID, null, null, null, null, null, mPath);
			break;
		default:
			break;
		}

		// error handling if nothing was inserted
		if(rowid < 0) {
			Log.e(TAG,
					"problem with add Entry call in IntentService," 
					+" could not add " + mPath);
		} else {
			if (BuildConfig.DEBUG)
				Log.d(TAG, "recording added to database " 
						+ rowid + " type is " + type);
			// reset the rowid and data stored here
			rowid = -1;
			mPath = null;
		}
	}

}
