/*
 * Builds, once in the constructor, a JSON form of an Android Location with its detected activity,
 * provider and bundle extras. toJson hands out that same object, so changes made by a caller show
 * in this instance, and toString serialises it. The timestamp is ISO-8601 in UTC with
 * milliseconds, so time 0 becomes "1970-01-01T00:00:00.000Z".
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the library stores and syncs it: time, coordinates, accuracy, activity, provider and extras.
 */
public class TSLocation {
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // Uses the location's own provider. The four-argument form lets a caller report a
        // different one.
        this(context, location, activity, location.getProvider());
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        // A new formatter on each call, because SimpleDateFormat must not be shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            json.put("timestamp", format.format(new Date(location.getTime())));
            json.put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy()));
            json.put("activity", new JSONObject()
                    .put("type", activity.getType())
                    .put("confidence", activity.getConfidence()));
            json.put("provider", provider);
            JSONObject extras = new JSONObject();
            Bundle bundle = location.getExtras();
            // With no bundle, "extras" is still written as an empty object.
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // JSONObject.wrap turns collections, arrays and maps into JSON types so the
                    // bundle values serialise.
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            json.put("extras", extras);
        } catch (JSONException e) {
            // Keys put before the failure stay in json, so the object can be partly filled.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
