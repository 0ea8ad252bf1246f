/*
 * Draws the map of a track and checks it pixel by pixel. map() starts TrackMapActivity with the
 * extras given, at() turns degrees into the map's pixels through a GeoPoint in millionths of a
 * degree, and shot() draws the MapView into a bitmap. The colours are read at points on the trail
 * line between entries and at the pins of entries with media. Taps on a pin open the gallery; the
 * last test checks the menu and the GPS updates the activity asks for while it runs.
 */
package com.quavator.digitaldiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The map of a track. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends DiaryTest {

	/**
	 * setClass points the extras at the map activity; then the main looper is drained so drawing
	 * has finished.
	 */
	private ActivityController<TrackMapActivity> map(Intent extras) {
		ActivityController<TrackMapActivity> c = Robolectric.buildActivity(TrackMapActivity.class,
				extras.setClass(app, TrackMapActivity.class)).setup();
		idle();
		return c;
	}

	private static Point at(MapView v, double lat, double lon) {
		// GeoPoint takes whole millionths of a degree: 10.5 becomes 10500000.
		return v.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
	}

	private static Bitmap shot(MapView v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	@Test
	public void theMapDrawsTheTrailAndPinsAndATapOpensTheGallery() {
		long t = db().addTrack("Coast", 0L, null, null, null, null);
		// Five entries: two along lat 10 on each side of lon 0, then a turn north along lon 20 and
		// east to lon 60.
		db().addEntry(t, null, 10, -60, null, null, null, null, null);
		db().addEntry(t, null, 10, -20, "/p/DigiPhoto1.jpg", null, "/a/DigiAudio1.3ga", null, null);
		db().addEntry(t, null, 10, 20, null, null, null, null, null);
		db().addEntry(t, null, 40, 20, null, "/v/clip.3gp", null, null, "a note and a video");
		db().addEntry(t, null, 40, 60, null, null, "/a/DigiAudio2.3ga", null, null);
		TrackMapActivity a = map(new Intent().putExtra("track", t)).get();
		MapView v = (MapView) a.findViewById(R.id.map_view);
		Bitmap b = shot(v);

		// the trail, in the entries' order
		Point mid = at(v, 10, 0);
		// 10,0 lies on the line between the entries at lon -20 and lon 20.
		assertEquals(Color.BLUE, b.getPixel(mid.x, mid.y));
		// 25,20 lies on the line from 10,20 north to 40,20.
		Point up = at(v, 25, 20);
		assertEquals(Color.BLUE, b.getPixel(up.x, up.y));
		// a pin for each entry with media: photo before sound, note before video
		Point photo = at(v, 10, -20), note = at(v, 40, 20), sound = at(v, 40, 60);
		assertEquals(0xFF1565C0, b.getPixel(photo.x, photo.y));
		assertEquals(0xFF00695C, b.getPixel(note.x, note.y));
		assertEquals(0xFFEF6C00, b.getPixel(sound.x, sound.y));
		Point plain = at(v, 10, 20);
		// An entry without media gets no pin, so only the trail's blue shows there.
		assertEquals(Color.BLUE, b.getPixel(plain.x, plain.y));

		long now = SystemClock.uptimeMillis();
		// A tap 3 px right of and above the note pin still hits it.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, note.x + 3, note.y - 3, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, note.x + 3, note.y - 3, 0));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ReviewGallery.class.getName(), open.getComponent().getClassName());
		assertEquals(t, open.getLongExtra(ReviewGallery.TRACK2LOAD, -1));
		// The note and video entry is the second of the three entries with media, so the gallery
		// opens at index 1.
		assertEquals(1, open.getIntExtra(ReviewGallery.GALLERYINDEX, -1));

		// off every pin: nothing opens
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_DOWN, mid.x, mid.y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 99, MotionEvent.ACTION_UP, mid.x, mid.y, 0));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void withoutAKnownTrackTheMapIsEmpty() {
		// The only entry belongs to a track that the intent does not name.
		db().addEntry(db().addTrack("Other", 0L, null, null, null, null), null, 0.5, 0.5, null, null, null, null, "elsewhere");
		Bitmap none = shot((MapView) map(new Intent()).get().findViewById(R.id.map_view));
		// nothing but the paper, and the compass arrow at the top right
		for (int x = 0; x < none.getWidth() - 40; x += 4)
			for (int y = 0; y < none.getHeight(); y += 4)
				assertEquals(none.getPixel(0, 0), none.getPixel(x, y));
		// A track of -1, 0 or 99 has no entries here, so each draws exactly like the map without a
		// track.
		for (long track : new long[] { -1, 0, 99 })
			assertTrue(none.sameAs(shot((MapView) map(new Intent().putExtra("track", track)).get()
					.findViewById(R.id.map_view))));
	}

	@Test
	public void theMenuAndMyLocation() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, the activity is expected to ask for updates once it has started.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		long t = db().addTrack("Coast", 0L, null, null, null, null);
		ActivityController<TrackMapActivity> c = map(new Intent().putExtra("track", t));
		TrackMapActivity a = c.get();
		assertFalse(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		Menu menu = shadowOf(a).getOptionsMenu();
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.options_start).isVisible());
		assertFalse(menu.findItem(R.id.options_end).isVisible());
		assertFalse(menu.findItem(R.id.options_show_map).isVisible());
		assertTrue(menu.findItem(R.id.options_review).isVisible());
		shadowOf(a).clickMenuItem(R.id.options_review);
		Intent review = shadowOf(a).getNextStartedActivity();
		assertEquals(ReviewGallery.class.getName(), review.getComponent().getClassName());
		assertEquals(t, review.getLongExtra(ReviewGallery.TRACK2LOAD, -1));
		shadowOf(a).clickMenuItem(R.id.options_list);
		assertEquals(ListTracks.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		c.pause();
		// Pausing ends the GPS updates.
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
