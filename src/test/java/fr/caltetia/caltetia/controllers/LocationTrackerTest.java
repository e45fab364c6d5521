/*
 * Checks that LocationTracker sends position fixes to Host.SERVER for the user id kept by Dao, and
 * how it chooses between GPS and network fixes. Each test gets a fresh shell and the shadow
 * location manager, feeds fixes with simulateLocation, and then waits on the positions or calls
 * the server recorded.
 */
package fr.caltetia.caltetia.controllers;

import static fr.caltetia.caltetia.Host.SERVER;
import static fr.caltetia.caltetia.Host.await;
import static fr.caltetia.caltetia.Host.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import fr.caltetia.caltetia.activities.ShellActivity;
import fr.caltetia.caltetia.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private final Activity shell = Robolectric.setupActivity(ShellActivity.class);
    private final ShadowLocationManager locations = shadowOf((LocationManager) shell.getSystemService(Context.LOCATION_SERVICE));

    /**
     * Builds a fix with longitude 2.5; the time in milliseconds is also set as elapsed real time
     * in nanoseconds, so 1000 ms becomes 1,000,000,000 ns and gaps between fixes match on both
     * clocks.
     */
    private static Location fix(String provider, double latitude, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(2.5);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(time * 1000000);
        return fix;
    }

    @Test
    public void sendsTheKeptUsersGpsFixes() {
        new Dao(shell).writeUserId(401);
        new LocationTracker(shell).start();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.5, 1000));
        // The server keeps the position as latitude,longitude text under the user id.
        await(() -> "45.5,2.5".equals(SERVER.positions.get("401")));
    }

    @Test
    public void sendsNothingWithoutAKeptUserId() {
        // Even when a last known fix exists, having no user id means start registers no location
        // listener.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 45.5, 1000));
        new LocationTracker(shell).start();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sendsANetworkFixOnlyAMinuteAfterTheLastGpsFix() {
        new Dao(shell).writeUserId(402);
        new LocationTracker(shell).start();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40, 1000));
        // This network fix comes 59,999 ms after the GPS fix, one ms short of a minute, and is
        // dropped; the one 120,000 ms after is sent, which makes two calls for id 402.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 41, 1000 + 59999));
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 42, 1000 + 120000));
        await(() -> calls("webservice/update_pos.php", "id", "402").size() == 2);
        // Latitudes reach the server as a double's text, hence 42.0 and 41.0.
        assertEquals(1, calls("webservice/update_pos.php", "lat", "42.0").size());
        assertEquals(0, calls("webservice/update_pos.php", "lat", "41.0").size());
    }
}
