package com.dorbefen.locationmanager.access;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the app may use location: fine or coarse location granted, kept until {@link #reset(Context)}.
 */
public class AccessManager {
    private static Boolean allowed = null;

    public static synchronized boolean isAllowed(Context context) {
        if (allowed == null) {
            allowed = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return allowed;
    }

    public static synchronized void reset(Context context) {
        allowed = null;
    }
}
