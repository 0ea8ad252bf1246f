/*
 * Runs as a started and bound Android service that registers one listener with every location
 * provider, filters each incoming fix, and keeps the accepted one as lastLocation and as a pending
 * newLocation. While a track is in progress, a handler timer writes the pending fix to the
 * database once a minute and clears it. Clients read the same fields through the ILocationService
 * binder, where getNewLocation also consumes the pending fix, so each accepted fix reaches either
 * the timer or a caller, not both. The nested LocationBinder starts, stops, binds and unbinds the
 * service and wraps each remote call.
 */
package com.quavator.digitaldiary;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

public class LocationService extends Service {
	private static final String TAG = "LocationService";
	private static long SECOND = 1000;
	private static long MINUTE = 60 * SECOND;
	/**
	 * Minimum time between updates requested from each provider.
	 */
	private static final long LOCATION_INTERVAL = 30*SECOND;
	// location age sets time gap so we don't log any other locations under 2 minute gap
	// we're looking for a 2 minute window of location data.
	private static final long LOCATION_AGE = 2*MINUTE;

	/**
	 * Guards startTracking so repeated calls neither register the listener again nor post the
	 * timer twice.
	 */
	private boolean isTracking = false;
	
	private LocationManager locationManager = null;
	
	private String lastProvider = null;
	private Location lastLocation = null;
	// tracks new locations as they come in
	private Location newLocation = null;
	/**
	 * Records whether lastLocation came from a GPS provider; newLocation uses it to hold back
	 * non-GPS fixes for two minutes after a GPS fix.
	 */
	private boolean lastGps = false;
	
	private final ILocationService.Stub binder = new ILocationService.Stub() {
		
		public boolean startTracking() {
			return LocationService.this.startTracking();
		}
		
		public boolean stopTracking() {
			return LocationService.this.stopTracking();
		}
		
		public boolean isTracking() {
			return isTracking;
		}
		
		public Location getLocation() {
			return lastLocation;
		}
		
		public Location getNewLocation() {
			// Read-and-clear: a pending fix is returned once, and later calls get null until
			// another fix is accepted.
			Location rval = newLocation;
			newLocation = null;
			return rval;
		}
		
	};
	
	private LocationListener listener = new LocationListener() {
		
		public void onProviderEnabled(String provider) {
			debug("location provider enabled: " + provider);
		}
		
		public void onProviderDisabled(String provider) {
			debug("location provider disabled: " + provider);
		}
		
		public void onLocationChanged(Location loc) {
			newLocation(loc);
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			debug("location provider " + provider + "status: " + status);
		}
	};
	
	/*
	 * While a track is in progress, periodically writes the newest location
	 * to the database and reschedules itself.
	 */
	
	private final Handler timer = new Handler();
	private final Runnable gpsTimeFunc = new Runnable() {
		public void run() {
			// When no track is in progress the runnable does not reschedule itself, so the loop
			// stays stopped until startTracking posts it again.
			if (DigiBlog.mTrackInProgress == true) {
				if (newLocation != null) {
					BaseClass.send2DB(LocationService.this, Database.NONE, "", newLocation);
					newLocation = null;
				}
				scheduleGpsUpdate();
			}
		}
	};	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "LocationService onCreate()");
		if (locationManager == null) {
			locationManager = (LocationManager) 
				getSystemService(LOCATION_SERVICE);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		Log.i(TAG, "LocationService start");
		// The system recreates the service if it kills it.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "LocationService bind");
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "LocationService unbind");
		// Returning true makes the system call onRebind, not onBind, when clients bind again
		// later.
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "LocationService rebind");
	}
	
	@Override
	public void onDestroy() {
		// Removes the listener and cancels the timer so neither outlives the service.
		stopTracking();
		Log.i(TAG, "LocationService onDestroy");
		super.onDestroy();
	}
	
	private boolean startTracking() {
		if (!isTracking) {
			Log.i(TAG, "LocationService start tracking");
			// With false, disabled providers are included too; each one gets the same listener
			// with a 30 second interval and no minimum distance.
			List<String> providers = locationManager.getProviders(false);
			for (String provider : providers) {
				locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, 0, listener);
			}
			scheduleGpsUpdate();
			isTracking = true;
		}
		return true;
	}
	
	private boolean stopTracking() {
		// Runs unconditionally, even when tracking was never started.
		locationManager.removeUpdates(listener);
		Log.i(TAG, "LocationService stop tracking");
		isTracking = false;
		cancelGpsUpdate();
		return true;
	}
	
	// process received new location
	private boolean newLocation(Location loc) {
		boolean rval = false;
		String provider = loc.getProvider();
		// A provider counts as GPS when its name starts or ends with "gps"; a null provider counts
		// as non-GPS.
		boolean isGps = 
			provider != null
			&& (provider.startsWith("gps") 
					|| provider.endsWith("gps"));
		// The first fix is always accepted.
		if (lastProvider == null || lastLocation == null) {
			rval = updateLocation(loc, isGps, "no previous");
		} else {
			// Example: after a GPS fix at time 0, a network fix at 90 s is dropped because 90000 <
			// 0 + 120000, while one at 130 s goes on to the checks below.
			if (!isGps && lastGps && 
					loc.getTime() < lastLocation.getTime() + LOCATION_AGE) {
				return false; // ignore non-gps fixes arriving within 2 minutes of a gps fix
			}
			// Smaller accuracy values are better; with a previous accuracy of 20 m, a fix of 13 m
			// is accepted (13 < 14) and one of 15 m is not.
			if (loc.getAccuracy() < lastLocation.getAccuracy() * .7) {
				rval = updateLocation(loc, isGps, "better accuracy");
			} else if (loc.getTime() >= lastLocation.getTime() + LOCATION_AGE) {
				rval = updateLocation(loc, isGps, "old data");
			} else if (loc.distanceTo(lastLocation) > loc.getAccuracy()) {
				rval = updateLocation(loc, isGps, "moved");
			}
		}
		return rval;
	}
	
	// update our current last location and the pending new location
	/*
	 *  Loc has specified lat, long, time, ...
	 *  isGps = GPS Y or N
	 *  reason can be several options but we don't seem to log this anymore
	 */
	private boolean updateLocation(Location loc, boolean isGps, String reason) {
		if (lastLocation == null) {
			Log.i(TAG, "LocationService first fix: " + loc);
		}
		lastLocation = loc;
		// Sets both fields, so the newest accepted fix becomes the pending one even if an earlier
		// pending fix was never consumed.
		newLocation = loc;
		lastProvider = loc.getProvider();
		lastGps = isGps;
		// Only the presence of the "loc_luck" key is tested, so the first-fix toast appears once
		// until the preferences are cleared.
		if (!PreferenceManager.getDefaultSharedPreferences(this)
				.contains("loc_luck")) {
			Util.toaster(this, R.string.first_fix);
			SharedPreferences.Editor prefs =
					PreferenceManager.getDefaultSharedPreferences(this).edit();
			prefs.putBoolean("loc_luck", true);
			prefs.commit();
		}
		return true;
	}
	
	static void debug(String message) {
		Log.d(TAG, message);
	}
	
	// run gpsTimeFunc again in 60 seconds
	private void scheduleGpsUpdate() {
		// One minute between database writes, twice the requested provider interval.
		timer.postDelayed(gpsTimeFunc, MINUTE);
	}
	
	private void cancelGpsUpdate() {
		timer.removeCallbacks(gpsTimeFunc);
	}

	public static class LocationBinder {
        
		public static final String SERVICE_NAME="com.quavator.digitaldiary.LocationService";
		// The package makes the intent explicit enough for Android 5 and later, which refuse a
		// service intent that names neither a component nor a package.
		public static final Intent SERVICE_INTENT = new Intent(SERVICE_NAME)
				.setPackage("com.quavator.digitaldiary");

		/**
		 * Stays null until onServiceConnected runs, which happens asynchronously after bind(), so
		 * calls made right after binding return false or null.
		 */
		ILocationService service = null;
        private ServiceConnection myConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder svc) {
                service = ILocationService.Stub.asInterface(svc);
                debug("location service connected");
            }

            public void onServiceDisconnected(ComponentName classname) {
                debug("location service disconnected");
                service = null;
            }
		};
		
        private final Context ctx;

        LocationBinder(Context ctx) {
        	this.ctx = ctx;
        }

        void start() {
            ctx.startService(SERVICE_INTENT);
        }

        void stop() {
        	ctx.stopService(SERVICE_INTENT);
        }
        
        void bind() {
            // Only binds when no connection is held; while a bind is still pending, service is
            // still null, so a second call binds again.
            if (service==null) {
                if ( !ctx.bindService( SERVICE_INTENT, myConnection, Context.BIND_AUTO_CREATE )) {
                    Log.e(TAG,"locationService.connect(): failed to bind");
                }
            }
        }
        
        void unbind() {
            if (service!=null) {
                ctx.unbindService(myConnection);
                service=null;
            }
        }

        /**
         * Each remote wrapper returns false or null when unbound or on RemoteException, and clears
         * service on an exception so a later bind() reconnects.
         */
        public boolean startTracking() {
            debug("startTracking: service = " + service);
            boolean rval = false;
            if (service==null) {
            	Log.e(TAG, "startTracking: service not bound");
            } else {
            	try {
            		rval = service.startTracking();
            	} catch (RemoteException ex) {
            		Log.e(TAG,"startTracking(): unexpected service exception: " + ex);
            		service = null;
            	}
            }
            return rval;
        }

        public boolean stopTracking() {
            debug("stopTracking: service = " + service);
            boolean rval = false;
            if (service==null) {
            	Log.e(TAG, "stopTracking: service not bound");
            } else {
            	try {
            		rval = service.stopTracking();
            	} catch (RemoteException ex) {
            		Log.e(TAG,"stopTracking(): unexpected service exception: " + ex);
            		service = null;
            	}
            }
            return rval;
        }

        public boolean isTracking() {
            debug("isTracking: service = " + service);
            boolean rval = false;
            if (service==null) {
            	Log.e(TAG, "isTracking: service not bound");
            } else {
            	try {
            		rval = service.isTracking();
            	} catch (RemoteException ex) {
            		Log.e(TAG,"isTracking: unexpected service exception: " + ex);
            		service = null;
            	}
            }
            return rval;
        }
        
        // returns last known location
        public Location getLocation() {
            debug("getLocation: service = " + service);
            Location rval = null;
            if (service==null) {
            	Log.e(TAG, "getLocation: service not bound");
            } else {
            	try {
            		rval = service.getLocation();
            	} catch (RemoteException ex) {
            		Log.e(TAG,"getLocation: unexpected exception: " + ex);
            		service = null;
            	}
            }
            return rval;
        }

        // gets us our new location 
        public Location getNewLocation() {
            debug("getNewLocation: service = " + service);
            Location rval = null;
            if (service==null) {
            	Log.e(TAG, "getNewLocation: service not bound");
            } else {
            	try {
            		rval = service.getNewLocation();
            	} catch (RemoteException ex) {
            		Log.e(TAG,"getNewLocation: unexpected service exception: " + ex);
            		service = null;
            	}
            }
            return rval;
        }

	}
}
