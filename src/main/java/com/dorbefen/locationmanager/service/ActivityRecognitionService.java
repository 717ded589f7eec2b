package com.dorbefen.locationmanager.service;

import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionService {
    /// Nothing here recognizes activities: the activity known is UNKNOWN.
    private static final DetectedActivity activity = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    /// @return the activity last known.
    public static DetectedActivity getLastActivity() {
        return activity;
    }
}
