/*
 * Gives callers one object over LocationService.LocationBinder: start and stop bind and unbind the
 * service, startLogging and stopLogging start the service and switch tracking, and the getters
 * read fixes through the binding.
 */
package com.quavator.digitaldiary;

import android.content.Context;
import android.location.Location;

public class LocationHelper {

	private final LocationService.LocationBinder locationService;

	public LocationHelper(Context ctx) {
		locationService = new LocationService.LocationBinder(ctx);
	}
	
	public Location getLastKnownLocation() {
		return locationService.getLocation();
	}
	
	// this may be null because we only want to grab new locations as they appear
	public Location getnewLocation() {
		return locationService.getNewLocation();
	} 
	
	/**
	 * Binding completes asynchronously, so true is returned whether or not the connection has
	 * arrived yet.
	 */
	public boolean start() {
		locationService.bind();
		return true;
	}
	
	public void stop() {
		locationService.unbind();
	}
	
	public synchronized void startLogging() {
		// The service is started before tracking so it keeps running as a started service, and
		// tracking only reaches it once the binding is connected.
		locationService.start();
		locationService.startTracking();
	}
	
	public synchronized void stopLogging() {
		locationService.stopTracking();
		locationService.stop();
	}
	
}
