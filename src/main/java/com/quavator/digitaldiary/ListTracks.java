/*
 * Shows every stored track in a two-line list backed by a database cursor, and opens the review
 * gallery for a tapped row by reading that row's track id from its third text view. The options
 * menu reuses the shared main menu, hides the start, end and list entries, and opens either the
 * review gallery or the track map for the track id held in DigiBlog.
 */
package com.quavator.digitaldiary;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ListTracks extends ListActivity {

	private static final String TAG = "ListTracks";
	Cursor mCursor;

	private DigiBlog digiBlog = null;
	private Database mDB;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		digiBlog = (DigiBlog) getApplication();
		mDB = digiBlog.getDB();
		mCursor = mDB.getAllTracks();	
		// An empty result only raises a toast; the adapter is still built and the list simply
		// shows no rows.
		if (mCursor.getCount() == 0) {
			Util.toaster(this, getString(R.string.noTraxError));
		}		
		// tell activity to manage the cursor
		startManagingCursor(mCursor);
		// map our db columns to our "2 line" layout
		ListAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.two_line_list_item, 
				mCursor,
				new String[] {"name", "date", "_id"}, 
				new int[] { R.id.text1, R.id.text2, R.id.text3 });
		// The columns map to the views by position: name to text1, date to text2 and _id to text3,
		// so the click handler can read the id back from text3.
		setListAdapter(adapter);

	}

	// open the review gallery for the clicked track
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		TextView tv = (TextView) v.findViewById(R.id.text3);
		// The id is parsed from the displayed text as an Integer, not taken from the id argument,
		// so a text such as "42" becomes 42L, and a value beyond int range would throw
		// NumberFormatException.
		long track = new Integer(tv.getText().toString());
		Intent tnt = new Intent(this, ReviewGallery.class);
		tnt.putExtra("trackid", track);
		startActivity(tnt);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Hands the database object to the framework across a configuration change; onCreate here does
	 * not read it back and fetches it from the application instead.
	 */
	public Object onRetainNonConfigurationInstance() {
		return mDB;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent tnt = new Intent();
		switch (item.getItemId()) {
			case R.id.options_review:
				Util.debug(TAG, "starting review gallery class");
				tnt.setClass(this, ReviewGallery.class);
				tnt.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// The review gallery gets a track id only when one is positive, while the map
				// below always receives DigiBlog.mTrackID, even when it is zero.
				if (DigiBlog.mTrackID > 0) {
					tnt.putExtra("trackid", DigiBlog.mTrackID);
				}
				startActivity(tnt);
				break;
	
			case R.id.options_show_map:
				Util.debug(TAG, "starting map screen");
				tnt.setClass(this, TrackMapActivity.class);
				tnt.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				tnt.putExtra("track", DigiBlog.mTrackID);
				startActivity(tnt);
				break;
			
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every item is made visible first, and only then are the three entries hidden.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(true);
		}
		
		// hide the items we don't want available in this activity.
		menu.findItem(R.id.options_start).setVisible(false);
		menu.findItem(R.id.options_end).setVisible(false);
		menu.findItem(R.id.options_list).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}
}
