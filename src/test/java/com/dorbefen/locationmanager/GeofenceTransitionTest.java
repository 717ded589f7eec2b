/*
 * Robolectric tests that feed GeofenceTransitionHandler a built ENTER geofencing event and check
 * what follows. They look at the GeofenceEvent on the EventBus, whether the location is stored
 * under the persist settings, the autosync HTTP body, and release of the background task's wake
 * lock. setUp resets shared state, registers the collector and stores a "home" geofence centred
 * where the built event places it. tearDown unregisters what was registered.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.GeofenceTransitionHandler;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final GeofenceCollector geofenceEvents = new GeofenceCollector();
    private final PersistCollector persistEvents = new PersistCollector();

    public static class GeofenceCollector {
        final List<GeofenceEvent> events = new ArrayList<>();
        @Subscribe public void on(GeofenceEvent event) { events.add(event); }
    }

    public static class PersistCollector {
        final List<PersistEvent> events = new ArrayList<>();
        @Subscribe public void on(PersistEvent event) { events.add(event); }
    }

    @Before
    public void setUp() throws Exception {
        Support.reset();
        EventBus.getDefault().register(geofenceEvents);
        // Same centre and radius as enter(), so "home" events match a stored geofence.
        GeofenceDAO.getInstance(context).create(new TSGeofence.Builder().setIdentifier("home").setLatitude(33.42).setLongitude(-111.93).setRadius(100).build());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(geofenceEvents);
        // persistEvents is registered only in branchesThatStoreNothing.
        if (EventBus.getDefault().isRegistered(persistEvents)) EventBus.getDefault().unregister(persistEvents);
    }

    /** The Intent that Play services delivers for an ENTER of the geofence. */
    private static GeofencingEvent enter(String requestId) {
        // The geofence is parcelled and marshalled to bytes, and the list extra is built from
        // these bytes for GeofencingEvent.fromIntent to read back.
        Geofence geofence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(33.42, -111.93, 100)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        // marshall has copied the bytes, so the parcel can go back to the pool.
        parcel.recycle();
        Location location = new Location("gps");
        // Slightly off the centre. This triggering location, not the centre, is what the sync body
        // must carry.
        location.setLatitude(33.4201);
        location.setLongitude(-111.9301);
        location.setTime(System.currentTimeMillis());
        return GeofencingEvent.fromIntent(new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location));
    }

    private int stored() throws Exception {
        return LocationDAO.getInstance(context).all().size();
    }

    private int task() {
        // Acquires a new wake lock and gives its id to the handler.
        return BackgroundTaskManager.getInstance().startBackgroundTask(context);
    }

    /** Runs what the main looper holds for the next second: is the latest background task's wake lock released? */
    private static boolean released() {
        // Advances the main looper by one second, running what it posted. The latest wake lock is
        // the one the last task() acquired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return !ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void transitionIsPostedPersistedSyncedAndReleased() throws Exception {
        try (Support.Server server = new Support.Server(200)) {
            // Turns on autosync to the test server, with params expected at the top level of the
            // body.
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject()
                    .put("autoSync", true).put("url", server.url).put("params", new JSONObject().put("device", "test")));
            new GeofenceTransitionHandler(context, enter("home"), task());

            // Checked right after the constructor returns, so the event is posted before then.
            assertEquals(1, geofenceEvents.events.size());
            assertEquals("home", geofenceEvents.events.get(0).geofence.getIdentifier());
            JSONObject body = new JSONObject(server.bodies.poll(10, TimeUnit.SECONDS));
            assertEquals("test", body.getString("device"));
            // 33.4201 comes from the triggering location.
            assertEquals(33.4201, body.getJSONArray("location").getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 0);
            // Keeps idling the looper until the lock is released.
            Support.await(GeofenceTransitionTest::released);
            // A successful sync leaves nothing stored.
            assertEquals(0, stored());
        }
    }

    @Test
    public void branchesThatStoreNothing() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        // An id that is not stored posts no event, yet the task is still released.
        new GeofenceTransitionHandler(context, enter("unknown"), task());
        assertTrue(geofenceEvents.events.isEmpty());
        assertTrue(released());

        // maxRecordsToPersist 0 stores nothing, but the event is still posted.
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        new GeofenceTransitionHandler(context, enter("home"), task());
        assertEquals(1, geofenceEvents.events.size());
        assertTrue(released());

        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", -1).put("persistMode", 0));
        // Task id 0 matches no task, so nothing is released and the handler still posts the event.
        new GeofenceTransitionHandler(context, enter("home"), 0);
        assertEquals(2, geofenceEvents.events.size());

        // A PersistEvent subscriber gets nothing while the plugin check refuses.
        config.updateWithJSONObject(new JSONObject().put("persistMode", 2));
        EventBus.getDefault().register(persistEvents);
        new GeofenceTransitionHandler(context, enter("home"), 0);
        assertEquals(3, geofenceEvents.events.size());
        assertTrue(persistEvents.events.isEmpty());
        // None of these branches stored a record.
        assertEquals(0, stored());
    }

    @Test
    public void storeKeepsTheNewestAndAFailedSyncKeepsThem() throws Exception {
        try (Support.Server server = new Support.Server(500)) {
            // Keeps at most two records, with syncs sent to a server that fails.
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 2).put("url", server.url));
            for (int i = 0; i < 3; i++) {
                // Three transitions with a limit of two drop the oldest record.
                new GeofenceTransitionHandler(context, enter("home"), task());
                assertTrue(released());
            }
            List<LocationModel> kept = LocationDAO.getInstance(context).all();
            assertEquals(2, kept.size());
            // A first kept id above 1 shows that record 1 was the one dropped.
            assertTrue(kept.get(0).id > 1);

            BlockingQueue<String> results = new LinkedBlockingQueue<>();
            BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                public void onSuccess(List<LocationModel> locations) { results.add("success"); }
                public void onFailure(String error) { results.add(error); }
            });
            // The failure reports "HTTP 500", the records stay, and the server did receive a body.
            assertEquals("HTTP 500", results.poll(10, TimeUnit.SECONDS));
            assertEquals(2, stored());
            assertFalse(server.bodies.isEmpty());
        }
    }
}
