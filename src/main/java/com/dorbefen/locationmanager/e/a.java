package com.dorbefen.locationmanager.e;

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
import com.dorbefen.locationmanager.geofence.TSGeofence;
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

public class a {
    public static String c = Application.FgBiGfp("");

    private Context a_3;
    private int b_2;
    public a(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.b_2 = taskId;
        this.a_3 = context;
        a(geofencingEvent);
    }

    private void a(long ms) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(c + Application.FgBiGfp(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(a_3, b_2);
            }
        }, ms);
    }

    /**
     * Adds the odometer and values read from a sticky broadcast to the location extras.
     *
     * @param location
     */
    private void a(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(a_3);
        if (extras == null) { extras = new Bundle(); }

        extras.putString(Application.FgBiGfp(""), Application.FgBiGfp(""));

        float odometer = config.getOdometer();
        extras.putFloat(Application.FgBiGfp(""), odometer);

        Intent stickyIntent = a_3.registerReceiver(null, new IntentFilter(Application.FgBiGfp("")));
        if (stickyIntent != null) {
            float ratio = (float) stickyIntent.getIntExtra(Application.FgBiGfp(""), -1) / stickyIntent.getIntExtra(Application.FgBiGfp(""), -1);
            extras.putFloat(Application.FgBiGfp(""), ratio);

            int status = stickyIntent.getIntExtra(Application.FgBiGfp(""), -1);
            boolean statusMatches = status == 2 || status == 5;
            extras.putBoolean(Application.FgBiGfp(""), statusMatches);
        }
        location.setExtras(extras);
    }

    private void a(GeofencingEvent event) {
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
        TSMediaPlayer.getInstance().debug(a_3, tone);

        // Log the triggering geofences
        StringBuilder sb = new StringBuilder()
                .append(TSLog.header(Application.FgBiGfp("") + action));
        List<Geofence> geo = event.getTriggeringGeofences();
        for (Geofence g : geo) {
            sb.append(TSLog.boxRow(g.getRequestId()));
        }
        sb.append(Application.FgBiGfp(""));
        TSLog.logger.info(sb.toString());

        Location triggeredLocation = event.getTriggeringLocation();
        this.a(triggeredLocation);

        TSConfig config = TSConfig.getInstance(a_3);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(a_3);
        TSLocationManager tsLocationManager = TSLocationManager.getInstance(a_3);

        Bundle extras       = triggeredLocation.getExtras();
        boolean isMoving    = config.getIsMoving();
        extras.putBoolean(Application.FgBiGfp(""), isMoving);
        float odometer      = config.getOdometer();
        extras.putFloat(Application.FgBiGfp(""), odometer);

        EventBus.getDefault().post(new TSLocation(a_3, triggeredLocation, ActivityRecognitionService.getLastActivity(), tsLocationManager.getCurrentLocationProvider()));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            TSGeofence tsGeofence = geofenceDAO.find(geofence.getRequestId());
            if (tsGeofence == null) {
                TSLog.logger.error(Application.FgBiGfp("") + geofence.getRequestId());
                a(1000L);
                continue;
            }
            TSLocation tsLocation = new TSLocation(a_3, triggeredLocation, ActivityRecognitionService.getLastActivity());
            GeofenceEvent gEvent = new GeofenceEvent(event, tsGeofence, tsLocation);

            // Persist the event's location
            this.a(gEvent.getLocation());
            EventBus.getDefault().post(gEvent);
        }
    }

    private void a(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(a_3);

        // Nothing is persisted when maxRecordsToPersist is 0.
        if (!config.shouldPersist(tsLocation) || config.getMaxRecordsToPersist() == 0) {
            a(1000L);
            return;
        }

        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // Hand the location to the persist subscriber.
            if (PluginManager.getInstance().isEnabled(a_3)) {
                EventBus.getDefault().post(new PersistEvent(a_3, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.FgBiGfp("")));
            }
        } else {
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                a(1000L);
                return;
            }
            if (LocationDAO.getInstance(a_3).persist(tsLocation)) {
                // If configured, sync the persisted location
                TSConfig tsConfig = TSConfig.getInstance(a_3);

                if (tsConfig.getAutoSync()) {
                    BackgroundGeolocation tsLocationManager = BackgroundGeolocation.getInstance(a_3);
                    // Stop the background task 1s after the sync finishes.
                    tsLocationManager.sync(new TSSyncCallback() {
                        @Override
                        public void onFailure(String s) {
                            a.this.a(1000L);
                        }

                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            a.this.a(1000L);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.FgBiGfp("") + tsLocation));
            }
        }

        a(1000L);
    }
}
