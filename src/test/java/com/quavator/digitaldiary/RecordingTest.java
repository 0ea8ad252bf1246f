/*
 * Robolectric tests that drive the recording activity through its new-track dialog, options menu
 * and capture buttons, then read back what the database and preferences hold. Most tests first
 * open a track with startTrack, because the entries they check are filed under the static
 * DigiBlog.mTrackID that starting a track sets. Capture results come back through receiveResult,
 * and content URIs resolve through MediaStoreProvider's static path map, which the test seeds
 * after registering the provider. Each test in this class runs runInsertSvc before reading rows
 * with entries(). The GPS tests bind the location service and enable providers on the shadow
 * LocationManager before the track starts.
 */
package com.quavator.digitaldiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The recording screen, the app's launcher, and the GPS logging behind it. */
public class RecordingTest extends DiaryTest {

	/** Plays the media store: the file path of each content URI, and the scan of a file. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so that tests can seed and read it without a handle on the provider instance. It
		 * maps content URIs to file paths, both for URIs a test puts here and for those minted by
		 * call.
		 */
		static final Map<Uri, String> paths = new HashMap<Uri, String>();

		/**
		 * Answers a scan request by minting a new file URI, recording arg as its path, and
		 * returning the URI under EXTRA_STREAM. The number is 100 plus the map size, so an empty
		 * map yields .../file/100 and one seeded entry yields .../file/101. Tests later look these
		 * URIs up in paths to find where the camera was told to write.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Uri uri = Uri.parse("content://media/external/file/" + (paths.size() + 100));
			paths.put(uri, arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		/**
		 * Returns a cursor with the requested columns and, for a known URI, one row holding only
		 * its path, so it suits a single-column projection. An unknown URI gives an empty cursor.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			if (paths.containsKey(uri))
				c.addRow(new Object[] { paths.get(uri) });
			return c;
		}

		/**
		 * The map is static, so registering the provider wipes entries from earlier tests. Tests
		 * must therefore call setupContentProvider before they seed paths.
		 */
		@Override
		public boolean onCreate() {
			paths.clear();
			return true;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * setup() takes the activity to resumed, and idle() then runs the main-looper work queued by
	 * that, before any assertion.
	 */
	private RecordingActivity start() {
		RecordingActivity a = Robolectric.buildActivity(RecordingActivity.class).setup().get();
		idle();
		return a;
	}

	private static String idText(Activity a) {
		return ((TextView) a.findViewById(R.id.rscreen_id_text)).getText().toString();
	}

	/**
	 * Returns whichever dialog opened last. After a prompt opens over the track dialog, this is
	 * the prompt.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The weekday suffix that the tests expect on a default track name, which takes the form
	 * "TrackN_" plus this.
	 */
	private static String weekday() {
		return "Wed";
	}

	/** Starts a track from the dialog that the screen opened. */
	private RecordingActivity startTrack(boolean gps) {
		// A click toggles the box, so gps=true relies on the box starting unchecked in the dialog
		// that start() left open.
		RecordingActivity a = start();
		if (gps)
			dialog().findViewById(R.id.gpsCheckBox).performClick();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		return a;
	}

	@Test
	public void launcherOpensWithNoTrackAndTheNewTrackDialog() {
		// The manifest's launcher entry must resolve to RecordingActivity, so this also checks the
		// launch intent is wired up.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(RecordingActivity.class.getName(), launch.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(RecordingActivity.class, launch).setup().get();

		assertEquals("no track yet", idText(a));
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		assertEquals("Track1_" + weekday(),
				((EditText) d.findViewById(R.id.editTrack)).getText().toString());
		// no tracks yet: no list button
		assertEquals(View.GONE, d.findViewById(R.id.listTracksBtn).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.tv3).getVisibility());
	}

	@Test
	public void goStoresTheTrackAndCancelLeavesNone() {
		RecordingActivity a = start();
		// Cancelling the first dialog must create no track row and leave no track in progress.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, db().getAllTracks().getCount());
		assertFalse(DigiBlog.mTrackInProgress);

		shadowOf(a).clickMenuItem(R.id.options_start);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		Database.Track t = db().getTrackAndClose(db().getTrack());
		assertEquals("Track1_" + weekday(), t.name);
		assertEquals(t.id, DigiBlog.mTrackID);
		assertTrue(DigiBlog.mTrackInProgress);
		assertEquals("creating Track1_" + weekday() + ":" + t.id, idText(a));
		// The preference holds the number for the next default name: it is 2 once Track1 exists.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt(BaseClass.TRACKNAME, 0));
	}

	@Test
	public void aSecondTrackTakesTheNextNumberAndOffersTheList() {
		// Ending and restarting reopens the dialog. With one track now stored, the name counts on
		// to Track2 and the list button appears.
		RecordingActivity a = startTrack(false);
		shadowOf(a).clickMenuItem(R.id.options_end);
		shadowOf(a).clickMenuItem(R.id.options_start);

		AlertDialog d = dialog();
		assertEquals("Track2_" + weekday(),
				((EditText) d.findViewById(R.id.editTrack)).getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.listTracksBtn).getVisibility());
		d.findViewById(R.id.listTracksBtn).performClick();
		assertEquals(ListTracks.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theGpsBoxStartsLoggingAndIsRemembered() {
		// Location requests only reach the shadow LocationManager if the service is bound and GPS
		// is enabled before the box is clicked.
		bindLocationService();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		RecordingActivity a = startTrack(true);

		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size() > 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("GPS", false));

		// the next dialog ticks the box
		shadowOf(a).clickMenuItem(R.id.options_end);
		shadowOf(a).clickMenuItem(R.id.options_start);
		assertTrue(((CheckBox) dialog().findViewById(R.id.gpsCheckBox)).isChecked());
		// The ticked box only recalls the stored "GPS" preference. Until go is pressed again, no
		// requests are registered, because ending the track removed them.
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void theGpsBoxWithLocationOffShowsTheSettingsPrompt() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the box cannot be turned on: it reverts to unchecked and the
		// settings prompt opens instead.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		start();
		CheckBox box = (CheckBox) dialog().findViewById(R.id.gpsCheckBox);
		box.performClick();

		assertFalse(box.isChecked());
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.gpsalert), shadowOf((AlertDialog) prompt).getMessage().toString());
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		// The settings activity is started through the application context, so the intent is read
		// from shadowOf(app) and not from the activity.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void endTrackStopsLoggingAndOffersStartAgain() {
		bindLocationService();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		RecordingActivity a = startTrack(true);
		// Robolectric does not refresh the menu on state changes, so onPrepareOptionsMenu is
		// called by hand before each visibility check.
		Menu menu = shadowOf(a).getOptionsMenu();
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.options_start).isVisible());

		shadowOf(a).clickMenuItem(R.id.options_end);
		assertFalse(DigiBlog.mTrackInProgress);
		assertEquals("no track yet", idText(a));
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.options_start).isVisible());
	}

	@Test
	public void aTypedNoteIsStoredWithTheLastLocation() {
		bindLocationService();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		RecordingActivity a = startTrack(true);
		// A fix is delivered before the note, so the stored note carries lat 52.5 and lon 13.25.
		simulate(lm, fix(LocationManager.GPS_PROVIDER, 52.5, 13.25, 10, 1000));

		a.findViewById(R.id.rscreen_text_btn).performClick();
		// An empty note stores nothing and shows the nothingtosave toast. Of the three dialogs,
		// only the second adds a row.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.nothingtosave), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.rscreen_text_btn).performClick();
		((EditText) dialog().findViewById(R.id.editText)).setText("a typed note");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		a.findViewById(R.id.rscreen_text_btn).performClick();
		((EditText) dialog().findViewById(R.id.editText)).setText("cancelled");
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		runInsertSvc();

		assertArrayEquals(new String[] { "note=a typed note lat=52.5 lon=13.25" }, entries(DigiBlog.mTrackID));
		assertEquals(app.getString(R.string.savedNote), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPhotoIsStoredFromTheMediaStoreOrTheCameraFile() throws Exception {
		// The provider is registered before paths is seeded, because onCreate clears the map.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File shot = picture("fromStore.jpg", 300, 200, 0xFF3366CC);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		MediaStoreProvider.paths.put(uri, shot.getPath());
		RecordingActivity a = startTrack(false);

		a.findViewById(R.id.rscreen_photo_btn).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// First case: the camera answers with a data URI, which the activity resolves through
		// query to the seeded path.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(uri));
		// the activity would query a cursor that it manages again when it restarts: none is closed
		for (Cursor managed : shadowOf(a).getManagedCursors())
			assertFalse(managed.isClosed());

		// no data: the camera wrote the file it was given, or nothing
		a.findViewById(R.id.rscreen_photo_btn).performClick();
		camera = shadowOf(a).getNextStartedActivityForResult().intent;
		// Second case: EXTRA_OUTPUT holds a URI minted by call, so paths gives the file the
		// activity chose, which lies in Util.getDir(). The test writes that file itself and then
		// answers with null data.
		File written = new File(MediaStoreProvider.paths.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		assertEquals(Util.getDir(), written.getParentFile());
		picture(written.getName(), 200, 100, 0xFFCC3333);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// a camera that answers with an intent but no URI has written the file too
		a.findViewById(R.id.rscreen_photo_btn).performClick();
		camera = shadowOf(a).getNextStartedActivityForResult().intent;
		// Third case: an empty intent with no URI is treated like null data, and the file at
		// EXTRA_OUTPUT is stored.
		File answered = new File(MediaStoreProvider.paths.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		picture(answered.getName(), 200, 100, 0xFF33CC33);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
		a.findViewById(R.id.rscreen_photo_btn).performClick();
		camera = shadowOf(a).getNextStartedActivityForResult().intent;
		// Fourth case: the output file is deleted before the answer, so no fourth row is expected.
		new File(MediaStoreProvider.paths.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))).delete();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		runInsertSvc();

		// Rows keep capture order: the store photo first, then the two files written to the
		// camera's output path.
		assertArrayEquals(new String[] { "photo=" + shot.getPath(), "photo=" + written.getPath(),
				"photo=" + answered.getPath() }, entries(DigiBlog.mTrackID));
		assertNotNull(db().getThumb(shot.getPath()));
		assertNotNull(db().getThumb(written.getPath()));
	}

	@Test
	public void aVideoIsStoredUnlessCancelled() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Uri uri = Uri.parse("content://media/external/video/media/3");
		MediaStoreProvider.paths.put(uri, "/sdcard/DCIM/clip.3gp");
		RecordingActivity a = startTrack(false);

		a.findViewById(R.id.rscreen_video_btn).performClick();
		Intent video = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
		shadowOf(a).receiveResult(video, Activity.RESULT_OK, new Intent().setData(uri));
		a.findViewById(R.id.rscreen_video_btn).performClick();
		// A cancelled capture adds nothing, leaving the single row from the first video.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		runInsertSvc();

		assertArrayEquals(new String[] { "video=/sdcard/DCIM/clip.3gp" }, entries(DigiBlog.mTrackID));
	}

	@Test
	public void aSoundIsMovedIntoTheAppFolder() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// The recording starts outside the app folder, in its parent, so the move can be checked
		// by the file's new parent and its absence from the old place.
		File recorded = new File(Util.getDir().getParentFile(), "rec.3ga");
		java.nio.file.Files.write(recorded.toPath(), new byte[] { 1, 2, 3 });
		Uri uri = Uri.parse("content://media/external/audio/media/5");
		Uri lost = Uri.parse("content://media/external/audio/media/6");
		MediaStoreProvider.paths.put(uri, recorded.getPath());
		// This URI resolves to a path with no file, so the second capture must fail to move.
		MediaStoreProvider.paths.put(lost, "/nowhere/rec.3ga");
		RecordingActivity a = startTrack(false);

		a.findViewById(R.id.rscreen_audio_btn).performClick();
		Intent rec = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, rec.getAction());
		shadowOf(a).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(uri));
		runInsertSvc();
		String[] stored = entries(DigiBlog.mTrackID);
		assertEquals(1, stored.length);
		// The stored path follows the "audio=" prefix. The file is renamed to DigiAudio plus
		// digits and keeps the .3ga extension.
		File moved = new File(stored[0].substring("audio=".length()));
		assertTrue(moved.getName().matches("DigiAudio\\d+\\.3ga"));
		assertEquals(Util.getDir(), moved.getParentFile());
		assertTrue(moved.exists() && !recorded.exists());

		a.findViewById(R.id.rscreen_audio_btn).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(lost));
		runInsertSvc();
		// A failed move shows sndError and adds no row, so the count stays at 1.
		assertEquals(app.getString(R.string.sndError), ShadowToast.getTextOfLatestToast());
		assertEquals(1, entries(DigiBlog.mTrackID).length);
	}

	@Test
	public void speechNeedsARecogniser() {
		RecordingActivity a = start();
		// With no activity resolving ACTION_RECOGNIZE_SPEECH, the button is disabled and the
		// speechError toast shows when the screen starts.
		assertFalse(a.findViewById(R.id.rscreen_speech_btn).isEnabled());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.speechError)));
	}

	@Test
	public void speechIsStoredAsANoteAfterItsEdit() {
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "org.example.speech";
		recogniser.activityInfo.name = "Recogniser";
		// Registering one resolver for the speech intent makes the recogniser check find an
		// activity, which enables the button.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		RecordingActivity a = startTrack(false);
		assertTrue(a.findViewById(R.id.rscreen_speech_btn).isEnabled());

		a.findViewById(R.id.rscreen_speech_btn).performClick();
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("hello there", "yellow hair"))));
		EditText edit = (EditText) dialog().findViewById(R.id.editText);
		// The first of the returned results fills the edit dialog. What is stored is the edited
		// text, with no coordinates because GPS is off.
		assertEquals("hello there", edit.getText().toString());
		edit.setText("hello there, world");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		runInsertSvc();

		assertArrayEquals(new String[] { "note=hello there, world" }, entries(DigiBlog.mTrackID));
	}

	@Test
	public void theMenuOpensTheGalleryTheListAndTheMap() {
		RecordingActivity a = startTrack(false);
		// Captured before the menu is used, so each started intent can be matched against the
		// current track id.
		long track = DigiBlog.mTrackID;

		shadowOf(a).clickMenuItem(R.id.options_review);
		Intent review = shadowOf(a).getNextStartedActivity();
		assertEquals(ReviewGallery.class.getName(), review.getComponent().getClassName());
		assertEquals(track, review.getLongExtra(ReviewGallery.TRACK2LOAD, -1));
		shadowOf(a).clickMenuItem(R.id.options_list);
		assertEquals(ListTracks.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.options_show_map);
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(TrackMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(track, map.getLongExtra("track", -1));
	}

	/**
	 * Idling after the simulated fix lets the posted listener callbacks run before the test asks
	 * the helper.
	 */
	private static void simulate(LocationManager lm, Location fix) {
		shadowOf(lm).simulateLocation(fix);
		idle();
	}

	private static Location fix(String provider, double lat, double lon, float accuracy, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(time);
		// the host hands a provider's fixes on at most every 30 s of this clock
		l.setElapsedRealtimeNanos(time * 1000000L);
		return l;
	}

	@Test
	public void gpsFixesAreFilteredAndLoggedEachMinute() {
		bindLocationService();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		startTrack(true);
		LocationHelper helper = app.getLocationHelper();
		String gps = LocationManager.GPS_PROVIDER, net = LocationManager.NETWORK_PROVIDER;

		simulate(lm, fix(gps, 10, 20, 20, 0));
		assertEquals(app.getString(R.string.first_fix), ShadowToast.getTextOfLatestToast());
		// The first fix is always accepted and announced with the first_fix toast. The second call
		// finds nothing new.
		assertEquals(10, helper.getnewLocation().getLatitude(), 0);
		assertNull(helper.getnewLocation());
		// no better, no newer, not moved
		simulate(lm, fix(gps, 10, 20.0001, 15, 30000));
		assertNull(helper.getnewLocation());
		// over 30% more accurate
		simulate(lm, fix(gps, 10, 20.0001, 13, 60000));
		assertEquals(13, helper.getnewLocation().getAccuracy(), 0);
		// moved beyond its accuracy
		simulate(lm, fix(gps, 10, 20.01, 13, 90000));
		assertEquals(20.01, helper.getnewLocation().getLongitude(), 1e-9);
		// a network fix within two minutes of a gps fix
		simulate(lm, fix(net, 11.5, 21.5, 1, 120000));
		assertNull(helper.getnewLocation());
		// two minutes newer, though worse
		simulate(lm, fix(net, 11.5, 21.5, 500, 210000));
		assertEquals(net, helper.getLastKnownLocation().getProvider());
		// Clearing the toast record lets the count after logging show that the minute timer writes
		// silently.
		ShadowToast.reset();

		// Two minutes of main-looper time produce a single row, with the network fix's
		// coordinates.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
		runInsertSvc();
		assertArrayEquals(new String[] { "lat=11.5 lon=21.5" }, entries(DigiBlog.mTrackID));
		assertEquals(0, ShadowToast.shownToastCount());

		// stopped: no updates, no timer
		helper.stopLogging();
		simulate(lm, fix(gps, 12, 22, 1, 999000));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(120));
		runInsertSvc();
		assertEquals(1, entries(DigiBlog.mTrackID).length);
	}
}
