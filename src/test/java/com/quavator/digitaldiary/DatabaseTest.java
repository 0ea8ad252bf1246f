/*
 * Checks the diary database against its SQLite file. Each test opens it through the app with db()
 * from DiaryTest, drives it with Database's add, note, thumbnail and delete calls, then reads the
 * results back twice: through Database's own readers, and straight from diary.db with SQL through
 * raw() and cell(). The tests that build an old file with oldFile() must do so before any Database
 * opens it, so that open() meets that schema and version number. Dates are compared with TODAY, or
 * with WEDNESDAY, the noon that DiaryTest sets on the clock.
 */
package com.quavator.digitaldiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Database: the diary's trips, tracks, entries and thumbnails. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatabaseTest extends DiaryTest {

	/**
	 * The clock's day as yyyy-mm-dd, read once when the class loads; a trip added without a date
	 * is expected to carry it.
	 */
	private static final String TODAY = new java.sql.Date(System.currentTimeMillis()).toString();

	/**
	 * Opens diary.db read-write without going through Database, so a test sees exactly what was
	 * stored; each caller closes the handle itself.
	 */
	private static SQLiteDatabase raw() {
		return SQLiteDatabase.openDatabase(Util.getFile("diary.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Gives the first column of the first row as a string, or null when that cell is SQL NULL, and
	 * closes both the cursor and the database before returning.
	 */
	private static String cell(String sql) {
		SQLiteDatabase raw = raw();
		Cursor c = raw.rawQuery(sql, null);
		c.moveToFirst();
		String v = c.isNull(0) ? null : c.getString(0);
		c.close();
		raw.close();
		return v;
	}

	@Test
	public void openingCreatesTheFiveTablesInTheAppFolder() {
		// Opening the database through the app is what makes the file; the rest of the test only
		// reads it.
		db();
		assertTrue(new File(Util.getDir(), "diary.db").exists());
		SQLiteDatabase raw = raw();
		// Leaves out the two bookkeeping tables that SQLite and Android add, and sorts by name so
		// the list can be compared as one string.
		Cursor c = raw.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('sqlite_sequence', 'android_metadata') ORDER BY name", null);
		List<String> tables = new ArrayList<String>();
		while (c.moveToNext())
			tables.add(c.getString(0));
		c.close();
		assertEquals(7, raw.getVersion());
		raw.close();
		assertEquals("[entries, lastEntry, thumbnails, tracks, trips]", tables.toString());
	}

	@Test
	public void tripsAreAddedUpdatedAndReadBack() throws Exception {
		Database d = db();
		// Nine-argument form: name, date, a first position of 0,0, then 46.5 and 8.25 as the
		// second position, then three nulls.
		long first = d.addTrip("Alps", java.sql.Date.valueOf("2026-07-01"), 0, 0, 46.5, 8.25, null, null, null);
		File photo = picture("DigiPhoto3.jpg", 40, 20, 0xFF00FF00);
		// Five-argument form without a date, a photo path, pen data and a note.
		long second = d.addTrip("Coast", null, photo.getPath(), "pen.dat", "note.txt");
		// Gives the first trip its pen data and leaves its note null.
		d.addTripNote(first, "alps.pen", null);

		Database.Trip alps = d.getTripAndClose(d.getTrip(first));
		assertEquals("Alps", alps.name);
		assertEquals(java.sql.Date.valueOf("2026-07-01"), alps.date);
		assertEquals(46.5, alps.lat2, 0);
		assertEquals("alps.pen", alps.pendata);
		assertNull(alps.note);
		// a position of exactly 0,0 is none
		assertNull(cell("SELECT lat FROM trips WHERE _id = " + first));

		// getTrip() without an id is expected to give the newest trip, the Coast one.
		Database.Trip coast = d.getTripAndClose(d.getTrip());
		assertEquals(second, coast.id);
		assertEquals(TODAY, coast.date.toString());
		assertEquals(photo.getPath(), coast.photo);
		// The thumbnail made from the 40x20 photo is expected to be 20 high.
		assertEquals(20, coast.getThumb().getHeight());
		assertTrue(coast.hasMedia());
		assertEquals(2, d.getTrips().getCount());
		// searchTrips takes a WHERE clause and the arguments bound to its question marks.
		assertEquals(1, d.searchTrips("name = ?", new String[] { "Coast" }).getCount());

		// A bitmap passed in replaces the trip's thumbnail, so the 8 wide bitmap is what is read
		// back.
		d.addTripThumb(first, Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
		assertEquals(8, d.getTripAndClose(d.getTrip(first)).getThumb().getWidth());
	}

	@Test
	public void tracksBelongToTripsAndAreFoundByTrip() {
		Database d = db();
		// Makes trip Summer with its first track Day one, and returns the trip's id, since the
		// tests below look that id up as a trip.
		long trip = d.firstTrack("Summer", "Day one", null, 0, 0, 0, 0, null, null, "first");
		// Ten-argument form: the position 47.5, 9.5 is stored, while the second position of 0,0 is
		// expected to become NULL.
		long dayTwo = d.addTrack("Day two", trip, null, 47.5, 9.5, 0, 0, null, null, null);
		// Trip 99 does not exist, yet the track is stored and is counted by getTracks(-1).
		d.addTrack("Elsewhere", 99, null, null, null, null);
		d.addTrackNote(dayTwo, null, "second");

		assertEquals("Summer", d.getTripAndClose(d.getTrip(trip)).name);
		assertEquals(2, d.getTracks(trip).getCount());
		// A trip of -1 is expected to list the tracks of every trip: two for Summer and one for
		// trip 99.
		assertEquals(3, d.getTracks(-1).getCount());
		Database.Track two = d.getTrackAndClose(d.getTrack(dayTwo));
		assertEquals(trip, two.trip);
		assertEquals(47.5, two.lat, 0);
		assertEquals("second", two.note);
		assertNull(cell("SELECT lat2 FROM tracks WHERE _id = " + dayTwo));
		assertEquals("Elsewhere", d.getTrackAndClose(d.getTrack()).name);
		// In a fresh database the three tracks take ids 1 to 3, so the last one is 3.
		assertEquals(3, d.lastTrack());
		Cursor all = d.getAllTracks();
		assertEquals(3, all.getCount());
		// getAllTracks gives a cursor of three columns per track.
		assertEquals(3, all.getColumnCount());
	}

	@Test
	public void entriesAreAddedUpdatedReadAndDeletedByTheirLastColumn() throws Exception {
		Database d = db();
		long t = d.addTrack("Walk", 0L, null, null, null, null);
		// Nine-argument form: track, null, lat 1.25, lon 2.5, then photo, video, audio, pendata
		// and note.
		long fix = d.addEntry(t, null, 1.25, 2.5, null, null, null, null, null);
		// Seven-argument form with no position: track, null, then photo, video, audio, pendata and
		// note.
		long bare = d.addEntry(t, null, null, null, null, null, null);
		long sound = d.addEntry(t, null, null, null, "a.3ga", null, null);
		long note = d.addEntry(t, null, 3.5, 4.5, null, null, null, null, "hello");
		// Adds pen data to the location fix, which is enough for hasMedia to be true.
		d.addEntryNote(fix, "fix.pen", null);
		File photo = picture("DigiPhoto4.png", 20, 10, 0xFFFF0000);
		d.addEntryPhoto(bare, photo.getPath());

		// getEntry() without an id is expected to give the newest entry, the note.
		assertEquals(note, d.getEntryAndClose(d.getEntry()).id);
		Database.Entry e = d.getEntryAndClose(d.getEntry(fix));
		assertEquals(1.25, e.lat, 0);
		assertEquals("fix.pen", e.pendata);
		assertTrue(e.hasMedia());
		Database.Entry s = d.getEntryAndClose(d.getEntry(sound));
		assertTrue(s.hasMedia());
		assertNull(s.photo);
		assertEquals(photo.getPath(), d.getEntryAndClose(d.getEntry(bare)).photo);
		assertEquals(4, d.getEntries(t).getCount());

		// the last column given decides: the photo is ignored
		assertEquals(1, d.deleteEntry(photo.getPath(), null, null, null, "hello"));
		assertEquals(3, d.getEntries(t).getCount());
		// With the note gone, the photo path is the column that matches, so it deletes the entry
		// called bare.
		assertEquals(1, d.deleteEntry(photo.getPath(), null, null, null, null));
		// No entry has b.3ga, so no row is deleted and the count stays at two.
		assertEquals(0, d.deleteEntry(null, null, "b.3ga", null, null));
		assertEquals(2, d.getEntries(t).getCount());
	}

	@Test
	public void thumbnailsAreSharedPerPhotoAndKeepTheirIds() throws Exception {
		Database d = db();
		File photo = picture("DigiPhoto5.jpg", 300, 100, 0xFF0000FF);
		// Stores a thumbnail for the photo's path and returns the id of its row.
		long id = d.putThumb(photo.getPath());
		// The 300x100 picture gives a thumbnail 75 wide, a quarter of 300; the turned one below is
		// 25, a quarter of 100.
		assertEquals(75, d.getThumb(id).getWidth());
		// turned a quarter for the gallery
		assertEquals(25, d.getThumb(photo.getPath()).getWidth());

		// Writes a 64x32 picture over the same file, so the thumbnail must be made again.
		picture("DigiPhoto5.jpg", 64, 32, 0xFF0000FF);
		// The same path keeps the same row id, and the new thumbnail is read back at 64 wide.
		assertEquals(id, d.putThumb(photo.getPath()));
		assertEquals(64, d.getThumb(id).getWidth());
		long t = d.addTrack("Walk", 0L, null, null, null, null);
		d.addEntry(t, null, photo.getPath(), null, null, null, null);
		// An entry with that photo points at the thumbnail row already made, not at a new one.
		assertEquals(id, Long.parseLong(cell("SELECT thumbnail FROM entries")));
		// A bare bitmap, with no path, gets a row of its own.
		assertNotEquals(id, d.putThumb(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		assertNull(d.getThumb("/no/such.jpg"));
	}

	/**
	 * Writes a tracks table with two rows, kept and last, into a fresh diary.db and stamps it with
	 * the version given, before any Database opens the file.
	 */
	private static void oldFile(int version) {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Util.getFile("diary.db"), null);
		old.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TINYTEXT NULL,"
				+ " trip INTEGER NOT NULL, date TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP, lat DOUBLE NULL,"
				+ " lon DOUBLE NULL, lat2 DOUBLE NULL, lon2 DOUBLE NULL, photo TINYTEXT NULL,"
				+ " thumbnail INTEGER NULL, pendata TINYTEXT NULL, note MEDIUMTEXT NULL)");
		old.execSQL("INSERT INTO tracks (name, trip, date) VALUES ('kept', 0, '2025-05-05')");
		old.execSQL("INSERT INTO tracks (name, trip, date) VALUES ('last', 0, '2025-05-06')");
		old.setVersion(version);
		old.close();
	}

	@Test
	public void aVersionSixFileKeepsItsDataAndOthersAreRebuilt() {
		oldFile(6);
		Database d = new Database();
		assertTrue(d.open());
		// The two old rows survive the upgrade from 6, so the last track id is 2.
		assertEquals(2, d.lastTrack());
		assertEquals("last", d.getTrackAndClose(d.getTrack()).name);
		assertEquals(0, d.getTrips().getCount());
		d.close();
		// Opening stamps the file with version 7.
		assertEquals("7", cell("PRAGMA user_version"));

		for (int version : new int[] { 3, 9 }) {
			// The file from the last open already has a tracks table, so it is deleted first to
			// let oldFile create that table again.
			Util.getFile("diary.db").delete();
			oldFile(version);
			d = new Database();
			d.open();
			// Versions 3 and 9 lose their tracks: none are listed and the last id is 0.
			assertEquals(0, d.getAllTracks().getCount());
			assertEquals(0, d.lastTrack());
			d.close();
		}
	}

	@Test
	public void theCopyOnTheCardHoldsTheDatabaseBytes() throws Exception {
		// The track gives the file a row, so the copy is more than an empty schema.
		db().addTrack("Walk", 0L, null, null, null, null);
		// copyDBFile is expected to write diaryDBcopy.db to the root of external storage.
		Database.copyDBFile(app);
		byte[] copy = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "diaryDBcopy.db").toPath());
		assertArrayEquals(Files.readAllBytes(Util.getFile("diary.db").toPath()), copy);
		assertTrue(copy.length > 0);
	}

	@Test
	public void datesAreKeptAsTheDay() {
		Database d = db();
		// WEDNESDAY is 2026-08-05 at noon UTC; only its day is expected to be stored.
		long t = d.addTrack("Night", 0L, new Date(WEDNESDAY), null, null, null);
		assertEquals("2026-08-05", cell("SELECT date FROM tracks WHERE _id = " + t));
		// No stored date may carry a time, which would contain a colon.
		assertFalse(cell("SELECT date FROM tracks").contains(":"));
	}
}
