/*
 * Drives the tracks list and the review gallery through Robolectric. walk() builds a track of five
 * entries, a location fix, a note, a photo, a sound and a video; the gallery leaves out the fix,
 * so its counter runs from 1 to 4 in the order note, photo, sound, video. gallery() starts
 * ReviewGallery on a track at an optional index, and tap() clicks a view and then drains the main
 * looper, so the screen has settled before each check. Saves go through InsertSvc, so the tests
 * call runInsertSvc() before reading the database. DigiBlog's static track state, reset by
 * DiaryTest, stands for the track being recorded.
 */
package com.quavator.digitaldiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** The tracks list and the review gallery. */
public class GalleryTest extends DiaryTest {

	/**
	 * A negative index leaves GALLERYINDEX out, so the gallery starts at the first entry; setup
	 * runs the activity through create, start and resume.
	 */
	private ActivityController<ReviewGallery> gallery(long track, int index) {
		Intent i = new Intent(app, ReviewGallery.class).putExtra(ReviewGallery.TRACK2LOAD, track);
		if (index >= 0)
			i.putExtra(ReviewGallery.GALLERYINDEX, index);
		ActivityController<ReviewGallery> c = Robolectric.buildActivity(ReviewGallery.class, i).setup();
		idle();
		return c;
	}

	private static String counter(ReviewGallery g) {
		return ((TextView) g.findViewById(R.id.gal_counter_tv)).getText().toString();
	}

	private static boolean shown(ReviewGallery g, int id) {
		return g.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void tap(ReviewGallery g, int id) {
		g.findViewById(id).performClick();
		idle();
	}

	/**
	 * Writes a one-byte file and registers it with the fake player as 30000 ms long with no
	 * preparation delay, so it can be played.
	 */
	private File sound(String name) throws Exception {
		File f = Util.getFile(name);
		Files.write(f.toPath(), new byte[] { 1 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f)),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		return f;
	}

	/** A track of a location fix, a note, a photo, a sound and a video. */
	private long walk() throws Exception {
		// Only the fix has no media; the track's entries are stored in this order, and the gallery
		// counts the other four.
		long t = db().addTrack("Walk", 0L, null, null, null, null);
		db().addEntry(t, null, 52.1, 13.1, null, null, null, null, null);
		db().addEntry(t, null, 52.2, 13.2, null, null, null, null, "by the lake");
		db().addEntry(t, null, 52.3, 13.3, picture("DigiPhoto1.jpg", 60, 40, 0xFF2E7D32).getPath(), null, null, null, null);
		db().addEntry(t, null, 52.4, 13.4, null, null, sound("DigiAudio1.3ga").getPath(), null, null);
		db().addEntry(t, null, 52.5, 13.5, null, "/sdcard/DCIM/clip.3gp", null, null, null);
		return t;
	}

	@Test
	public void theListShowsEachTrackAndOpensIt() {
		ListTracks empty = Robolectric.buildActivity(ListTracks.class).setup().get();
		// With no tracks, the list shows the noTraxError toast and stays empty.
		assertEquals(app.getString(R.string.noTraxError), ShadowToast.getTextOfLatestToast());
		assertEquals(0, empty.getListView().getCount());

		db().addTrack("Morning", 0L, null, null, null, null);
		long evening = db().addTrack("Evening", 0L, null, null, null, null);
		ListTracks list = Robolectric.buildActivity(ListTracks.class).setup().get();
		ListView lv = list.getListView();
		// The ListView only has child rows after a measure and layout, so getChildAt can return
		// one.
		lv.measure(0, 0);
		lv.layout(0, 0, 320, 400);
		assertEquals(2, lv.getCount());
		View row = lv.getChildAt(1);
		assertEquals("Evening", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals(new java.sql.Date(System.currentTimeMillis()).toString(), ((TextView) row.findViewById(R.id.text2)).getText().toString());
		assertEquals(Long.toString(evening), ((TextView) row.findViewById(R.id.text3)).getText().toString());
		// The third text holds the track's id but is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.text3).getVisibility());

		// A click on a row is expected to open the gallery on that row's track.
		lv.performItemClick(row, 1, lv.getItemIdAtPosition(1));
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ReviewGallery.class.getName(), open.getComponent().getClassName());
		assertEquals(evening, open.getLongExtra(ReviewGallery.TRACK2LOAD, -1));

		Menu menu = shadowOf(list).getOptionsMenu();
		list.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.options_start).isVisible());
		assertFalse(menu.findItem(R.id.options_end).isVisible());
		assertFalse(menu.findItem(R.id.options_list).isVisible());
		// The review and map items use the recording track's id, so it is set first.
		DigiBlog.mTrackID = evening;
		shadowOf(list).clickMenuItem(R.id.options_review);
		assertEquals(evening, shadowOf(list).getNextStartedActivity().getLongExtra(ReviewGallery.TRACK2LOAD, -1));
		shadowOf(list).clickMenuItem(R.id.options_show_map);
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(TrackMapActivity.class.getName(), map.getComponent().getClassName());
		// The map takes its track under the plain key track, not a constant of ReviewGallery.
		assertEquals(evening, map.getLongExtra("track", -1));
	}

	@Test
	public void theGalleryShowsEachEntryByItsKind() throws Exception {
		long t = walk();
		ReviewGallery g = gallery(t, -1).get();

		// The fix is left out, so the note comes first of four.
		assertEquals("Showing number 1 of 4", counter(g));
		assertTrue(shown(g, R.id.gal_text) && shown(g, R.id.rv_save_text));
		assertEquals("by the lake", ((EditText) g.findViewById(R.id.gal_text)).getText().toString());
		// Back is disabled at the first entry and Next at the last.
		assertFalse(g.findViewById(R.id.rv_backBtn).isEnabled());

		tap(g, R.id.rv_NextBtn);
		assertEquals("Showing number 2 of 4", counter(g));
		assertTrue(shown(g, R.id.gal_photo) && shown(g, R.id.btn_rotateLft) && shown(g, R.id.rv_edit));
		assertFalse(shown(g, R.id.gal_text));
		assertNotNull(((ImageView) g.findViewById(R.id.gal_photo)).getDrawable());

		tap(g, R.id.rv_NextBtn);
		assertTrue(shown(g, R.id.gal_audioView) && g.findViewById(R.id.btn_play).isEnabled());
		// Showing a sound brings up the audioHint toast.
		assertEquals(app.getString(R.string.audioHint), ShadowToast.getTextOfLatestToast());

		tap(g, R.id.rv_NextBtn);
		assertEquals("Showing number 4 of 4", counter(g));
		assertTrue(shown(g, R.id.gal_video) && shown(g, R.id.btn_replay));
		assertEquals("/sdcard/DCIM/clip.3gp", shadowOf((VideoView) g.findViewById(R.id.gal_video)).getVideoPath());
		assertFalse(g.findViewById(R.id.rv_NextBtn).isEnabled());
		assertTrue(g.findViewById(R.id.rv_backBtn).isEnabled());

		// back to the sound: its hint shows once
		ShadowToast.reset();
		// The count of toasts, reset just before, stays at zero after Back.
		tap(g, R.id.rv_backBtn);
		assertEquals("Showing number 3 of 4", counter(g));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/**
	 * Sends down, move and up events along y = 200 over 100 ms, so the gallery sees a horizontal
	 * swipe.
	 */
	private static void swipe(ReviewGallery g, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 200, 0));
		idle();
	}

	@Test
	public void swipesMoveThroughTheGallery() throws Exception {
		ReviewGallery g = gallery(walk(), 2).get();
		assertEquals("Showing number 3 of 4", counter(g));
		// A swipe from right to left goes to the next entry; at the last one, 4 of 4, it stays
		// put.
		swipe(g, 300, 20);
		assertEquals("Showing number 4 of 4", counter(g));
		swipe(g, 300, 20);
		assertEquals("Showing number 4 of 4", counter(g));
		// Two swipes from left to right go back two entries, from 4 to 2.
		swipe(g, 20, 300);
		swipe(g, 20, 300);
		assertEquals("Showing number 2 of 4", counter(g));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anEmptyTrackOrAMissingPhotoIsSaid() throws Exception {
		long empty = db().addTrack("Empty", 0L, null, null, null, null);
		ReviewGallery nothing = gallery(empty, -1).get();
		// An empty track says emptyGallery.
		assertEquals(app.getString(R.string.emptyGallery), ShadowToast.getTextOfLatestToast());
		// no view or button of any kind before an entry is shown
		for (int id : new int[] { R.id.gal_text, R.id.gal_video, R.id.gal_photo, R.id.gal_audioView,
				R.id.rv_canvas_view, R.id.rv_save_text, R.id.rv_edit, R.id.btn_rotateLft, R.id.btn_replay })
			assertFalse(shown(nothing, id));

		// a track of location fixes alone has nothing to show
		long fixes = db().addTrack("Fixes", 0L, null, null, null, null);
		// Only a location fix: nothing to show, so the counter reads " of 0".
		db().addEntry(fixes, null, 1.5, 1.5, null, null, null, null, null);
		ReviewGallery none = gallery(fixes, -1).get();
		assertTrue(counter(none).endsWith(" of 0"));
		assertFalse(shown(none, R.id.gal_text) || shown(none, R.id.gal_photo) || shown(none, R.id.rv_canvas_view));

		// a photo that makes no thumbnail
		File unreadable = Util.getFile("DigiPhoto8.jpg");
		// Three bytes are no picture, yet the photo view is still shown.
		Files.write(unreadable.toPath(), new byte[] { 1, 2, 3 });
		long broken = db().addTrack("Broken", 0L, null, null, null, null);
		db().addEntry(broken, null, 1.5, 1.5, unreadable.getPath(), null, null, null, null);
		assertTrue(shown(gallery(broken, -1).get(), R.id.gal_photo));

		long t = db().addTrack("Lost", 0L, null, null, null, null);
		db().addEntry(t, null, 1.5, 1.5, "/nowhere/DigiPhoto9.jpg", null, null, null, null);
		ReviewGallery g = gallery(t, -1).get();
		// A photo path with no file says photoError followed by the path, and shows the no_image
		// drawable.
		assertEquals(app.getString(R.string.photoError) + " /nowhere/DigiPhoto9.jpg", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.no_image,
				shadowOf(((ImageView) g.findViewById(R.id.gal_photo)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anEditedNoteReplacesItsEntryInTheSameTrack() throws Exception {
		long t = walk();
		// A second track is made the recording one, to check that the save goes to the gallery's
		// track and not to it.
		long other = db().addTrack("Recording now", 0L, null, null, null, null);
		DigiBlog.mTrackID = other;
		ReviewGallery g = gallery(t, -1).get();

		((EditText) g.findViewById(R.id.gal_text)).setText("by the big lake");
		tap(g, R.id.rv_save_text);
		// Saving queues InsertSvc, which must run before the database holds the change.
		runInsertSvc();
		assertEquals(app.getString(R.string.updateText), ShadowToast.getTextOfLatestToast());
		assertEquals(0, entries(other).length);
		String[] rows = entries(t);
		// The count stays at five and the edited note is the last row, so the old note row was
		// replaced rather than added to.
		assertEquals(5, rows.length);
		assertEquals("note=by the big lake", rows[4]);

		// The new note is now the fourth entry shown, after the photo, the sound and the video.
		ReviewGallery again = gallery(t, 3).get();
		assertEquals("by the big lake", ((EditText) again.findViewById(R.id.gal_text)).getText().toString());
	}

	@Test
	public void deleteAsksFirstAndSaysWhenItFails() throws Exception {
		long t = walk();
		// Index 1 is the photo.
		ReviewGallery g = gallery(t, 1).get();

		tap(g, R.id.btn_delete);
		// Cancel deletes nothing: five rows remain.
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(5, entries(t).length);

		tap(g, R.id.btn_delete);
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(4, entries(t).length);
		// Once the photo is deleted, three media entries remain and the counter reads 1 of 3.
		assertEquals("Showing number 1 of 3", counter(g));

		// the note is gone from the database already: nothing to delete
		db().deleteEntry(null, null, null, null, "by the lake");
		// The note is gone from the database while still on screen, so the delete matches no row
		// and says dbError without moving the counter.
		tap(g, R.id.btn_delete);
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.dbError), ShadowToast.getTextOfLatestToast());
		assertEquals("Showing number 1 of 3", counter(g));

		// the last entry deleted: the gallery is empty, and a Delete there finds nothing
		long one = db().addTrack("One video", 0L, null, null, null, null);
		db().addEntry(one, null, 1.5, 1.5, null, "/sdcard/DCIM/only.3gp", null, null, null);
		ReviewGallery single = gallery(one, -1).get();
		tap(single, R.id.btn_delete);
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, entries(one).length);
		assertEquals(app.getString(R.string.emptyGallery), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(single, R.id.gal_video) || shown(single, R.id.btn_replay));
		assertTrue(counter(single).endsWith(" of 0"));
		// A Delete in the empty gallery matches nothing and leaves the counter at " of 0".
		tap(single, R.id.btn_delete);
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(counter(single).endsWith(" of 0"));
	}

	@Test
	public void aPhotoTurnsAndAVideoReplays() throws Exception {
		ReviewGallery g = gallery(walk(), 1).get();
		tap(g, R.id.btn_rotateLft);
		View photo = g.findViewById(R.id.gal_photo);
		// Each turn sets one of the gallery's two static animations on the photo view.
		assertSame(ReviewGallery.mTurnLeft, photo.getAnimation());
		tap(g, R.id.btn_rotateRt);
		assertSame(ReviewGallery.mRightTurn, photo.getAnimation());

		// Two Next taps from the photo at index 1 reach the video at index 3.
		tap(g, R.id.rv_NextBtn);
		tap(g, R.id.rv_NextBtn);
		VideoView video = (VideoView) g.findViewById(R.id.gal_video);
		tap(g, R.id.btn_replay);
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void aSoundPlaysPausesAndSkips() throws Exception {
		// Index 2 is the sound.
		ReviewGallery g = gallery(walk(), 2).get();
		tap(g, R.id.btn_play);
		MediaPlayer player = g.mPlayer;
		assertTrue(player.isPlaying());
		// Running the main looper for 9 s moves the fake player's position to 9000 ms.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

		tap(g, R.id.btn_rew);
		// Rewind goes back 3000 ms, from 9000 to 6000; Skip goes ahead 8000 ms, to 14000.
		assertEquals(6000, player.getCurrentPosition());
		tap(g, R.id.btn_ffwd);
		assertEquals(14000, player.getCurrentPosition());
		tap(g, R.id.btn_stop);
		// Stop pauses: the next Play resumes at 14000.
		assertFalse(player.isPlaying());
		tap(g, R.id.btn_play);
		assertTrue(player.isPlaying());
		assertEquals(14000, player.getCurrentPosition());
		player.seekTo(3000);
		idle();
		// From 3000, Rewind passes the start, so the sound stops.
		tap(g, R.id.btn_rew);
		assertFalse(player.isPlaying());
		// a Play after Rewind or Skip has stopped the sound plays it again from the start
		tap(g, R.id.btn_play);
		assertTrue(player.isPlaying());
		assertEquals(0, player.getCurrentPosition());
		// From 27000, a skip of 8000 passes the 30000 ms length, so the sound stops again.
		player.seekTo(27000);
		idle();
		tap(g, R.id.btn_ffwd);
		assertFalse(player.isPlaying());
		tap(g, R.id.btn_play);
		assertTrue(player.isPlaying());

		long t = db().addTrack("Lost sound", 0L, null, null, null, null);
		db().addEntry(t, null, 1.5, 1.5, null, null, "/nowhere/DigiAudio2.3ga", null, null);
		ReviewGallery lost = gallery(t, -1).get();
		// A missing file disables Play and says sndError followed by the path.
		assertFalse(lost.findViewById(R.id.btn_play).isEnabled());
		assertEquals(app.getString(R.string.sndError) + " /nowhere/DigiAudio2.3ga", ShadowToast.getTextOfLatestToast());

		// a sound that can't be read says so; the next sound plays its own file, not the last one
		File unreadable = Util.getFile("DigiAudio3.3ga");
		Files.write(unreadable.toPath(), new byte[] { 1 });
		// The fake player throws IOException when given this file, so Play fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(unreadable)), new IOException("unreadable"));
		long three = db().addTrack("Three sounds", 0L, null, null, null, null);
		for (File f : new File[] { unreadable, sound("DigiAudio4.3ga"), sound("DigiAudio5.3ga") })
			db().addEntry(three, null, 1.5, 1.5, null, null, f.getPath(), null, null);
		ReviewGallery g3 = gallery(three, -1).get();
		tap(g3, R.id.btn_play);
		assertEquals("Sound Player Failure", ShadowToast.getTextOfLatestToast());
		// After the failure Stop stays disabled.
		assertFalse(g3.findViewById(R.id.btn_stop).isEnabled());
		tap(g3, R.id.rv_NextBtn);
		tap(g3, R.id.btn_play);
		tap(g3, R.id.rv_NextBtn);
		tap(g3, R.id.btn_play);
		// The third sound's own file is the player's source after two Next taps, each followed by
		// Play.
		assertEquals(DataSource.toDataSource(app, Uri.fromFile(Util.getFile("DigiAudio5.3ga"))),
				shadowOf(g3.mPlayer).getDataSource());
		assertTrue(g3.mPlayer.isPlaying());
	}

	@Test
	public void editTrackMakesTheGalleryTrackTheRecordingOne() throws Exception {
		// no track at all: nothing to edit
		ReviewGallery none = Robolectric.buildActivity(ReviewGallery.class).setup().get();
		// The gallery is started without a track, so the menu item says there is nothing to edit
		// and leaves the activity open.
		shadowOf(none).clickMenuItem(R.id.options_edit_track);
		assertEquals("error, no track to edit", ShadowToast.getTextOfLatestToast());
		assertFalse(none.isFinishing());

		long t = walk();
		ReviewGallery g = gallery(t, -1).get();
		shadowOf(g).clickMenuItem(R.id.options_edit_track);

		// Editing sets the static recording state to the gallery's track, closes the gallery and
		// opens RecordingActivity.
		assertEquals(t, DigiBlog.mTrackID);
		assertEquals("Walk", DigiBlog.mTrackName);
		assertTrue(DigiBlog.mTrackInProgress);
		assertTrue(g.isFinishing());
		Intent rec = shadowOf(g).getNextStartedActivity();
		assertEquals(RecordingActivity.class.getName(), rec.getComponent().getClassName());
		RecordingActivity r = Robolectric.buildActivity(RecordingActivity.class, rec).setup().get();
		assertEquals("creating Walk:" + t, ((TextView) r.findViewById(R.id.rscreen_id_text)).getText().toString());
		r.findViewById(R.id.rscreen_text_btn).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("later");
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		runInsertSvc();
		// The note written while recording joins the track as its sixth row.
		assertEquals("note=later", entries(t)[5]);
	}

	@Test
	public void aRotationKeepsTheEntriesAndThePosition() throws Exception {
		long t = walk();
		ActivityController<ReviewGallery> c = gallery(t, -1);
		tap(c.get(), R.id.rv_NextBtn);
		tap(c.get(), R.id.rv_NextBtn);
		// The row is added behind the gallery's back, before it is recreated.
		db().addEntry(t, null, 1.5, 1.5, null, null, null, null, "added meanwhile");

		c.recreate();
		idle();
		// After the rotation the counter still reads 3 of 4, and the note array still begins with
		// the first note, so the entries were kept rather than loaded again.
		assertEquals("Showing number 3 of 4", counter(c.get()));
		assertTrue(shown(c.get(), R.id.gal_audioView));
		assertEquals("by the lake", c.get().mNotes[0]);
	}
}
