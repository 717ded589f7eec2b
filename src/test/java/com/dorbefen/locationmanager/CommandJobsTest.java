/*
 * Robolectric tests of the operations that BridgeCommand's commands use: geofence validation,
 * adding, replacing and removing geofences, changePace needing tracking, TrackingService results,
 * and log levels, upload and destruction. Asynchronous results arrive through two callbacks that
 * push strings into a blocking queue. next() waits up to ten seconds for each, so a callback that
 * never comes shows as null rather than a hang. Support.reset clears shared state before each
 * test.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.access.AccessManager;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that BridgeCommand's commands rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommandJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shared by both callbacks, so the strings come out in callback order.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    /**
     * Records only the outcome and discards the failure message.
     */
    private final TSCallback callback = new TSCallback() {
        public void onSuccess() { results.add("success"); }
        public void onFailure(String error) { results.add("failure"); }
    };

    private final TSLocationCallback locationCallback = new TSLocationCallback() {
        // Records the latitude as text, so 33.42 gives "33.42".
        public void onLocation(TSLocation tsLocation) { results.add(tsLocation.toJson().optJSONObject("coords").optString("latitude")); }
        // LOCATION_DENIED gives "error 1" and LOCATION_UNKNOWN gives "error 0".
        public void onError(Integer errorCode) { results.add("error " + errorCode); }
    };

    @Before
    public void setUp() throws Exception {
        Support.reset();
    }

    private String next() throws InterruptedException {
        // Returns null once the ten seconds pass.
        return results.poll(10, TimeUnit.SECONDS);
    }

    private static TSGeofence geofence(String identifier, double latitude, double longitude, float radius) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(latitude).setLongitude(longitude).setRadius(radius).build();
    }

    @Test
    public void geofenceBuilderRefusesBadGeofences() throws Exception {
        // Each row breaks one rule: no identifier, latitude above 90, longitude below -180, radius
        // not above 0.
        Object[][] bad = {{null, 0.0, 0.0, 10f}, {"north", 90.5, 0.0, 10f}, {"east", 0.0, -180.5, 10f}, {"point", 0.0, 0.0, 0f}};
        for (Object[] values : bad) {
            try {
                geofence((String) values[0], (Double) values[1], (Double) values[2], (Float) values[3]);
                // fail throws an AssertionError, which the catch below does not take, so an
                // accepted row ends the test.
                fail("accepted " + Arrays.toString(values));
            } catch (TSGeofence.Exception expected) {
            }
        }
        // The boundary values -90 and 180 and a radius of 1 are accepted.
        assertEquals("home", geofence("home", -90, 180, 1).getIdentifier());
    }

    @Test
    public void geofencesAreReplacedAndRemoved() throws Exception {
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        bg.addGeofence(geofence("home", 1, 2, 100));
        // "home" is added again with new values, and a single callback result covers the whole
        // list.
        bg.addGeofences(Arrays.asList(geofence("home", 3, 4, 50), geofence("work", 5, 6, 10), geofence("gym", 7, 8, 10)), callback);
        assertEquals("success", next());
        // The second "home" replaced the first: latitude 3 and radius 50, not 1 and 100.
        assertEquals(3, dao.find("home").getLatitude(), 0);
        assertEquals(50, dao.find("home").getRadius(), 0);

        // An unknown identifier is a failure, not a no-op.
        bg.removeGeofence("nowhere", callback);
        assertEquals("failure", next());
        bg.removeGeofence("home", callback);
        assertEquals("success", next());
        assertNull(dao.find("home"));

        bg.removeGeofences(Collections.singletonList("work"), callback);
        assertEquals("success", next());
        assertNull(dao.find("work"));
        assertNotNull(dao.find("gym"));
        // An empty list removes every remaining geofence, as the gym check shows.
        bg.removeGeofences(Collections.emptyList(), callback);
        assertEquals("success", next());
        assertNull(dao.find("gym"));
    }

    @Test
    public void changePaceNeedsTracking() throws Exception {
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        // Tracking is not enabled yet, so this fails and isMoving stays false.
        bg.changePace(true, callback);
        assertEquals("failure", next());
        assertFalse(config.getIsMoving());

        config.setEnabled(true);
        bg.changePace(true, callback);
        assertEquals("success", next());
        assertTrue(config.getIsMoving());
    }

    @Test
    public void trackingServiceReportsAccessAndTheLastLocation() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        TrackingService.start(context, locationCallback);
        // No permission is granted yet, so start reports LOCATION_DENIED and leaves the config
        // disabled.
        assertEquals("error 1", next());
        assertFalse(config.getEnabled());

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Runs between the grant and the next access check.
        AccessManager.reset(context);
        // No location has been simulated yet, so this gives LOCATION_UNKNOWN, but the mode and
        // enabled flag are still stored.
        TrackingService.changeMode(context, 0, locationCallback);
        assertEquals("error 0", next());
        assertTrue(config.getEnabled());
        assertEquals(0, config.getTrackingMode());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(33.42);
        location.setLongitude(-111.93);
        location.setTime(System.currentTimeMillis());
        // Makes this the last known GPS location that getLastLocation finds.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TrackingService.start(context, locationCallback);
        assertEquals("33.42", next());
        // One start call gives exactly one callback.
        assertTrue(results.isEmpty());
    }

    @Test
    public void logFiltersByLevelUploadsAndIsDestroyed() throws Exception {
        try (Support.Server server = new Support.Server(200); Support.Server broken = new Support.Server(500)) {
            // Level 1 passes only errors: the info message at level 3 is dropped.
            TSLog.setLogLevel(1);
            TSLog.logger.info("quiet info");
            TSLog.logger.error("loud error");
            // Restored so that later logging in the run is kept.
            TSLog.setLogLevel(5);
            TSLog.uploadLog(context, server.url, SQLQuery.create(), callback);
            assertEquals("success", next());
            String body = server.bodies.poll(10, TimeUnit.SECONDS);
            assertTrue(body.contains("loud error"));
            assertFalse(body.contains("quiet info"));

            // A server answering 500 makes the upload report failure.
            TSLog.uploadLog(context, broken.url, SQLQuery.create(), callback);
            assertEquals("failure", next());

            BackgroundGeolocation.getInstance(context).destroyLog(callback);
            assertEquals("success", next());
            // The upload still succeeds after destroyLog, but the body no longer holds the old
            // error.
            TSLog.uploadLog(context, server.url, SQLQuery.create(), callback);
            assertEquals("success", next());
            assertFalse(server.bodies.poll(10, TimeUnit.SECONDS).contains("loud error"));
        }
    }
}
