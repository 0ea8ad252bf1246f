/*
 * Stores a diary of trips, tracks within trips and entries within tracks in one SQLite file, with
 * thumbnails kept in their own table and referenced by id. open() must run first; while the handle
 * is null most methods return -1 or null or do nothing. Each trip, track or entry insert also
 * records the new id in a lastEntry table, which the no-argument getters read back to fetch the
 * newest item of that kind. The search methods return cursors already moved to their first row,
 * and the getX(Cursor) readers turn the current row into a Trip, Track or Entry whose thumbnail
 * loads lazily through this Database. Giving a photo path also builds a thumbnail, stores it and
 * saves its id on the row.
 */
package com.quavator.digitaldiary;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Holds one open handle at a time in db; close() drops it and open() can be called again to reopen
 * the same file.
 */
public class Database {
	/** Tag for logging */
	private static final String TAG = "Database";

    /**
     * LAST_TRIP, LAST_TRACK and LAST_ENTRY are also the _id keys of the lastEntry rows that
     * remember the newest id of each kind.
     */
    public static final int NONE = 0, LAST_TRIP = 1, LAST_TRACK = 2,
					LAST_ENTRY = 3, PHOTO = 5, VIDEO = 7, AUDIO = 8, PEN = 9, NOTE = 10;

	private SQLiteDatabase db = null;
	private File dbfile;
	private static final String DBNAME = "diary.db";
	/**
	 * Stamped on new files and compared in open(); any other stored version goes through
	 * updateDbVersion.
	 */
	private static final int VERSION = 7;
	/**
	 * Selects every column, so cursors from these queries carry the full layout the getX(Cursor)
	 * readers expect.
	 */
	private static final String[] star = { "*" };

	/**
	 * Creates the file with the full schema if it is missing, then opens it read-write. When the
	 * stored version differs, updateDbVersion may delete the file and call open() again, so db
	 * refers to the newest handle by the time this returns. Returns false only when createDb
	 * reports failure.
	 */
	public boolean open() {
		dbfile = Util.getFile(DBNAME);
		if (!dbfile.exists()) {
			if (!createDb(dbfile)) {
				Log.w(TAG, "Unable to create database " + dbfile);
				return false;
			}
		}
		db = SQLiteDatabase.openDatabase(dbfile.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		if (db.getVersion() != VERSION) {
			updateDbVersion();
		}

		return true;
	}

	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public long addTrip(String name, Date date, double lat, double lon,
			double lat2, double lon2, String photo, String pendata, String note) {
		// Returns -1 without writing while the database is closed; otherwise the new row id, or -1
		// from insert on failure.
		if (db == null)
			return -1;

		ContentValues val = new ContentValues(10);
		val.put("name", name);
		val.put("date", sqlDate(date));

		// A position of exactly (0, 0) counts as unset and leaves both columns NULL; (0, 5.2) is
		// stored because one value is non-zero.
		if (lat != 0 || lon != 0) {
			val.put("lat", lat);
			val.put("lon", lon);
		}

		if (lat2 != 0 || lon2 != 0) {
			val.put("lat2", lat2);
			val.put("lon2", lon2);
		}

		// The path is stored as given, and putThumb stores the thumbnail in its own table; the row
		// keeps only that table's id.
		if (photo != null) {
			val.put("photo", photo);
			val.put("thumbnail", putThumb(photo));
		}

		if (pendata != null)
			val.put("pendata", pendata);
		if (note != null)
			val.put("note", note);

		long rval = db.insert("trips", null, val);
		// Records the new id, even a -1 from a failed insert, as the last trip, so getTrip() with
		// no arguments returns this row.
		setLastId(LAST_TRIP, rval);
		return rval;
	}

	/**
	 * Same as the overload above but with no positions, so all four position columns stay NULL.
	 */
	public long addTrip(String name, Date date, String photo, String pendata,
			String note) {
		if (db == null)
			return -1;

		ContentValues val = new ContentValues(6);
		val.put("name", name);
		val.put("date", sqlDate(date));

		if (photo != null) {
			val.put("photo", photo);
			val.put("thumbnail", putThumb(photo));
		}

		if (pendata != null)
			val.put("pendata", pendata);
		if (note != null)
			val.put("note", note);

		long rval = db.insert("trips", null, val);
		setLastId(LAST_TRIP, rval);
		return rval;
	}

	/**
	 * Sets only the non-null paths; when both are null no update runs. An unknown tripno changes
	 * no rows.
	 */
	public void addTripNote(long tripno, String penfile, String notefile) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(2);
		String[] vals = { Long.toString(tripno) };

		if (penfile != null)
			val.put("pendata", penfile);
		if (notefile != null)
			val.put("note", notefile);

		if (val.size() != 0)
			db.update("trips", val, "_id = ?", vals);

		return;
	}

	/**
	 * Replaces the photo path and points the row at a thumbnail built from it; putThumb reuses any
	 * thumbnail row already keyed by the same path.
	 */
	public void addTripPhoto(long tripno, String photo) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(2);
		String[] vals = { Long.toString(tripno) };

		val.put("photo", photo);
		val.put("thumbnail", putThumb(photo));

		db.update("trips", val, "_id = ?", vals);
		return;
	}

	/**
	 * The file path goes to putThumb as if it were a photo, so a thumbnail is built from that file
	 * and its id stored.
	 */
	public void addTripThumb(long tripno, String thumbfile) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(1);
		String[] vals = { Long.toString(tripno) };

		val.put("thumbnail", putThumb(thumbfile));

		db.update("trips", val, "_id = ?", vals);
		return;
	}

	/**
	 * Stores the ready bitmap as a new thumbnail row; with a null bitmap putThumb gives -1, and
	 * that value is written as the id.
	 */
	public void addTripThumb(long tripno, Bitmap thumb) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(2);
		String[] vals = { Long.toString(tripno) };

		val.put("thumbnail", putThumb(thumb));

		db.update("trips", val, "_id = ?", vals);
		return;
	}

	public Cursor getTrip(long id) {
		String[] args = { Long.toString(id) };
		return searchTrips("_id = ?", args);
	}

	/**
	 * Reads the id saved by setLastId; with none saved lastId gives 0, which matches no row
	 * because AUTOINCREMENT ids start at 1.
	 */
	public Cursor getTrip() {
		return getTrip(lastId(LAST_TRIP));
	}

	public Cursor getTrips() {
		return searchTrips(null, null);
	}

	/**
	 * query is a where clause with ? placeholders filled from values; null for both returns every
	 * trip.
	 */
	public Cursor searchTrips(String query, String[] values) {
		if (db == null)
			return null;
		Cursor cur = db.query("trips", star, query, values, null, null, null);
		return checkCursor(cur);
	}

	/**
	 * Moves a non-empty cursor to its first row so the readers can use it at once; an empty cursor
	 * comes back as is, before its first row.
	 */
	private static Cursor checkCursor(Cursor cur) {
		if (cur != null) {
			if(cur.getCount() > 0)
				cur.moveToFirst();
			}
		return cur;
	}

	/**
	 * Column indices cached from the first cursor getTrip(Cursor) sees; tripId of -1 means not yet
	 * read. Later cursors are read with the same indices, so they must share that column order.
	 */
	private int tripId = -1, tripName, tripDate, tripLat, tripLon, tripLat2,
			tripLon2, tripPhoto, tripThumb, tripPen, tripNote;

	/**
	 * Reads the cursor's current row without moving or closing the cursor. Returns null for an
	 * empty cursor or when any read throws, such as for a NULL or malformed date.
	 */
	public Trip getTrip(Cursor cur) {
		if (tripId < 0)
			getTripIndices(cur);
		if(cur.getCount() <= 0)
			return null;
		Trip trip = new Trip();
		try {
			trip.id = cur.getInt(tripId);
			trip.name = cur.getString(tripName);
			// date holds the yyyy-mm-dd text written by sqlDate; valueOf parses it back as
			// midnight local time.
			trip.date = java.sql.Date.valueOf(cur.getString(tripDate));
			trip.lat = cur.getDouble(tripLat);
			trip.lon = cur.getDouble(tripLon);
			trip.lat2 = cur.getDouble(tripLat2);
			trip.lon2 = cur.getDouble(tripLon2);
			trip.photo = cur.getString(tripPhoto);
			// thumbIdx is a thumbnails row id; DbItem.getThumb loads it only when it is positive.
			trip.thumbIdx = cur.getInt(tripThumb);
			trip.pendata = cur.getString(tripPen);
			trip.note = cur.getString(tripNote);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
		return trip;
	}

	/**
	 * Closes the cursor after reading, so the caller must not use it again.
	 */
	public Trip getTripAndClose(Cursor cur) {
		Trip trip = getTrip(cur);
		cur.close();
		return trip;
	}

	private void getTripIndices(Cursor cur) {
		tripId = cur.getColumnIndex("_id");
		tripName = cur.getColumnIndex("name");
		tripDate = cur.getColumnIndex("date");
		tripLat = cur.getColumnIndex("lat");
		tripLon = cur.getColumnIndex("lon");
		tripLat2 = cur.getColumnIndex("lat2");
		tripLon2 = cur.getColumnIndex("lon2");
		tripPhoto = cur.getColumnIndex("photo");
		tripThumb = cur.getColumnIndex("thumbnail");
		tripPen = cur.getColumnIndex("pendata");
		tripNote = cur.getColumnIndex("note");
	}

	/**
	 * Creates a trip and its first track in one step with the same date, positions and photo; the
	 * pen and note files go to the track only. Returns the trip id, and LAST_TRIP and LAST_TRACK
	 * then point at the new rows. The second putThumb finds the first one's row by path, so both
	 * rows share one thumbnails id.
	 */
	public long firstTrack(String tripName, String trkName, Date date,
			double lat, double lon, double lat2, double lon2, String photo,
			String pen, String note) {
		long id = addTrip(tripName, date, lat, lon, lat2, lon2, photo, null,
				null);
		addTrack(trkName, id, date, lat, lon, lat2, lon2, photo, pen, note);
		return id;
	}

	public long firstTrack(String tripName, String trkName, Date date,
			String photo, String pen, String note) {
		long id = addTrip(tripName, date, photo, null, null);
		addTrack(trkName, id, date, photo, pen, note);
		return id;
	}

	/**
	 * trip is the parent trip id; getTracks(trip) finds the track through this value.
	 */
	public long addTrack(String name, long trip, Date date, double lat,
			double lon, double lat2, double lon2, String photo, String pendata,
			String note) {
		if (db == null)
			return -1;

		ContentValues val = new ContentValues(11);
		val.put("name", name);
		val.put("trip", trip);
		val.put("date", sqlDate(date));

		if (lat != 0 || lon != 0) {
			val.put("lat", lat);
			val.put("lon", lon);
		}

		if (lat2 != 0 || lon2 != 0) {
			val.put("lat2", lat2);
			val.put("lon2", lon2);
		}

		if (photo != null) {
			val.put("photo", photo);
			val.put("thumbnail", putThumb(photo));
		}

		if (pendata != null)
			val.put("pendata", pendata);
		if (note != null)
			val.put("note", note);

		// The new id becomes LAST_TRACK, read by lastTrack() and getTrack().
		long rval = db.insert("tracks", null, val);
		setLastId(LAST_TRACK, rval);
		return rval;
	}

	public long addTrack(String name, long trip, Date date, String photo,
			String pendata, String note) {
		if (db == null)
			return -1;

		ContentValues val = new ContentValues(7);
		val.put("name", name);
		val.put("trip", trip);
		val.put("date", sqlDate(date));

		if (photo != null) {
			val.put("photo", photo);
			val.put("thumbnail", putThumb(photo));
		}

		if (pendata != null)
			val.put("pendata", pendata);
		if (note != null)
			val.put("note", note);

		long rval = db.insert("tracks", null, val);
		setLastId(LAST_TRACK, rval);
		return rval;
	}

	public void addTrackNote(long trackno, String penfile, String notefile) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(2);
		String[] vals = { Long.toString(trackno) };

		if (penfile != null)
			val.put("pendata", penfile);
		if (notefile != null)
			val.put("note", notefile);

		if (val.size() != 0)
			db.update("tracks", val, "_id = ?", vals);

		return;
	}

	public void addTrackPhoto(long trackno, String photo) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(2);
		String[] vals = { Long.toString(trackno) };

		val.put("photo", photo);
		val.put("thumbnail", putThumb(photo));

		db.update("tracks", val, "_id = ?", vals);
		return;
	}

	public void addTrackThumb(long trackno, String thumbfile) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(1);
		String[] vals = { Long.toString(trackno) };

		val.put("thumbnail", putThumb(thumbfile));

		db.update("tracks", val, "_id = ?", vals);
		return;
	}

	public void addTrackThumb(long trackno, Bitmap thumb) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(2);
		String[] vals = { Long.toString(trackno) };

		val.put("thumbnail", putThumb(thumb));

		db.update("tracks", val, "_id = ?", vals);
		return;
	}

	public Cursor getTrack(long id) {
		String[] args = { Long.toString(id) };
		return searchTracks("_id = ?", args);
	}

	/**
	 * Selects only _id, name and date, sorted by the yyyy-mm-dd date text, which sorts oldest day
	 * first.
	 */
	public Cursor getAllTracks() {
		if (db == null) {
			Log.e(TAG, "error getting all tracks, db = null");
			return null;
		}

		String[] cols = { "_id", "name", "date" };
		Cursor cur = db.query("tracks", cols, null, null, null, null, "date",
				null);
		return checkCursor(cur);
	}

	public long lastTrack() {
		return lastId(LAST_TRACK);
	}

	public Cursor getTrack() {
		return getTrack(lastTrack());
	}

	/**
	 * A trip of -1 returns the tracks of every trip instead of filtering.
	 */
	public Cursor getTracks(long trip) {
		if (trip == -1) {
			return searchTracks(null, null);
		}

		String[] args = { Long.toString(trip) };
		return searchTracks("trip = ?", args);
	}

	public Cursor searchTracks(String query, String[] args) {
		if (db == null)
			return null;
		Cursor cur = db.query("tracks", star, query, args, null, null, null);
		return checkCursor(cur);
	}

	/**
	 * Cached like the trip indices: trackId of -1 means unread, and every later cursor is read
	 * with the first cursor's layout.
	 */
	private int trackId = -1, trackName, trackTrip, trackDate, trackLat,
			trackLon, trackLat2, trackLon2, trackPhoto, trackThumb, trackPen,
			trackNote;

	/**
	 * Works like getTrip(Cursor) on the current row; trip receives the parent trip id.
	 */
	public Track getTrack(Cursor cur) {
		if (trackId < 0)
			getTrackIndices(cur);
		if(cur.getCount() <= 0)
			return null;
		Track track = new Track();
		try {
			track.id = cur.getInt(trackId);
			track.name = cur.getString(trackName);
			track.trip = cur.getInt(trackTrip);
			track.date = java.sql.Date.valueOf(cur.getString(trackDate));
			track.lat = cur.getDouble(trackLat);
			track.lon = cur.getDouble(trackLon);
			track.lat2 = cur.getDouble(trackLat2);
			track.lon2 = cur.getDouble(trackLon2);
			track.photo = cur.getString(trackPhoto);
			track.thumbIdx = cur.getInt(trackThumb);
			track.pendata = cur.getString(trackPen);
			track.note = cur.getString(trackNote);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
		return track;
	}

	public Track getTrackAndClose(Cursor cur) {
		Track track = getTrack(cur);
		cur.close();
		return track;
	}

	private void getTrackIndices(Cursor cur) {
		trackId = cur.getColumnIndex("_id");
		trackName = cur.getColumnIndex("name");
		trackTrip = cur.getColumnIndex("trip");
		trackDate = cur.getColumnIndex("date");
		trackLat = cur.getColumnIndex("lat");
		trackLon = cur.getColumnIndex("lon");
		trackLat2 = cur.getColumnIndex("lat2");
		trackLon2 = cur.getColumnIndex("lon2");
		trackPhoto = cur.getColumnIndex("photo");
		trackThumb = cur.getColumnIndex("thumbnail");
		trackPen = cur.getColumnIndex("pendata");
		trackNote = cur.getColumnIndex("note");
	}

	/**
	 * Unlike trips and tracks, lat and lon are stored even when both are 0. Video and audio paths
	 * are stored as given, with no thumbnail.
	 */
	public long addEntry(long track, Date date, double lat, double lon,
			String photo, String video, String audio, String pen, String note) {
		if (db == null)
			return -1;

		ContentValues val = new ContentValues(8);
		val.put("track", track);
		val.put("date", sqlDate(date));
		val.put("lat", lat);
		val.put("lon", lon);

		if (photo != null) {
			val.put("photo", photo);
			val.put("thumbnail", putThumb(photo));
		}

		if (video != null) {
			val.put("video", video);
		}

		if (audio != null) {
			val.put("audio", audio);
		}

		if (pen != null)
			val.put("pendata", pen);
		if (note != null)
			val.put("note", note);

		long rval = db.insert("entries", null, val);
		setLastId(LAST_ENTRY, rval);
		return rval;
	}

	/**
	 * Leaves lat and lon NULL.
	 */
	public long addEntry(long track, Date date, String photo, String video,
			String audio, String pen, String note) {
		if (db == null)
			return -1;

		ContentValues val = new ContentValues(6);
		val.put("track", track);
		val.put("date", sqlDate(date));

		if (photo != null) {
			val.put("photo", photo);
			val.put("thumbnail", putThumb(photo));
		}

		if (video != null) {
			val.put("video", video);
		}

		if (audio != null) {
			val.put("audio", audio);
		}

		if (pen != null)
			val.put("pendata", pen);
		if (note != null)
			val.put("note", note);

		if (val.size() == 0)
			return -1;

		long rval = db.insert("entries", null, val);
		setLastId(LAST_ENTRY, rval);
		return rval;
	}

	/**
	 * Skips the update when both paths are null.
	 */
	public void addEntryNote(long entryno, String penfile, String notefile) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(2);
		String[] vals = { Long.toString(entryno) };

		if (penfile != null)
			val.put("pendata", penfile);
		if (notefile != null)
			val.put("note", notefile);

		if (val.size() == 0)
			return;
		db.update("entries", val, "_id = ?", vals);
		return;
	}

	public void addEntryPhoto(long entryno, String photo) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(2);
		String[] vals = { Long.toString(entryno) };

		val.put("photo", photo);
		val.put("thumbnail", putThumb(photo));

		db.update("entries", val, "_id = ?", vals);
		return;
	}

	public void addEntryThumb(long entryno, String thumbfile) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(1);
		String[] vals = { Long.toString(entryno) };

		val.put("thumbnail", putThumb(thumbfile));

		db.update("entries", val, "_id = ?", vals);
		return;
	}

	public void addEntryThumb(long entryno, Bitmap thumb) {
		if (db == null)
			return;

		ContentValues val = new ContentValues(2);
		String[] vals = { Long.toString(entryno) };

		val.put("thumbnail", putThumb(thumb));

		db.update("entries", val, "_id = ?", vals);
		return;
	}

	/**
	 * Returns -1 while the database is closed, else the number of rows SQLite reports deleted.
	 */
	public int deleteEntry(String photo, String video, String audio,
			String pen, String note) {
		if (db == null)
			return -1;
		String sql = null, arg[] = null;
		if (photo != null) {
			arg = new String[] { photo };
			sql = "photo = ?";
		}
		if (video != null) {
			sql = "video = ?";
			arg = new String[] { video };
		}
		if (audio != null) {
			arg = new String[] { audio };
			sql = "audio = ?";
		}
		if (pen != null) {
			arg = new String[] { pen };
			sql = "pendata = ?";
		}
		if (note != null) {
			arg = new String[] { note };
			sql = "note = ?";
		}

		return db.delete("entries", sql, arg);
	}

	public Cursor getEntry(long id) {
		String[] args = { Long.toString(id) };
		return searchEntries("_id = ?", args);
	}

	/**
	 * Fetches the entry whose id addEntry recorded last.
	 */
	public Cursor getEntry() {
		return getEntry(lastId(LAST_ENTRY));
	}

	public Cursor getEntries(long track) {
		String[] args = { Long.toString(track) };
		// Entries of a track come oldest day first.
		return searchEntries("track = ?", args, "date ASC");
	}

	public Cursor searchEntries(String query, String[] args) {
		return searchEntries(query, args, null);
	}

	/**
	 * orderBy is an ORDER BY clause without the keywords, or null for no ordering.
	 */
	public Cursor searchEntries(String query, String[] args, String orderBy) {
		if (db == null)
			return null;
		Cursor cur = db.query("entries", star, query, args, null, null, orderBy);
		return checkCursor(cur);
	}

	/**
	 * Cached on first use like the trip and track indices.
	 */
	private int entryId = -1, entryTrack, entryDate, entryLat, entryLon,
			entryPhoto, entryThumb, entryVideo, entryAudio, entryPen, entryNote;

	public Entry getEntry(Cursor cur) {
		if (entryId < 0)
			getEntryIndices(cur);
		if(cur.getCount() <= 0)
			return null;
		Entry entry = new Entry();
		try {
			entry.id = cur.getInt(entryId);
			entry.track = cur.getInt(entryTrack);
			entry.date = java.sql.Date.valueOf(cur.getString(entryDate));
			entry.lat = cur.getDouble(entryLat);
			entry.lon = cur.getDouble(entryLon);
			entry.photo = cur.getString(entryPhoto);
			entry.thumbIdx = cur.getInt(entryThumb);
			entry.video = cur.getString(entryVideo);
			entry.audio = cur.getString(entryAudio);
			entry.pendata = cur.getString(entryPen);
			entry.note = cur.getString(entryNote);
		} catch (Exception e) {
			Log.e("BaseClass", e.toString());
			return null;
		}
		return entry;
	}

	public Entry getEntryAndClose(Cursor cur) {
		Entry entry = getEntry(cur);
		cur.close();
		return entry;
	}

	private void getEntryIndices(Cursor cur) {
		entryId = cur.getColumnIndex("_id");
		entryTrack = cur.getColumnIndex("track");
		entryDate = cur.getColumnIndex("date");
		entryLat = cur.getColumnIndex("lat");
		entryLon = cur.getColumnIndex("lon");
		entryPhoto = cur.getColumnIndex("photo");
		entryThumb = cur.getColumnIndex("thumbnail");
		entryVideo = cur.getColumnIndex("video");
		entryAudio = cur.getColumnIndex("audio");
		entryPen = cur.getColumnIndex("pendata");
		entryNote = cur.getColumnIndex("note");
	}

	/**
	 * Looks a thumbnail up by row id and decodes its stored bytes; a NULL blob gives null.
	 */
	public Bitmap getThumb(long id) {
		if (db == null)
			return null;

		Bitmap bt = null;
		String[] args = { Long.toString(id) };
		Cursor cur = db.query("thumbnails", star, "_id = ?", args, null, null,
				null);
		if (cur != null) {
			int thumbNo = cur.getColumnIndex("thumb");
			cur.moveToFirst();
			bt = readThumb(cur.getBlob(thumbNo));
			cur.close();
		}
		return bt;
	}

	/**
	 * Built by getThumb(String) on first need and reused afterwards.
	 */
	private Matrix rotation;

	/**
	 * Looks the thumbnail up by photo path and returns it turned 90 degrees. The result is null
	 * when the database is closed, no row matches or the row holds no thumbnail. The rotation
	 * matrix is built once and reused on later calls.
	 */
	public Bitmap getThumb(String photo) {
		if (db == null)
			return null;

		Bitmap bt = null;
		String[] args = { photo };
		Cursor cur = db.query("thumbnails", new String[] { "thumb" },
				"photo = ?", args, null, null, null);
		if (cur != null && cur.getCount() != 0) {
			cur.moveToFirst();
			Bitmap tmp = readThumb(cur.getBlob(0));
			if (rotation == null) {
				rotation = new Matrix();
				rotation.setRotate(90);
			}
			if (tmp != null)
				bt = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(),
						rotation, false);
		}
		if (cur != null)
			cur.close();
		return bt;
	}

	/**
	 * Builds a thumbnail from the photo file and stores it keyed by that path. When a row for the
	 * path exists, its bytes are rebuilt and its id returned, so repeated calls for one photo keep
	 * one row; otherwise, or when that update changes nothing, a new row is inserted and its id,
	 * or -1 on failure, returned.
	 */
	public long putThumb(String photo) {
		if (db == null)
			return -1;
		long rval;
		String[] args = { photo };
		Cursor c = db.query("thumbnails", star, "photo = ?", args, null, null,
				null);
		if (c != null) {
			if (c.getCount() > 0) {
				int j = c.getColumnIndex("_id");
				c.moveToFirst();
				rval = c.getInt(j);
				c.close();
				ContentValues v = new ContentValues(2);
				v.put("photo", photo);
				// getThumbData gives null when no thumbnail can be made, which stores a NULL blob.
				v.put("thumb", getThumbData(photo));
				// existing row updated, reuse its id
				if (db.update("thumbnails", v, ("_id =" + rval), null) > 0) {
					return rval;
				}
			}
			c.close();
		}
		ContentValues val = new ContentValues(2);
		val.put("photo", photo);
		val.put("thumb", getThumbData(photo));
		rval = db.insert("thumbnails", null, val);
		return rval;
	}

	/**
	 * Rows from this overload carry no photo path, so the path lookups never find them; they are
	 * reachable only through the returned id. A null bitmap, when no thumbnail could be made,
	 * stores nothing and gives -1.
	 */
	public long putThumb(Bitmap bitmap) {
		if (db == null || bitmap == null)
			return -1;
		ContentValues val = new ContentValues(1);
		val.put("thumb", Util.bitmapDataPng(bitmap));
		return db.insert("thumbnails", null, val);
	}

	/**
	 * Creates the schema on a new file, stamps VERSION and closes it; open() reopens the file
	 * afterwards.
	 */
	private boolean createDb(File dbfile) {
		db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		createTables();
		db.setVersion(VERSION);
		db.close();
		return true;
	}

	/**
	 * Every statement uses IF NOT EXISTS, so running this on a file that already has some tables
	 * only adds the missing ones. thumbnail columns hold thumbnails ids; trip and track columns
	 * hold parent ids.
	 */
	private void createTables() {
		db.execSQL("CREATE TABLE IF NOT EXISTS trips "
				+ "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name TINYTEXT NULL,"
				+ "date TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,"
				+ "lat DOUBLE NULL,"
				+ "lon DOUBLE NULL,"
				+ "lat2 DOUBLE NULL,"
				+ "lon2 DOUBLE NULL,"
				+ "photo TINYTEXT NULL," + "thumbnail INTEGER NULL,"
				+ "pendata TINYTEXT NULL,"
				+ "note MEDIUMTEXT NULL" + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS tracks "
				+ "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name TINYTEXT NULL,"
				+ "trip INTEGER NOT NULL,"
				+ "date TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,"
				+ "lat DOUBLE NULL,"
				+ "lon DOUBLE NULL,"
				+ "lat2 DOUBLE NULL,"
				+ "lon2 DOUBLE NULL,"
				+ "photo TINYTEXT NULL,"
				+ "thumbnail INTEGER NULL,"
				+ "pendata TINYTEXT NULL,"
				+ "note MEDIUMTEXT NULL"
				+ ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS entries "
				+ "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "track INTEGER NOT NULL,"
				+ "date TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,"
				+ "lat DOUBLE NULL,"
				+ "lon DOUBLE NULL,"
				+ "photo TINYTEXT NULL,"
				+ "thumbnail INTEGER NULL,"
				+ "video TINYTEXT NULL,"
				+ "audio TINYTEXT NULL,"
				+ "pendata TINYTEXT NULL,"
				+ "note MEDIUMTEXT NULL"
				+ ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS thumbnails "
				+ "("
				+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "photo TINYTEXT NULL,"
				+ "thumb BLOB NULL"
				+ ")");
		// One row per kind, keyed by LAST_TRIP, LAST_TRACK or LAST_ENTRY, holding that kind's
		// newest id.
		db.execSQL("CREATE TABLE IF NOT EXISTS lastEntry "
				+ "(_id INTEGER NOT NULL PRIMARY KEY,"
				+ "last BIGINT NOT NULL)");
		// Seeds each kind with its table's highest id, or 0 for an empty table, so the last-item
		// getters work on files built or upgraded here.
		setLastId(LAST_TRIP, lastId("trips"));
		setLastId(LAST_TRACK, lastId("tracks"));
		setLastId(LAST_ENTRY, lastId("entries"));
	}

	/**
	 * Returns the largest _id in the table by sorting descending with a limit of one row; gives 0
	 * for an empty table.
	 */
	private long lastId(String tab) {
		Cursor c = db.query(tab, new String[] { "_id" }, null,
				null, null, null, "_id DESC", "1");
			long rval = 0;
			if (c.getCount() > 0) {
				c.moveToFirst();
				rval = c.getLong(0);
			}
			c.close();
			return rval;
		
	}

	/**
	 * Returns the id saved for this kind, or 0 when none has been saved.
	 */
	private long lastId(int type) {
		Cursor c = db.query("lastEntry", new String[] { "last" }, "_id = ?",
				new String[] { Integer.toString(type) }, null, null, null);

			long rval = 0;
			if (c.getCount() > 0) {
				c.moveToFirst();
				rval = c.getLong(0);
			}
			c.close();
			return rval;
		
	}

	/**
	 * CONFLICT_REPLACE turns the insert into an upsert on _id, so each kind keeps exactly one row.
	 * Does nothing while the database is closed.
	 */
	private void setLastId(int type, long val) {
		if (db == null)
			return;
		ContentValues v = new ContentValues(2);
		v.put("_id", type);
		v.put("last", val);
		db.insertWithOnConflict("lastEntry", null, v,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Versions 1 to 5 and unknown versions discard the file and rebuild it through open(),
	 * dropping all stored rows; version 6 keeps its rows and only gains the missing tables and the
	 * last-id rows before being stamped VERSION.
	 */
	@SuppressWarnings("fallthrough")
	private void updateDbVersion() {
		switch (db.getVersion()) {
			// Falls through after logging, so an unknown version is handled like versions 1 to 5.
			default:
				Log.w("BaseClass", "Database unrecognized version: " + db.getVersion());
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			{ // recreate everything
				db.close();
				dbfile.delete();
				// With the file gone, open() creates a fresh one at VERSION and assigns db, so the
				// caller's open() carries on with the new handle.
				open();
			}
				break;
			case 6:
			{
				createTables();
				db.setVersion(VERSION);
			}
				break;
		}
	}

	/**
	 * Turns a date into yyyy-mm-dd text in the default time zone, the form the readers parse back.
	 * The time of day is dropped, so two entries on one day sort as equal, and null means now.
	 */
	private static String sqlDate(Date date) {
		if (date == null)
			date = new Date();
		java.sql.Date sqlDate;
		if (date instanceof java.sql.Date) {
			sqlDate = (java.sql.Date) date;
		} else {
			sqlDate = new java.sql.Date(date.getTime());
		}
		return sqlDate.toString();
	}

	/**
	 * Returns null when no thumbnail bitmap can be made from the photo path.
	 */
	private static byte[] getThumbData(String photo) {
		Bitmap bt = Util.imageThumb(photo);
		if (bt == null)
			return null;
		return Util.bitmapData(bt, photo);
	}

	/**
	 * decodeByteArray gives null for bytes it cannot decode.
	 */
	private static Bitmap readThumb(byte[] dat) {
		if (dat == null)
			return null;
		return BitmapFactory.decodeByteArray(dat, 0, dat.length);
	}

	/**
	 * Copies the database file to diaryDBcopy.db at the external storage root when that is
	 * mounted, or to that name relative to the working directory otherwise. Shows a toast on
	 * failure or on completion, so it must run on a thread that can show toasts, such as the UI
	 * thread.
	 */
	public static void copyDBFile(Context ctx){
		Log.e(TAG, "copy the database file?");
		

		File copyFile = null;

		FileInputStream inStream = null;
		FileOutputStream outStream = null;

		try{
			 // the database lives where open() keeps it, in the app's folder
			 inStream = new FileInputStream(Util.getFile(DBNAME));

			 if(android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			     copyFile = new File(android.os.Environment.getExternalStorageDirectory(), "diaryDBcopy.db");
			    } else {
			     copyFile = new File("diaryDBcopy.db");
			    }

			 outStream = new FileOutputStream(copyFile);

			 // Copies one byte per read and write until read returns -1 at end of file.
			 int tmp = inStream.read();
			 while(tmp != -1){
				 outStream.write(tmp);
				 tmp = inStream.read();
			 }
			 outStream.close();

		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "error writing DB file to sd card");
			Toast.makeText(ctx, "error writing DB file to sd card", Toast.LENGTH_SHORT).show();
			return;
		}finally{
			try{
				if(inStream != null) inStream.close();
				if(outStream != null) outStream.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}


	Toast.makeText(ctx, "database copy to sdcard complete", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Inner class, so each item belongs to a Database instance and loads its stored thumbnail
	 * through it. id is the row id and thumbIdx the id read from the thumbnail column.
	 */
	public class DbItem {
		public long id;
		long thumbIdx; /* thumbnail ID in DB */
		public Date date;
		public double lat, lon;
        public String photo, pendata, note;
		/**
		 * Filled by getThumb after the first successful load and returned on later calls.
		 */
		private Bitmap thumb;

		public boolean hasMedia() {
			return photo != null || pendata != null || note != null;
		}

		@SuppressWarnings("deprecation")
		public Drawable getPhotoDrawable(Resources res) {
			// Decodes the image at the photo path on each call, with no caching.
			return new BitmapDrawable(res, photo);
		}
		
		public Bitmap getPhotoBitmap(){
			return BitmapFactory.decodeFile(photo);
		}

		/**
		 * Tries the cached bitmap, then the stored thumbnail when thumbIdx is positive, then one
		 * built from the photo file; the first non-null result is cached. A bitmap built from the
		 * file is not written to the database. Returns null when all three fail.
		 */
		public Bitmap getThumb() {
			if (thumb != null)
				return thumb;
			if (thumbIdx > 0) {
				thumb = Database.this.getThumb(thumbIdx);
			}
			if (thumb != null)
				return thumb;
			if (photo != null)
				thumb = Util.imageThumb(photo);
			return thumb;
		}

		@SuppressWarnings("deprecation")
		public Drawable getThumbDrawable(Resources res) {
			Bitmap th = getThumb();
			if (th == null)
				return null;
			// This second getThumb call returns the bitmap cached by the first.
			return new BitmapDrawable(res, getThumb());
		}
	}

	public class Trip extends DbItem {
		public String name;
		/**
		 * Second position, stored only when it is not (0, 0).
		 */
		public double lat2, lon2;

		@Override
		public String toString() {
			return "trip " + id + " " + name;
		}
	}

	public class Track extends DbItem {
		public String name;
		/**
		 * Id of the trip this track belongs to.
		 */
		public long trip;
		public double lat2, lon2;

		@Override
		public String toString() {
			return "track " + id + " " + name;
		}
	}

	public class Entry extends DbItem {
		public long track;
        /**
         * Paths to the entry's media files, null when absent.
         */
        public String video, audio;

		@Override
		public String toString() {
			return "entry " + id + ", track " + track;
		}

		@Override
		public boolean hasMedia() {
			return super.hasMedia() || audio != null || video != null;
		}

		
	}

	public static class DatabaseException extends Exception {
		private static final long serialVersionUID = 1L;

		public DatabaseException() {
		}

		public DatabaseException(String message) {
			super(message);
		}
	}
}
