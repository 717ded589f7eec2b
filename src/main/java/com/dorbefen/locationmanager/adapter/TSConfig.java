/*
 * Singleton holding every setting in one in-memory JSONObject, read from SharedPreferences once
 * when first built. Each setter writes a single key through set, which saves the whole object back
 * as a string. Getters read with opt calls and fall back to fixed defaults when a key is missing
 * or of the wrong type. set and the getters share the instance lock.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's config: one JSON object kept in SharedPreferences, each setting under its plain key.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PREFS_KEY = "config";

    private static TSConfig instance = null;

    private final SharedPreferences prefs;
    private final JSONObject config;

    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // When nothing is stored yet it reads as "{}", so every getter returns its default; a
            // stored string that fails to parse also starts empty.
            stored = new JSONObject(prefs.getString(PREFS_KEY, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            stored = new JSONObject();
        }
        config = stored;
    }

    private synchronized void set(String key, Object value) {
        try {
            config.put(key, value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        // Saves even when the put failed, which writes the previous state; apply writes to disk
        // asynchronously.
        prefs.edit().putString(PREFS_KEY, config.toString()).apply();
    }

    public synchronized void updateWithJSONObject(JSONObject json) {
        // This merges: only keys present in json are written, other keys keep their values, and
        // each key triggers its own save.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            set(key, json.opt(key));
        }
    }

    public synchronized boolean getEnabled() { return config.optBoolean("enabled", false); }

    public void setEnabled(boolean enabled) { set("enabled", enabled); }

    /// 1: track locations, 0: geofences only.
    public synchronized int getTrackingMode() { return config.optInt("trackingMode", 1); }

    public void setTrackingMode(int trackingMode) { set("trackingMode", trackingMode); }

    public synchronized boolean getIsMoving() { return config.optBoolean("isMoving", false); }

    public void setIsMoving(boolean isMoving) { set("isMoving", isMoving); }

    /// @return the plugin handling the event, 0 when none.
    public synchronized int getPluginForEvent(String event) { return config.optInt("plugin:" + event, 0); }

    public void setPluginForEvent(int plugin, String event) { set("plugin:" + event, plugin); }

    /**
     * Stored as a double in JSON and narrowed to float here.
     */
    public synchronized float getOdometer() { return (float) config.optDouble("odometer", 0); }

    /// -1: no limit.
    public synchronized int getMaxRecordsToPersist() { return config.optInt("maxRecordsToPersist", -1); }

    public synchronized int getMaxDaysToPersist() { return config.optInt("maxDaysToPersist", 1); }

    public synchronized boolean getPersist() { return config.optBoolean("persist", true); }

    public synchronized boolean getAutoSync() { return config.optBoolean("autoSync", false); }

    public synchronized String getUrl() { return config.optString("url", ""); }

    /**
     * Returns the stored object itself when present, so a caller that modifies it changes the
     * in-memory config without saving it. Otherwise it returns a fresh empty object.
     */
    public synchronized JSONObject getParams() {
        JSONObject params = config.optJSONObject("params");
        return (params != null) ? params : new JSONObject();
    }

    /// persistMode 0 persists nothing.
    public synchronized boolean shouldPersist(TSLocation tsLocation) { return config.optInt("persistMode", 2) != 0; }
}
