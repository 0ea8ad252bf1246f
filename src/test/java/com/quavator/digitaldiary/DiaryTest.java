package com.quavator.digitaldiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** What the tests share: a phone with its card mounted, a fresh app, and the host's parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class DiaryTest {
	protected DigiBlog app;

	@Before
	public void startDiary() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the track state is static and outlives an app
		DigiBlog.mTrackID = -1;
		DigiBlog.mTrackName = null;
		DigiBlog.mTrackInProgress = false;
		app = (DigiBlog) RuntimeEnvironment.getApplication();
		// the host's clock starts in 1970: set it to a Wednesday noon
		SystemClock.setCurrentTimeMillis(WEDNESDAY);
	}

	/** 2026-08-05 12:00 UTC */
	protected static final long WEDNESDAY = 1785931200000L;

	protected Database db() {
		return app.getDB();
	}

	/**
	 * Plays Android's part for the bound service: hands LocationService's binder to the binding
	 * that DigiBlog's LocationHelper makes, as Android would.
	 */
	protected LocationService bindLocationService() {
		LocationService svc = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				LocationService.LocationBinder.SERVICE_INTENT,
				new ComponentName(app, LocationService.class),
				svc.onBind(LocationService.LocationBinder.SERVICE_INTENT));
		return svc;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays Android's part: runs InsertSvc on each intent that the app started it with. */
	protected void runInsertSvc() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(InsertSvc.class.getName()))
				Robolectric.buildIntentService(InsertSvc.class, i).create().handleIntent();
	}

	/** The entries of a track, one row each: the path or text, and the location. */
	protected String[] entries(long track) {
		Cursor c = db().getEntries(track);
		String[] rows = new String[c.getCount()];
		for (int i = 0; c.moveToPosition(i); i++) {
			StringBuilder row = new StringBuilder();
			for (String col : new String[] { "photo", "video", "audio", "pendata", "note", "lat", "lon" })
				if (!c.isNull(c.getColumnIndex(col)))
					row.append(row.length() > 0 ? " " : "").append(col).append('=')
							.append(c.getString(c.getColumnIndex(col)));
			rows[i] = row.toString();
		}
		c.close();
		return rows;
	}

	/** Writes a picture of one colour to the app's folder. */
	protected static File picture(String name, int w, int h, int color) throws IOException {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = Util.getFile(name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(Util.bitmapData(b, name));
		}
		return f;
	}

	protected static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}
}
