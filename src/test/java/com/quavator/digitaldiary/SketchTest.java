/*
 * Robolectric tests of the sketch editor, which drive its canvas with dispatched touches and its
 * panels with button taps, then render the view to a bitmap to check pixel colours. Native
 * graphics mode makes drawing produce real pixels, which every colour assertion depends on. New
 * sketches start from the recording screen's pen button into a track set in DigiBlog.mTrackID.
 * Edits start from ReviewGallery on a stored note, sketch or photo. Saves are checked through the
 * track's entries, the written files, the result code, and the activity started afterwards.
 */
package com.quavator.digitaldiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.samsung.sdraw.CanvasView;
import com.samsung.sdraw.PenSettingInfo;
import com.samsung.spensdk.SCanvasView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/** The sketch editor, from the recording screen and from the gallery. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchTest extends DiaryTest {

	/**
	 * Opaque blue, set as pen colour in newSketch so that inked pixels differ from the white
	 * background.
	 */
	private static final int INK = 0xFF1565C0;

	/**
	 * Returns the controller, not the activity, so a test can recreate the editor.
	 */
	private ActivityController<AnimationEditor> editor(Intent intent) {
		ActivityController<AnimationEditor> c = Robolectric.buildActivity(AnimationEditor.class, intent).setup();
		idle();
		return c;
	}

	/**
	 * The track id must be set before the recording screen opens, because the sketch is saved
	 * under it. The pen colour is set only after the editor exists, since it belongs to the
	 * editor's canvas.
	 */
	private ActivityController<AnimationEditor> newSketch() {
		DigiBlog.mTrackID = db().addTrack("Walk", 0L, null, null, null, null);
		RecordingActivity rec = Robolectric.buildActivity(RecordingActivity.class).setup().get();
		rec.findViewById(R.id.rscreen_pen_btn).performClick();
		Intent open = shadowOf(rec).getNextStartedActivity();
		assertEquals(AnimationEditor.class.getName(), open.getComponent().getClassName());
		ActivityController<AnimationEditor> c = editor(open);
		canvas(c.get()).getPenSettingInfo().setPenColor(INK);
		return c;
	}

	private static SCanvasView canvas(Activity a) {
		return (SCanvasView) a.findViewById(R.id.canvas_view);
	}

	/** A touch from one point to another. */
	private static void stroke(View v, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/**
	 * Needs a laid-out view: createBitmap rejects a zero width or height.
	 */
	private static Bitmap shot(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/**
	 * Renders the whole view again on each call, so a pixel always reflects the current drawing.
	 */
	private static int pixel(View v, int x, int y) {
		return shot(v).getPixel(x, y);
	}

	/**
	 * Idles after the click so that work the click posts has run before the next assertion.
	 */
	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	@Test
	public void aNewSketchIsSavedAsAnEntryOfTheTrack() {
		AnimationEditor e = newSketch().get();
		stroke(canvas(e), 40, 100, 200, 100);
		assertEquals(INK, pixel(canvas(e), 120, 100));

		// Saving must set RESULT_OK, finish the editor, and add exactly one "pendata=" row after
		// the insert service runs.
		tap(e, R.id.saveBtn);
		runInsertSvc();
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		assertTrue(e.isFinishing());
		String[] rows = entries(DigiBlog.mTrackID);
		assertEquals(1, rows.length);
		File sketch = new File(rows[0].substring("pendata=".length()));
		assertEquals(Util.getDir(), sketch.getParentFile());
		assertTrue(sketch.getName().startsWith("DigiPen") && sketch.length() > 0);
	}

	@Test
	public void undoAndRedoFollowTheHistory() {
		AnimationEditor e = newSketch().get();
		View undo = e.findViewById(R.id.undoBtn), redo = e.findViewById(R.id.redoBtn);
		// An empty history leaves both buttons disabled.
		assertFalse(undo.isEnabled() || redo.isEnabled());

		stroke(canvas(e), 40, 100, 200, 100);
		assertTrue(undo.isEnabled());
		tap(e, R.id.undoBtn);
		assertEquals(Color.WHITE, pixel(canvas(e), 120, 100));
		assertFalse(undo.isEnabled());
		assertTrue(redo.isEnabled());
		tap(e, R.id.redoBtn);
		assertEquals(INK, pixel(canvas(e), 120, 100));
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());
	}

	@Test
	public void thePenPanelSetsTypeAndSize() {
		AnimationEditor e = newSketch().get();
		View pen = e.findViewById(R.id.pen_setting), colour = e.findViewById(R.id.color_setting);
		// The colour panel opens first, so the test also shows that opening the pen panel hides
		// it.
		tap(e, R.id.colorBtn);
		tap(e, R.id.settingBtn);
		assertEquals(View.VISIBLE, pen.getVisibility());
		assertEquals(View.GONE, colour.getVisibility());

		tap(e, R.id.pentype_3);
		// The third type button maps to pen type value 2 and becomes the only selected one of the
		// two buttons checked.
		assertEquals(2, canvas(e).getPenSettingInfo().getPenType());
		assertTrue(e.findViewById(R.id.pentype_3).isSelected());
		assertFalse(e.findViewById(R.id.pentype_1).isSelected());

		ImageView circle = (ImageView) e.findViewById(R.id.penSizeCircle);
		// A copy taken before the size changes, so it keeps the old preview circle.
		Bitmap small = Bitmap.createBitmap(((android.graphics.drawable.BitmapDrawable) circle.getDrawable()).getBitmap());
		((SeekBar) e.findViewById(R.id.pen_size_seekbar)).setProgress(60);
		assertEquals(60, canvas(e).getPenSettingInfo().getPenWidth());
		Bitmap big = ((android.graphics.drawable.BitmapDrawable) circle.getDrawable()).getBitmap();
		// At (20,35) the small circle leaves the preview transparent, while width 60 covers it in
		// ink.
		assertEquals(0, Color.alpha(small.getPixel(20, 35)));
		assertEquals(INK, big.getPixel(20, 35));
		stroke(canvas(e), 40, 100, 200, 100);
		// At width 60 the line reaches 25 px below its centre, so (120,125) is inked.
		assertEquals(INK, pixel(canvas(e), 120, 125));

		// A second tap on the same button hides the panel again.
		tap(e, R.id.settingBtn);
		assertEquals(View.GONE, pen.getVisibility());
	}

	@Test
	public void theColourPanelPicksAColourAndTheMarkerItsAlpha() {
		AnimationEditor e = newSketch().get();
		tap(e, R.id.colorBtn);
		assertEquals(View.VISIBLE, e.findViewById(R.id.color_setting).getVisibility());
		// The alpha bar stays hidden while the pen type is not the marker.
		assertEquals(View.GONE, e.findViewById(R.id.opa_thickness).getVisibility());

		View wheel = e.findViewById(R.id.gradience);
		long t = SystemClock.uptimeMillis();
		// A touch at (2r, r) hits the middle of the wheel's right edge, which must read as pure
		// red on the canvas and on both stroke previews.
		float r = wheel.getWidth() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2 * r, r, 0));
		PenSettingInfo info = canvas(e).getPenSettingInfo();
		assertEquals(0xFFFF0000, info.getPenColor());
		assertEquals(0xFFFF0000, ((CanvasView) e.findViewById(R.id.clr_strokepreview)).getPenSettingInfo().getPenColor());
		assertEquals(0xFFFF0000, ((CanvasView) e.findViewById(R.id.strokepreview)).getPenSettingInfo().getPenColor());

		tap(e, R.id.settingBtn);
		// Switching to the fourth pen type makes the alpha bar appear in the colour panel.
		tap(e, R.id.pentype_4);
		tap(e, R.id.colorBtn);
		assertEquals(View.VISIBLE, e.findViewById(R.id.opa_thickness).getVisibility());
		((SeekBar) e.findViewById(R.id.opa_thickness)).setProgress(128);
		assertEquals(128, info.getPenAlpha());
		stroke(canvas(e), 40, 100, 200, 100);
		int drawn = pixel(canvas(e), 120, 100);
		// Red at alpha 128 over white keeps red at 255 and gives green about 255 × (1 − 128/255) ≈
		// 127, above the 100 threshold.
		assertTrue(Color.green(drawn) > 100 && Color.red(drawn) == 255);
	}

	@Test
	public void theEraserErasesAndClearAllEmpties() {
		AnimationEditor e = newSketch().get();
		stroke(canvas(e), 40, 100, 200, 100);
		stroke(canvas(e), 40, 200, 200, 200);
		// The eraser shows its panel and swaps its icon to the selected drawable.
		tap(e, R.id.eraseBtn);
		assertEquals(View.VISIBLE, e.findViewById(R.id.eraser_setting).getVisibility());
		assertEquals(R.drawable.icons2_02_eraser_slctd,
				shadowOf(((ImageView) e.findViewById(R.id.eraseBtn)).getDrawable()).getCreatedFromResId());
		((SeekBar) e.findViewById(R.id.eraser_size_seekbar)).setProgress(30);
		assertEquals(30, canvas(e).getPenSettingInfo().getEraserWidth());

		// A vertical erase at x=120 crosses the first line at (120,100) and leaves (60,100) inked.
		stroke(canvas(e), 120, 80, 120, 120);
		assertEquals(Color.WHITE, pixel(canvas(e), 120, 100));
		assertEquals(INK, pixel(canvas(e), 60, 100));
		// Clear all must wipe both lines, including the one the eraser never touched.
		tap(e, R.id.clear_all);
		assertEquals(Color.WHITE, pixel(canvas(e), 60, 100));
		assertEquals(Color.WHITE, pixel(canvas(e), 60, 200));
	}

	/** A track with a note, a sketch and a photo, the sketch drawn and saved by the editor. */
	private long trackWithSketch() throws Exception {
		AnimationEditor e = newSketch().get();
		stroke(canvas(e), 40, 100, 200, 100);
		tap(e, R.id.saveBtn);
		runInsertSvc();
		long t = DigiBlog.mTrackID;
		db().addEntry(t, null, 1.5, 1.5, null, null, null, null, "lunch by the river");
		db().addEntry(t, null, 1.5, 1.5, picture("DigiPhoto5.jpg", 60, 40, Color.YELLOW).getPath(), null, null, null, null);
		return t;
	}

	/**
	 * Opens the gallery on a track at a given entry index, then idles so the entry is shown.
	 */
	private ReviewGallery gallery(long track, int index) {
		Intent i = new Intent(app, ReviewGallery.class).putExtra(ReviewGallery.TRACK2LOAD, track)
				.putExtra(ReviewGallery.GALLERYINDEX, index);
		ReviewGallery g = Robolectric.buildActivity(ReviewGallery.class, i).setup().get();
		idle();
		return g;
	}

	@Test
	public void aSketchEntryReplaysInTheGallery() throws Exception {
		// The sketch at index 0 replays in animation mode, and 2 s of looper time lets the replay
		// finish before sampling.
		ReviewGallery g = gallery(trackWithSketch(), 0);
		SCanvasView view = (SCanvasView) g.findViewById(R.id.rv_canvas_view);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(view.isAnimationMode());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(INK, pixel(view, 120, 100));

		// Replay clears the canvas first, so the point reads white until the replay runs again.
		tap(g, R.id.btn_replay);
		assertEquals(Color.WHITE, pixel(view, 120, 100));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(INK, pixel(view, 120, 100));
	}

	@Test
	public void aNoteOrASketchIsDrawnOnFromTheGallery() throws Exception {
		long t = trackWithSketch();
		// Index 1 is the note. Its text goes to the editor under TEXTTAG and is drawn on the
		// canvas, which the count of non-white pixels across the middle row shows.
		ReviewGallery g = gallery(t, 1);
		tap(g, R.id.rv_edit);
		Intent forNote = shadowOf(g).getNextStartedActivityForResult().intent;
		assertEquals("lunch by the river", forNote.getStringExtra(AnimationEditor.TEXTTAG));
		AnimationEditor e = editor(forNote).get();
		Bitmap withText = shot(canvas(e));
		int inked = 0;
		for (int x = 0; x < withText.getWidth(); x++)
			if (withText.getPixel(x, withText.getHeight() / 2) != Color.WHITE)
				inked++;
		assertTrue(inked > 0);
		tap(e, R.id.saveBtn);
		runInsertSvc();
		// Saving over a note adds a new sketch row after the three existing ones, at index 3.
		assertEquals(4, entries(t).length);
		assertTrue(entries(t)[3].startsWith("pendata="));

		// the sketch opens for editing and is saved back to its file
		String sketch = entries(t)[0].substring("pendata=".length());
		// Editing the sketch at index 0 keeps its file path and its row in place.
		g = gallery(t, 0);
		tap(g, R.id.rv_edit);
		e = editor(shadowOf(g).getNextStartedActivityForResult().intent).get();
		assertEquals(INK, pixel(canvas(e), 120, 100));
		stroke(canvas(e), 40, 200, 200, 200);
		tap(e, R.id.saveBtn);
		assertEquals("pendata=" + sketch, entries(t)[0]);
		View reread = gallery(t, 0).findViewById(R.id.rv_canvas_view);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(INK, pixel(reread, 120, 100));
		// This editor was not given INK, so the new line at y=200 comes out black.
		assertEquals(Color.BLACK, pixel(reread, 120, 200));
	}

	@Test
	public void aPhotoIsDrawnOverAndSavedBack() throws Exception {
		long t = db().addTrack("Trip", 0L, null, null, null, null);
		File photo = picture("DigiPhoto7.jpg", 60, 40, Color.YELLOW);
		db().addEntry(t, null, 1.5, 1.5, photo.getPath(), null, null, null, null);
		Bitmap oldThumb = db().getThumb(photo.getPath());
		ReviewGallery g = gallery(t, 0);
		tap(g, R.id.rv_edit);
		// Editing a photo finishes the gallery and starts the editor as a plain activity, not for
		// a result.
		assertTrue(g.isFinishing());
		Intent open = shadowOf(g).getNextStartedActivity();
		AnimationEditor e = editor(open).get();
		SCanvasView view = canvas(e);
		assertEquals(Color.YELLOW, pixel(view, view.getWidth() / 2, view.getHeight() / 2));
		stroke(view, 40, 100, 200, 100);
		tap(e, R.id.saveBtn);

		// The photo file is rewritten at the canvas width, and its thumbnail is built again. The
		// editor then reopens the gallery on the same track and index, and no row is added.
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(view.getWidth(), saved.getWidth());
		assertNotEquals(oldThumb.getWidth(), db().getThumb(photo.getPath()).getWidth());
		Intent back = shadowOf(e).getNextStartedActivity();
		assertEquals(ReviewGallery.class.getName(), back.getComponent().getClassName());
		assertEquals(t, back.getLongExtra("trackid", -1));
		assertEquals(0, back.getIntExtra("index", -1));
		assertEquals(1, entries(t).length);
	}

	@Test
	public void aSaveThatFailsIsNotReportedAsDone() throws Exception {
		new File(Util.getDir(), "away").mkdir();
		File photo = picture("away/DigiPhoto6.jpg", 60, 40, Color.YELLOW);
		// Both editors are opened directly, one on the photo with its track and index, the other
		// on a sketch path in the same folder.
		AnimationEditor onPhoto = editor(new Intent(app, AnimationEditor.class).putExtra("BaseClass", photo.getPath())
				.putExtra("trackid", 1L).putExtra("index", 0)).get();
		AnimationEditor onSketch = editor(new Intent(app, AnimationEditor.class)
				.putExtra("BaseClass", new File(photo.getParentFile(), "DigiPen6.png").getPath())).get();
		// the folder is gone by the time they are saved
		assertTrue(photo.delete() && photo.getParentFile().delete());

		// With the folder gone, each save fails: the result stays RESULT_CANCELED, and the photo
		// editor starts no gallery.
		tap(onPhoto, R.id.saveBtn);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(onPhoto).getResultCode());
		assertNull(shadowOf(onPhoto).getNextStartedActivity());
		stroke(canvas(onSketch), 40, 100, 200, 100);
		tap(onSketch, R.id.saveBtn);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(onSketch).getResultCode());
	}

	@Test
	public void aRotationKeepsTheDrawingWithoutAnEntry() {
		ActivityController<AnimationEditor> c = newSketch();
		stroke(canvas(c.get()), 40, 100, 200, 100);
		// Recreating the editor must keep the stroke. Running the insert service afterwards shows
		// that no row was written.
		c.recreate();
		idle();
		runInsertSvc();
		assertEquals(INK, pixel(canvas(c.get()), 120, 100));
		assertArrayEquals(new String[0], entries(DigiBlog.mTrackID));
	}
}
