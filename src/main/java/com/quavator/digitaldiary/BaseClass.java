/*
 * Base activity for the app's screens: it supplies the options menu, the dialog that starts a
 * recorded track, stopping a track, and helpers that send diary entries to InsertSvc. The current
 * track's ID, name and in-progress flag are static fields of DigiBlog, so every screen sees the
 * same values; they are saved to and restored from the instance-state bundle. Starting a track
 * proposes a name from a counter in the default SharedPreferences plus the weekday, adds a track
 * row to the database, can start location logging, and opens RecordingActivity. The database is
 * fetched on demand through checkForNullDB, and locations fall back to the last usable fix.
 */
package com.quavator.digitaldiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public abstract class BaseClass extends Activity {

  static final String TAG = "BaseClass";
  public static final String TRACKNAME = "Trackname";

  /**
   * Static, and replaced each time startRecording inflates a new dialog; the click listener, the
   * Go button and the GPS alert all read whichever box was inflated last.
   */
  public static CheckBox gpscheckBox = null;
  protected DigiBlog digiBlog = null;
  protected Database myTrackDB = null;
  protected LocationHelper mLocHelper = null;
  // the location we last got data at
  protected Location mLocation = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The cast needs the manifest's application class to be DigiBlog. The first getLocationHelper
    // call on that object creates the helper and starts it.
    digiBlog = (DigiBlog) getApplication();
    mLocHelper = digiBlog.getLocationHelper();
  }

  // save important things so we can restore the state
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The track fields are static, so they are written here to survive the process being
    // recreated. The three location keys are written only together, with the provider present
    // exactly when a fix existed.
    outState.putLong("trackID", DigiBlog.mTrackID);
    outState.putString("trackName", DigiBlog.mTrackName);
    outState.putBoolean("trackInProgress", DigiBlog.mTrackInProgress);
    if (mLocation != null) {
      outState.putString("locProvider", mLocation.getProvider());
      outState.putDouble("lastLat", mLocation.getLatitude());
      outState.putDouble("lastLon", mLocation.getLongitude());
    }
  }

  // restore the app to the state it was in
  protected void restoreState(Bundle stateBundle) {
    // A Bundle without these keys gives a track ID of 0, a null name and a false in-progress flag.
    DigiBlog.mTrackID = stateBundle.getLong("trackID");
    DigiBlog.mTrackName = stateBundle.getString("trackName");
    DigiBlog.mTrackInProgress = stateBundle.getBoolean("trackInProgress");
    // The provider key stands for all three location keys, because onSaveInstanceState writes them
    // as one group.
    if (stateBundle.containsKey("locProvider")) {
      mLocation = new Location(stateBundle.getString("locProvider"));
      mLocation.setLatitude(stateBundle.getDouble("lastLat"));
      mLocation.setLongitude(stateBundle.getDouble("lastLon"));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // One Intent serves every case, but only the cases that give it a class go on to start an
    // activity.
    Intent tnt = new Intent();
    switch (item.getItemId()) {
    case R.id.options_start:
      startRecording();
      break;

    case R.id.options_end:
      stopRecording();
      break;

    case R.id.options_review:
      tnt.setClass(this, ReviewGallery.class);
      tnt.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      // Only a positive ID is passed, so both the -1 start value in DigiBlog and the 0 set by
      // stopRecording open the gallery without a track.
      if (DigiBlog.mTrackID > 0) {
        tnt.putExtra("trackid", DigiBlog.mTrackID);
      }
      startActivity(tnt);
      break;

    case R.id.options_list:
      tnt.setClass(getApplicationContext(), ListTracks.class);
      tnt.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(tnt);
      break;

    case R.id.options_show_map:
      if (BuildConfig.DEBUG)
        Log.d(TAG, "starting map screen");
      tnt.setClass(this, TrackMapActivity.class);
      tnt.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      // The map gets the result of lastTrack only when a database could be obtained; otherwise it
      // starts with no "track" extra.
      if (checkForNullDB()) {
        tnt.putExtra("track", myTrackDB.lastTrack());
      }
      startActivity(tnt);
      break;

    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Every item is first made visible so that a state left over from an earlier call is reset.
    // Then "start" is hidden while a track is in progress.
    for (int i = 0; i < menu.size(); i++) {
      menu.getItem(i).setVisible(true);
    }

    menu.findItem(R.id.options_start).setVisible(!DigiBlog.mTrackInProgress);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Only this activity's references are cleared; DigiBlog still holds the database and the
    // location helper.
    myTrackDB = null;
    mLocHelper = null;
  }

  /**
   * Returns true when a database reference is available. A reference obtained from DigiBlog is
   * cached in myTrackDB so later calls skip the lookup.
   */
  public boolean checkForNullDB() {
    if (myTrackDB == null) {
      myTrackDB = digiBlog.getDB();
      if (myTrackDB == null) {
        return false;
      }
    }
    return true;
  }

  public void openList(View v) {
    Intent tnt = new Intent(this, ListTracks.class);
    tnt.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(tnt);
  }

  void startRecording() {
    // show dialog
    LayoutInflater factory = LayoutInflater.from(this);
    final View addView = factory.inflate(R.layout.custom_dialog, null);

    // disable listTracks button if there aren't any tracks
    checkForNullDB();
    // The cursor is used only for its row count and is closed right after. With zero tracks, the
    // list button and its label are removed from the dialog's layout.
    Cursor c = myTrackDB.getAllTracks();
    if (c.getCount() == 0) {
      ImageButton listButton = ((ImageButton) addView
          .findViewById(R.id.listTracksBtn));
      listButton.setVisibility(View.GONE);
      ((TextView) addView.findViewById(R.id.tv3)).setVisibility(View.GONE);
    } else {
      ImageButton listButton = ((ImageButton) addView
          .findViewById(R.id.listTracksBtn));
      listButton.setVisibility(View.VISIBLE);
      ((TextView) addView.findViewById(R.id.tv3)).setVisibility(View.VISIBLE);
    }
    c.close();

    // Set default Track name
    final Time time = new Time();
    final StringBuilder trackBuffer = new StringBuilder("Track");
    time.setToNow();
    time.normalize(false);

    // use shared preferences to get/set track name count & gps setting
    final android.content.SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(this);
    final SharedPreferences.Editor ed = prefs.edit();
    // The counter defaults to 1 and is raised only by the Go button, so cancelling offers the same
    // name next time. For example, a count of 3 on a Tuesday gives "Track3_Tue" in an English
    // locale, because "_%a" appends the short weekday name.
    final int nameCount = prefs.getInt(TRACKNAME, 1);
    boolean gpsUserPref = prefs.getBoolean("GPS", false);

    trackBuffer.append(nameCount).append(time.format("_%a"));
    final EditText tracktxt = (EditText) addView.findViewById(R.id.editTrack);
    if (tracktxt != null) {
      tracktxt.setText(trackBuffer);
    }

    // set up the GPS checkbox
    gpscheckBox = (CheckBox) addView.findViewById(R.id.gpsCheckBox);

    // The box is pre-checked only when the stored "GPS" preference is true and either the GPS or
    // the network provider is enabled. Otherwise the box keeps its layout default or is unchecked.
    if (gpsUserPref) {
      if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE))
          .isProviderEnabled(LocationManager.GPS_PROVIDER)
          && !((LocationManager) getSystemService(Context.LOCATION_SERVICE))
              .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        gpscheckBox.setChecked(false);
      } else {
        gpscheckBox.setChecked(true);
      }
    }
    // These listeners check if the user manually clicks the GPS option
    gpscheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // If both providers are off, a click is undone and the settings alert is shown. Otherwise
        // the checked state the click produced is saved as the "GPS" preference, so the next
        // dialog starts with it.
        if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE))
            .isProviderEnabled(LocationManager.GPS_PROVIDER)
            && !((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
          gpscheckBox.setChecked(false);
          createGpsDisabledAlert();
          gpscheckBox.invalidate();
        } else {
          // so that users can choose to always use location if enabled
          final android.content.SharedPreferences prefs = PreferenceManager
              .getDefaultSharedPreferences(v.getContext()
                  .getApplicationContext());
          final SharedPreferences.Editor ed = prefs.edit();
          if (gpscheckBox.isChecked()) {
            gpscheckBox.setChecked(true);
            ed.putBoolean("GPS", true);
            ed.commit();
          } else {
            gpscheckBox.setChecked(false);
            ed.putBoolean("GPS", false);
            ed.commit();
          }
        }
      }
    });

    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog
        .setTitle(R.string.alert_title)
        .setView(addView)
        .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            if (checkForNullDB()) {
              // create track row in track database and store the track id
              DigiBlog.mTrackName = ((EditText) ((Dialog) dialog)
                  .findViewById(R.id.editTrack)).getText().toString();
              // The row ID returned becomes the current track ID, which send2DB later attaches to
              // every entry.
              DigiBlog.mTrackID = myTrackDB.addTrack(DigiBlog.mTrackName,
                  0L, null, null, null, null);
              Log.i(TAG, "Track id is set here, name is: "
                  + DigiBlog.mTrackName + " id is; " + DigiBlog.mTrackID);
            }
            // Default value of name increases for each new track
            ed.putInt(TRACKNAME, nameCount + 1);
            ed.commit();
            // Logging starts only if the box is checked at the moment Go is pressed.
            if (gpscheckBox.isChecked()) {
              mLocHelper.startLogging();
            }
            DigiBlog.mTrackInProgress = true;
            // The check uses the exact runtime class. RecordingActivity does not start itself
            // again, but any other subclass brings it to the front.
            if (BaseClass.this.getClass() != RecordingActivity.class) {
              // start recording activity
              Intent tnt = new Intent(BaseClass.this, RecordingActivity.class);
              tnt.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              BaseClass.this.startActivity(tnt);
              if (BuildConfig.DEBUG)
                Log.d(TAG, "not in recording class");
            }
            dialog.dismiss();
            setIdText();
          }
        }).setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // Cancelling adds no row and leaves the name counter unchanged.
            DigiBlog.mTrackInProgress = false;
            dialog.dismiss();
          }
        });
    alertDialog.show();
  }

  void stopRecording() {
    // Resetting the ID to 0 makes the review menu open the gallery without a track ID.
    mLocHelper.stopLogging();
    DigiBlog.mTrackInProgress = false;
    DigiBlog.mTrackID = 0;
    DigiBlog.mTrackName = "";
    setIdText();
  }

  /**
   * Static variant for callers without a BaseClass. A null loc sends no location extras, and
   * InsertSvc then falls back to its own last location. The track id is read at send time, so the
   * entry joins whichever track is current when this runs.
   */
  public static void send2DB(Context ctx, int type, String data, Location loc) {
    send2DB(ctx, type, data, loc, DigiBlog.mTrackID);
  }

  /**
   * Static variant for an entry of a given track.
   */
  public static void send2DB(Context ctx, int type, String data, Location loc, long track) {
    // Type, path and track ID are always sent. The provider, latitude and longitude are sent only
    // for a non-null loc, and InsertSvc detects them by the presence of KEY_LOC_SRC.
    Intent servIntent = new Intent(ctx.getApplicationContext(),
        InsertSvc.class);
    if (BuildConfig.DEBUG) {
      Log.d(TAG, "calling intent service with type=" + type + " and data is "
          + data);
    }
    servIntent.putExtra(InsertSvc.KEY_TYPE, type);
    servIntent.putExtra(InsertSvc.KEY_PATH_STRING, data);
    servIntent.putExtra(InsertSvc.KEY_TRACKID, track);

    if (loc != null) {
      servIntent.putExtra(InsertSvc.KEY_LOC_SRC, loc.getProvider());
      servIntent.putExtra(InsertSvc.KEY_LAT, loc.getLatitude());
      servIntent.putExtra(InsertSvc.KEY_LON, loc.getLongitude());
    }
    ctx.startService(servIntent);
  }

  /**
   * Passes a null location, so the entry carries no location extras and the current track ID is
   * used.
   */
  public static void send2DB(Context ctx, int type, String data) {
    BaseClass.send2DB(ctx, type, data, null);
  }

  /**
   * Unlike the static variants, a null loc is replaced by getLocation(), so location extras are
   * sent whenever any usable fix has been seen.
   */
  protected void send2DB(int type, String data, Location loc) {
    Intent servIntent = new Intent(this, InsertSvc.class);
    if (BuildConfig.DEBUG) {
      Log.d(TAG, "calling intent service with type=" + type + " and data is "
          + data);
    }
    servIntent.putExtra(InsertSvc.KEY_TYPE, type);
    servIntent.putExtra(InsertSvc.KEY_PATH_STRING, data);
    servIntent.putExtra(InsertSvc.KEY_TRACKID, DigiBlog.mTrackID);

    // so that things can still get inserted in the database without a
    // location from the caller, the last recorded location is used in this case
    if (loc == null)
      loc = getLocation();
    if (loc != null) {
      servIntent.putExtra(InsertSvc.KEY_LOC_SRC, loc.getProvider());
      servIntent.putExtra(InsertSvc.KEY_LAT, loc.getLatitude());
      servIntent.putExtra(InsertSvc.KEY_LON, loc.getLongitude());
    }
    startService(servIntent);
  }

  protected void send2DB(int type, String data) {
    send2DB(type, data, null);
  }

  /**
   * The helper's last known fix replaces mLocation only if its latitude is non-zero. Otherwise the
   * previous fix is returned, which can still be null.
   */
  protected Location getLocation() {
    // returns the last location used because last location
    // used will be null on startup, GPS/Network should be given time
    Location loc = mLocHelper.getLastKnownLocation();
    if (loc != null && loc.getLatitude() != 0)
      mLocation = loc;
    return mLocation;
  }

  protected void setIdText() {
  }

  /**
   * The alert cannot be dismissed with Back. The positive button opens the system location
   * settings, and the negative button only cancels the alert.
   */
  private void createGpsDisabledAlert() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.gpsalert))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.gpsButton),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(
                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                // if user turned on GPS then check the checkbox and return
                if (((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                  gpscheckBox.setChecked(true);
                  gpscheckBox.invalidate();
                }
              }
            })
        .setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
    AlertDialog alert = builder.create();
    alert.show();
  }

}
