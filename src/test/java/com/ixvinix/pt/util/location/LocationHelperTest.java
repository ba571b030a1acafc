/*
 * Checks LocationHelper against Robolectric's LocationManager shadow, where setLastKnownLocation
 * fixes what getLastKnownLocation returns for each provider.
 */
package com.ixvinix.pt.util.location;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

	private Location known(String provider, long time) {
		Location location = new Location(provider);
		location.setTime(time);
		shadowOf(manager).setLastKnownLocation(provider, location);
		return location;
	}

	@Test
	public void picksTheNewestFixAmongItsProvidersInPriorityOrder() {
		LocationHelper helper = new LocationHelper(context);
		helper.addPriority(LocationManager.PASSIVE_PROVIDER, 2);
		helper.addPriority(LocationManager.NETWORK_PROVIDER, 1);
		// No provider has a fix yet, so the result is null.
		assertNull(helper.getLastKnownLocationByTime());

		// A GPS fix at 9000 is never seen, because GPS was not added to the helper.
		known(LocationManager.GPS_PROVIDER, 9000);
		Location network = known(LocationManager.NETWORK_PROVIDER, 1000);
		assertSame(network, helper.getLastKnownLocationByTime());

		Location passive = known(LocationManager.PASSIVE_PROVIDER, 2000);
		// Passive at 2000 is newer than network at 1000, so it wins although network has the
		// better priority.
		assertSame(passive, helper.getLastKnownLocationByTime());

		// Passive now ties network at 1000, and network is asked first (priority 1), so the tie
		// keeps network.
		known(LocationManager.PASSIVE_PROVIDER, 1000);
		assertSame(network, helper.getLastKnownLocationByTime());

		// Reset empties the provider list, so the result is null although fixes are still cached.
		helper.resetProvidersPriority();
		assertNull(helper.getLastKnownLocationByTime());
	}
}
