/*
 * Holds two endpoint URLs as public string constants that other code reads directly.
 */
package edu.asu.mobile.android.test.config;

public class Config {
    public static final String MobileAppUrl = "https://mobileapp.api.example/prod/geofence";
    public static final String IvsReactionsUrl = "https://reactions.api.example/dev/emoji";
}
