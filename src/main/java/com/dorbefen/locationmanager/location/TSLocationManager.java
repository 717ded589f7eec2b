package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

public class TSLocationManager {
    private static TSLocationManager instance = null;

    private final LocationManager locationManager;

    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /// @return the best enabled provider, null when none is.
    public String getCurrentLocationProvider() {
        return locationManager.getBestProvider(new Criteria(), true);
    }

    /// @return the newest location that an enabled provider knows, null when there is none. Needs location access.
    public Location getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }
}
