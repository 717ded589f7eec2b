/*
 * Carries one Play services geofencing event together with the stored TSGeofence it matched and
 * the TSLocation made for it; GeofenceTransitionHandler posts one per matched geofence.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceEvent {
    public final GeofencingEvent event;
    public final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.event = event;
        this.geofence = geofence;
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
