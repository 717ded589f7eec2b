/*
 * Drives the library from Robolectric the way a host app would and prints each result. It queues
 * two commands that should end tracking, feeds a synthetic Play services ENTER intent to
 * GeofenceTransitionHandler, reads location access before and after a grant and a reconfigure,
 * fires a plugin event and runs the licence check. All steps share the application context and the
 * TSConfig singleton, so config changed by one step carries into the next.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.BridgeCommand;
import com.dorbefen.locationmanager.config.SettingsStore;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.GeofenceTransitionHandler;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.license.LicenseVerifier;
import com.dorbefen.locationmanager.plugin.PluginManager;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The host app's part: calls each job of the library under Robolectric and prints what came back. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Receives each GeofenceEvent posted while this object is registered; with EventBus's default
     * thread mode it runs on the posting thread, here inside the handler's constructor.
     */
    @Subscribe
    public void on(GeofenceEvent event) {
        // geofence is the TSGeofence that GeofenceDAO.find rebuilt from the stored row, so its
        // identifier is the one created in step 2.
        System.out.println("GeofenceEvent: " + event.geofence.getIdentifier() + " at " + event.getLocation());
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        TSConfig config = TSConfig.getInstance(context);

        // 1. The command queue: with the hidden action names, "" is stop.
        config.setEnabled(true);
        // Tracking is switched on just before this, so a false read afterwards can only come from
        // the enqueued commands.
        BridgeCommand.enqueue(context, new JSONArray("[[\"unknown\"], [\"\"]]"));
        // Polls at most 500 times at 10 ms, about 5 s in all, and leaves early once tracking reads
        // false, so the printed result does not depend on exactly when the queue runs.
        for (int i = 0; i < 500 && config.getEnabled(); i++) {
            Thread.sleep(10);
        }
        System.out.println("enqueue [[unknown], [\"\"]]: tracking enabled = " + config.getEnabled());

        // 2. A geofence transition, as Play services delivers it for a stored geofence.
        GeofenceDAO.getInstance(context).create(new TSGeofence.Builder().setIdentifier("campus").setLatitude(33.4242).setLongitude(-111.9281).setRadius(200).build());
        // Mirrors the stored geofence with the same request id, centre and 200 m radius, so the
        // handler's lookup by request id finds the stored row.
        Geofence geofence = new Geofence.Builder().setRequestId("campus").setCircularRegion(33.4242, -111.9281, 200)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        // Each geofence goes in as its marshalled Parcel bytes, one array per geofence, which is
        // the form put in the geofence_list extra below.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        // The location is 0.0001 degree from the centre on each axis, roughly 11 m, well inside
        // the 200 m radius.
        Location location = new Location("gps");
        location.setLatitude(33.4243);
        location.setLongitude(-111.9282);
        location.setTime(System.currentTimeMillis());
        Intent intent = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // Registered before the handler is built, because the handler posts its events from within
        // its own constructor.
        EventBus.getDefault().register(this);
        new GeofenceTransitionHandler(context, GeofencingEvent.fromIntent(intent), BackgroundTaskManager.getInstance().startBackgroundTask(context));
        // With the default config and no PersistEvent subscriber, the handler stored the
        // triggering location through LocationDAO, so that location is listed here.
        for (LocationModel stored : LocationDAO.getInstance(context).all()) {
            System.out.println("stored location " + stored.id + ": " + stored.json);
        }

        // 3. Location access, read again after reconfigure.
        System.out.println("canUseLocation: " + SettingsStore.canUseLocation(context));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Read once before and once after reconfigure, so any value kept from an earlier read
        // shows up as a difference.
        System.out.println("granted, canUseLocation: " + SettingsStore.canUseLocation(context));
        SettingsStore.reconfigure(context);
        System.out.println("reconfigured, canUseLocation: " + SettingsStore.canUseLocation(context));

        // 4. Plugins.
        PluginManager.getInstance().handleEvent(context, PluginManager.PLUGIN_EVENT);
        // An empty event name reads the config key "plugin:", where 0 means no plugin is set.
        System.out.println("plugin for event: " + config.getPluginForEvent("") + ", isEnabled: " + PluginManager.getInstance().isEnabled(context));

        // 5. The licence.
        LicenseVerifier.verify(context);
        // Runs the main looper's due work, so any toasts queued there are counted below.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("isLicensed: " + LicenseVerifier.isLicensed(context) + ", error toasts shown: " + ShadowToast.shownToastCount());
    }
}
