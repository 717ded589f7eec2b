package com.dorbefen.locationmanager.config;

/**
 * One setting of {@link SettingsStore}: its kind (0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long,
 * 5 JSONObject, 6 JSONArray), key, default and minimum, and the handler method its value passes through.
 */
public class SettingEntry {
    public int kind;
    public String key;
    public Object defaultValue;
    public String methodName;
    public Object minValue;
    public boolean skipJson;
    public boolean sticky;
}
