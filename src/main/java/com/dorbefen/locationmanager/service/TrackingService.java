/*
 * Entry points that check location access, mark tracking enabled in the config, and report the
 * newest last known location. Each start call ends in exactly one onLocation or onError.
 * changeMode stores the mode and then runs start.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.access.AccessManager;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;

public class TrackingService {
    /// onError codes.
    public static final int LOCATION_UNKNOWN = 0;
    public static final int LOCATION_DENIED = 1;

    /// Turns tracking on and reports the last known location.
    public static void start(Context context, TSLocationCallback callback) {
        // Returns before enabling, so a denied start leaves the config disabled.
        if (!AccessManager.isAllowed(context)) {
            callback.onError(LOCATION_DENIED);
            return;
        }
        // Enabled before the lookup, so LOCATION_UNKNOWN still leaves tracking on.
        TSConfig.getInstance(context).setEnabled(true);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        Location location = locationManager.getLastLocation();
        if (location == null) {
            callback.onError(LOCATION_UNKNOWN);
        } else {
            // Reports the current best provider rather than the location's own.
            callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));
        }
    }

    /// @param trackingMode 1: locations, 0: geofences only.
    public static void changeMode(Context context, int trackingMode, TSLocationCallback callback) {
        // Saved even when start then reports LOCATION_DENIED.
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }
}
