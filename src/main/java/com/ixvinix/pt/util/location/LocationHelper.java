/*
 * Keeps two parallel lists, providers and their priorities, both sorted ascending by priority.
 * addPriority inserts into both at the same index so they stay aligned. getLastKnownLocationByTime
 * then walks the providers in that order, asking LocationManager for each one's cached fix.
 * Nothing requests new fixes; only fixes already cached are read.
 */
package com.ixvinix.pt.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the newest last known location among the providers given by
 * {@link #addPriority(String, int)}, asked in priority order (lower number first).
 */
public class LocationHelper {

	private final LocationManager locationManager;
	private final List<String> providers = new ArrayList<String>();
	private final List<Integer> priorities = new ArrayList<Integer>();

	public LocationHelper(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Forgets every provider added so far.
	 */
	public void resetProvidersPriority() {
		providers.clear();
		priorities.clear();
	}

	/**
	 * Adds a provider; among equal priorities the one added first is asked first.
	 */
	public void addPriority(String provider, int priority) {
		int i = 0;
		// Skips every priority less than or equal to the new one, so for [1, 2], adding 2 gives i
		// = 2 and the new entry goes after the existing 2.
		while (i < priorities.size() && priorities.get(i) <= priority) {
			i++;
		}
		providers.add(i, provider);
		priorities.add(i, priority);
	}

	/**
	 * Returns the last known location with the newest fix time, the earlier provider winning a
	 * tie, or null when no provider has one.
	 * 
	 * @throws SecurityException
	 *             when the location permission is missing
	 */
	public Location getLastKnownLocationByTime() {
		Location newest = null;
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			// A provider with no cached fix gives null and is skipped; a provider added twice is
			// asked twice but cannot change the result, since equal times never replace.
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
