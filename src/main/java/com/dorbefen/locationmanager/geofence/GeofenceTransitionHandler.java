/*
 * Turns one Play services geofencing event into library events and storage, all inside the
 * constructor. It takes an action label and debug tone from the transition type, logs the
 * triggering request ids, adds config values and sticky-broadcast readings to the triggering
 * location's extras, and posts a TSLocation for the event. Then, for each triggering geofence
 * found in GeofenceDAO, it persists a TSLocation through a PersistEvent subscriber or LocationDAO,
 * possibly followed by a sync, and posts a GeofenceEvent. The background task id passed in is
 * ended by stopBackgroundTask, which posts the stop to the main looper after a delay.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginManager;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceTransitionHandler {
    public static String TAG = Application.FgBiGfp("");

    private Context context;
    private int taskId;
    /**
     * The fields are set before handle because it uses both. By the time the constructor returns,
     * the events are posted and storage is either done or, with autoSync, a sync is queued.
     */
    public GeofenceTransitionHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handle(geofencingEvent);
    }

    /**
     * Posts the stop to the main looper after ms, whatever thread calls it, including the sync
     * pool thread; one event can stop the same taskId more than once.
     */
    private void stopBackgroundTask(long ms) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.FgBiGfp(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, ms);
    }

    /**
     * Adds the odometer and values read from a sticky broadcast to the location extras.
     *
     * @param location
     */
    private void addExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        // A location may carry no extras; the new bundle is attached by setExtras at the end.
        if (extras == null) { extras = new Bundle(); }

        extras.putString(Application.FgBiGfp(""), Application.FgBiGfp(""));

        float odometer = config.getOdometer();
        extras.putFloat(Application.FgBiGfp(""), odometer);

        // With a null receiver, this call only returns the last sticky broadcast for the filter,
        // or null, and registers nothing.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.FgBiGfp("")));
        if (stickyIntent != null) {
            // The cast makes this float division: 45 and 100 give 0.45, two missing extras give
            // −1/−1 = 1.0, and a zero divisor gives Infinity or NaN instead of throwing.
            float ratio = (float) stickyIntent.getIntExtra(Application.FgBiGfp(""), -1) / stickyIntent.getIntExtra(Application.FgBiGfp(""), -1);
            extras.putFloat(Application.FgBiGfp(""), ratio);

            int status = stickyIntent.getIntExtra(Application.FgBiGfp(""), -1);
            // True only for status 2 or 5; the −1 default for a missing extra gives false.
            boolean statusMatches = status == 2 || status == 5;
            extras.putBoolean(Application.FgBiGfp(""), statusMatches);
        }
        location.setExtras(extras);
    }

    private void handle(GeofencingEvent event) {
        // This value is kept when the transition is none of the three below, and the tone then
        // stays empty.
        String action = Application.FgBiGfp("");
        String tone    = "";
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = Application.FgBiGfp("");
                tone    = Application.FgBiGfp("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = Application.FgBiGfp("");
                tone    = Application.FgBiGfp("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = Application.FgBiGfp("");
                tone    = Application.FgBiGfp("");
                break;
        }
        // Debug: play a tone to mark receipt of this geofence transition.
        TSMediaPlayer.getInstance().debug(context, tone);

        // Log the triggering geofences
        StringBuilder sb = new StringBuilder()
                .append(TSLog.header(Application.FgBiGfp("") + action));
        // Each triggering request id adds one boxed row to a single info log entry.
        List<Geofence> geo = event.getTriggeringGeofences();
        for (Geofence g : geo) {
            sb.append(TSLog.boxRow(g.getRequestId()));
        }
        sb.append(Application.FgBiGfp(""));
        TSLog.logger.info(sb.toString());

        Location triggeredLocation = event.getTriggeringLocation();
        // Must run before the reads below: it ensures the location has a bundle, so getExtras does
        // not return null for the puts that follow.
        addExtras(triggeredLocation);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager tsLocationManager = TSLocationManager.getInstance(context);

        Bundle extras       = triggeredLocation.getExtras();
        boolean isMoving    = config.getIsMoving();
        extras.putBoolean(Application.FgBiGfp(""), isMoving);
        float odometer      = config.getOdometer();
        extras.putFloat(Application.FgBiGfp(""), odometer);

        // One TSLocation for the whole event, carrying the current provider, is posted before any
        // per-geofence work.
        EventBus.getDefault().post(new TSLocation(context, triggeredLocation, ActivityRecognitionService.getLastActivity(), tsLocationManager.getCurrentLocationProvider()));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // The Play services request id is looked up as the stored identifier.
            TSGeofence tsGeofence = geofenceDAO.find(geofence.getRequestId());
            // An unknown id is logged, schedules a stop and gets no GeofenceEvent; the remaining
            // triggering geofences are still handled.
            if (tsGeofence == null) {
                TSLog.logger.error(Application.FgBiGfp("") + geofence.getRequestId());
                stopBackgroundTask(1000L);
                continue;
            }
            // Each matched geofence gets a separate TSLocation, all built from the same decorated
            // Location.
            TSLocation tsLocation = new TSLocation(context, triggeredLocation, ActivityRecognitionService.getLastActivity());
            GeofenceEvent gEvent = new GeofenceEvent(event, tsGeofence, tsLocation);

            // Persist the event's location
            persist(gEvent.getLocation());
            // Posted only after persist, so storage has been attempted before subscribers see the
            // event.
            EventBus.getDefault().post(gEvent);
        }
    }

    /**
     * Each path schedules exactly one stop: the early returns schedule their own, the autoSync
     * path schedules it from the sync callback, and the rest fall through to the final one.
     */
    private void persist(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // Nothing is persisted when maxRecordsToPersist is 0.
        if (!config.shouldPersist(tsLocation) || config.getMaxRecordsToPersist() == 0) {
            stopBackgroundTask(1000L);
            return;
        }

        // A PersistEvent subscriber takes priority over the database, and maxDaysToPersist and
        // persist are not checked on that path.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // Hand the location to the persist subscriber.
            if (PluginManager.getInstance().isEnabled(context)) {
                // params is the config's own object when set, not a copy.
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.FgBiGfp("")));
            }
        } else {
            // A day limit of 0 or persist turned off means nothing goes into LocationDAO.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopBackgroundTask(1000L);
                return;
            }
            if (LocationDAO.getInstance(context).persist(tsLocation)) {
                // If configured, sync the persisted location
                if (config.getAutoSync()) {
                    // Stop the background task 1s after the sync finishes.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onFailure(String s) {
                            // Called on a sync pool thread; stopBackgroundTask moves the stop back
                            // to the main looper.
                            stopBackgroundTask(1000L);
                        }

                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            stopBackgroundTask(1000L);
                        }
                    });
                    // Skips the final stop, which the sync callback schedules instead.
                    return;
                }
            } else {
                // When LocationDAO.persist returns false, the failure is logged and the final stop
                // still runs.
                TSLog.logger.error(TSLog.error(Application.FgBiGfp("") + tsLocation));
            }
        }

        stopBackgroundTask(1000L);
    }
}
