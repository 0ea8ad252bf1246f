package com.quavator.digitaldiary;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Display map for tracks.
 * <p>
 * The track to display is passed in via an intent specifying its ID
 * (<code>showTrack.putExtra("track", (long)trackID)</code>).
 */

public class TrackMapActivity extends MapActivity {

	private DigiBlog digiBlog = null;
	private Database mDB = null;

	private MapView mapView;
	private List<Overlay> overlays;
	private Drawable blueDot;
	
	private Drawable pinPhoto;
	private Drawable pinSketch;
	private Drawable pinSound;
	private Drawable pinText;
	private Drawable pinVideo;


	private AlertDialog dialog;

	// Manage overlay entries for track
	private TrackOverlay trackOverlay = null;
	// Manage overlay entries for current location
	private MyLocationOverlay myLocation = null;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_screen);

		// The application object is the shared DigiBlog holding the database and the global track
		// state.
		digiBlog = ((DigiBlog)getApplication());
		Resources res = getResources();

		blueDot = res.getDrawable(R.drawable.bluedot);

		pinPhoto   = res.getDrawable(R.drawable.icons_08_map_pin_photo);
		pinSketch  = res.getDrawable(R.drawable.icons_08_map_pin_sketchbook);
		pinSound   = res.getDrawable(R.drawable.icons_08_map_pin_sound);
		pinText    = res.getDrawable(R.drawable.icons_08_map_pin_text);
		pinVideo   = res.getDrawable(R.drawable.icons_08_map_pin_video);

		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(true);

		overlays = mapView.getOverlays();

		// -1 means no track. TrackOverlay turns a negative ID into an empty map.
		long trackID = -1;
		if (savedInstanceState!=null) {
			// This writes only the global DigiBlog.mTrackID. The track shown here always comes
			// from the "track" intent extra.
			restoreInstanceState(savedInstanceState);
		}

		Intent startingIntent = getIntent();
		if(startingIntent != null)  {
			if( startingIntent.hasExtra("track") ) {
				trackID = startingIntent.getLongExtra("track", -1);

				// mDB stays null for a negative ID, which also makes the overlay empty.
				if( trackID >= 0 ) {
					mDB = digiBlog.getDB();
				}
			}
		}

		/* Enable showing (my) current location */
		myLocation = new MyLocationOverlay(this, mapView);
		// Overlays draw in list order, so the track drawn next appears above the location marker.
		overlays.add(myLocation);

		/* Enable showing the track */
		trackOverlay = new TrackOverlay(this, mDB, trackID);
		overlays.add(trackOverlay);
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// call enableMyLocation when this Activity is visible
		myLocation.enableMyLocation();
		myLocation.enableCompass();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		// call disableMyLocation when this Activity is *not* (partially) visible
		myLocation.disableMyLocation();
		myLocation.disableCompass();
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; no route is shown on this map.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Saves the global recording track ID, not the ID of the track displayed.
		savedState.putLong("trackID", DigiBlog.mTrackID);

	}

	// restore to last session if interrupted
	private void restoreInstanceState(Bundle stateBundle) {

		DigiBlog.mTrackID = stateBundle.getLong("trackID");
		
	}

	/**
	 * Show media associated with a location entry.
	 * @param position Index of the tapped item.
	 * @param entry The {@link Database.Entry} containing said media.
	 */
	private void showMedia(int position, Database.Entry entry) {

		Intent i = new Intent();

		Log.d("BaseClass", "starting review gallery class");
		i.setClass(this,  ReviewGallery.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The gallery reads "trackid", not "track". position indexes only the entries with media,
		// not every point of the track.
		i.putExtra("trackid",entry.track);
		i.putExtra("index", position);
		startActivity(i);
	}
	/**
	 * Called when clicking "view sketch" button in popup menu
	 * @param v button pushed
	 */		
	public void showPen( View v) {
		Log.d("BaseClass","showPen");		
		dialog.dismiss();
	}
	public void showPhoto( View v) {
		Log.d("BaseClass","showPhoto");
		dialog.dismiss();
	}
		public void showVideo( View v) {
		Log.d("BaseClass","showView");       
		dialog.dismiss();
	}
	/**
	 * Called when clicking "view audio note" button in popup menu
	 * @param v button pushed
	 */		
	public void showAudio(View v) {
		Log.d("BaseClass","showAudio");    
		dialog.dismiss();
	}

	/**
	 * Called when clicking "view text note" button in popup menu
	 * @param v button pushed
	 */		
	public void showText( View v) {
		Log.d("BaseClass","showText");    
		dialog.dismiss();
	}
	public void showSpeech (View v) {
		Log.d("BaseClass","showSpeech");
		dialog.dismiss();

	}

	// ////////////////////////////////////////////////////////////
	// ////////////// Options Menu
	// ////////////////////////////////////////////////////////////



	/**
	 * Inflates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Handles item selections of the options menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent tnt = new Intent();
		switch (item.getItemId()) {
		case R.id.options_review:
			tnt.setClass(this,  ReviewGallery.class);
			tnt.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);		
			if (getIntent().hasExtra("track")) {
				// Translates this screen's "track" extra into the gallery's "trackid" key.
				tnt.putExtra("trackid", getIntent().getLongExtra("track", -1));
			}
			this.startActivity(tnt);
			break;
		case R.id.options_list:
			tnt.setClass(getApplicationContext(), ListTracks.class);
			tnt.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(tnt);
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called every time the options menu is activated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// don't allow a start, since nothing to start - this is display only
		menu.findItem(R.id.options_end).setVisible(false);
		// main_menu must contain these IDs; findItem returns null for a missing one.
		menu.findItem(R.id.options_start).setVisible(false);

		// map is already open, no need to repeat
		menu.findItem(R.id.options_show_map).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * This class implements a tapable location, containing a reference to a
	 * database entry. This allows determining what media is associated with the
	 * entry when the item is tapped.
	 */
	private static class TrackItem extends OverlayItem {
		/**
		 * Null for items built from a bare point; onTap then does nothing.
		 */
		Database.Entry entry = null;

		public TrackItem() {
			super(new GeoPoint(37386006,
					-122081990), "title", "snippet");
		}

		public TrackItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}

		public TrackItem(Database.Entry entry, TrackMapActivity parent) {
			// GeoPoint takes microdegrees. For example, 51.5° becomes 51500000, and the int cast
			// truncates toward zero.
			super(new GeoPoint((int) (entry.lat * 1E6),
					(int) (entry.lon * 1E6)), "", "");
			this.entry = entry;

			Drawable drawable = parent.blueDot;
			// Only one pin per entry, chosen in this order: photo, audio, sketch, note, video. A
			// dot is used when none is set.
			if (entry.photo != null)
				drawable = parent.pinPhoto;
			else if (entry.audio != null)
				drawable = parent.pinSound;
			else if (entry.pendata != null)
				drawable = parent.pinSketch;
			else if (entry.note != null)
				drawable = parent.pinText;
			else if (entry.video != null)
				drawable = parent.pinVideo;
			setMarker(drawable);
		}
	}

	/**
	 * This class implements a series of location points - the actual "track".
	 * It is also responsible for handling tapping on any icons representing
	 * entries.
	 */
	private class TrackOverlay extends ItemizedOverlay<TrackItem> {

		// Array of points in the track (one line)
		private GeoPoint trail[] = null;

		// Array of tapable points in the track (these will be geoppints with
		// media attached)
		private ArrayList<TrackItem> items = null;

		// Various overlay items to display the entries
		private final Path path = new Path();
		/**
		 * Reused for every point so that draw() allocates nothing per frame.
		 */
		private final Point p = new Point();
		private final Paint paint;

		/**
		 * Constructor, creating a new overlay.
		 * 
		 * @param parent
		 *            Calling TrackMapActivity, containing library of icons with
		 *            media pins.
		 * @param db
		 *            Database of Digital Diary entries.
		 * @param trackID
		 *            Track ID of track to display. Setting this to a negative
		 *            number or a number for a track that does not exist will
		 *            result in an empty track to display (not in failure).
		 */
		public TrackOverlay(TrackMapActivity parent, Database db, long trackID) {

			// Default marker to display when tapping on a pin
			super(boundCenter(parent.blueDot));

			// Pre-process all the media pin graphics we want to use. This is
			// done here to avoid delays when drawing the map.
			boundCenter(parent.pinPhoto);
			// The return values are discarded; the calls only set each drawable's bounds so it
			// centres on its point.
			boundCenter(parent.pinSketch);
			boundCenter(parent.pinSound);
			boundCenter(parent.pinText);
			boundCenter(parent.pinVideo);

			Cursor curs = null;
			// Try to retrieve the track to display. If the track ID is invalid,
			// curs will be null.
			if (db != null && trackID >= 0) {
				curs = db.getEntries(trackID);
			}
			// If the track to display is empty, also close curs and set it to null
			if (curs != null && curs.getCount() <= 0) {
				curs.close();
				curs = null;
			}

			// trail holds every row in cursor order; items holds only the rows with media. A track
			// of N points and 2 media entries gives trail.length N and items.size() 2.
			if (curs != null) {
				// Pre-process the track geopoints and determine where to put
				// the media "pins"
				trail = new GeoPoint[curs.getCount()];
				items = new ArrayList<TrackItem>();
				int i = 0;
				if (curs.moveToFirst()) {
					do {
						// Even though we specified only location, we may also
						// have other data associated (logger may extract not
						// only just geopoints but can also collect media
						// "along the way")
						Database.Entry entry = db.getEntry(curs);
						trail[i++] = new GeoPoint(
								(int) (entry.lat * 1E6), (int) (entry.lon * 1E6) );
						if (entry.hasMedia())
							items.add(new TrackItem(entry, parent));
					} while (curs.moveToNext());
				}
				curs.close();
			}

			// Must run after items is filled. It calls size() and createItem(), and the overlay
			// does not draw items before it.
			populate();

			// Set up the paint properties that never change here; the color
			// and stroke width are set in draw()
			paint = new Paint();
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		/** {@inheritDoc} */
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// With no track, items is null and trail is also null, so nothing is drawn, not even
			// the line.
			if (items == null)
				return;

			Projection proj = mapView.getProjection();

			// Choose colors depending on type of layer to draw (shadow or real)
			if (shadow) {
				paint.setColor(Color.GRAY);
				// The shadow pass draws a wider grey line underneath, leaving a grey edge around
				// the 3-pixel blue line.
				paint.setStrokeWidth(7.0f);
			} else {
				paint.setColor(Color.BLUE);
				paint.setStrokeWidth(3.0f);
			}

			// The path is reused between frames, so old segments must be cleared first.
			path.rewind();
			for (int i = 0; i < trail.length; i++) {
				// Convert geopoint to screen coordinates
				proj.toPixels(trail[i], p);
				// The first point starts the line; each later point extends it, in recorded order.
				if (i == 0)
					path.moveTo(p.x, p.y);
				else
					path.lineTo(p.x, p.y);
			}
			// Now that the path is created, draw it onto the canvas with the
			// previously configured paint object
			canvas.drawPath(path, paint);

			// Draw the markers of the tapable items
			super.draw(canvas, mapView, shadow);

		}

		/** {@inheritDoc} */
		@Override
		protected boolean onTap(int index) {
			// index refers to the items list, matching the position passed on to the gallery.
			Database.Entry entry = items.get(index).entry;
			if (entry != null) {
				// determine what to do based on type of entry
				showMedia(index,entry);
			}

			// Returning true consumes the tap even when there is no entry.
			return true;
		}

		/** {@inheritDoc} */
		public int size() {
			// Zero when no track is loaded, so the overlay has no items.
			return items == null ? 0 : items.size();
		}

		/** {@inheritDoc} */
		@Override
		protected TrackItem createItem(int i) {
			return items == null ? null : items.get(i);
		}
	}
}
