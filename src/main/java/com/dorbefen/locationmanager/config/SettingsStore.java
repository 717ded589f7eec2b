/*
 * Keeps the location-tracking configuration in static fields and mirrors it in SharedPreferences.
 * The list settingEntries drives three loops over every entry: loadDefaults writes defaults,
 * loadFromJson applies a JSONObject config, and exportSettings reads stored values back. Each
 * SettingEntry carries a key, a kind code from 0 to 6, a default, an optional minimum, an optional
 * handler method name, and sticky and skipJson flags. Values reach fields by reflection:
 * invokeHandler may transform a value, then setFieldValue assigns it to the declared field named
 * by the key. verifySignature compares a digest of the package name with a manifest meta-data
 * value and posts a SettingsFailureEvent when they differ.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.access.AccessManager;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares one configuration. setFieldValue
 * depends on the setting field names below matching SettingEntry keys exactly.
 */
public class SettingsStore {

    public static final String             prefsName                   = Application.FgBiGfp("");
    public static final String             logTag                      = Application.FgBiGfp("");
    public static final String             logPrefix                   = Application.FgBiGfp("");
    public static final String             headerName                  = Application.FgBiGfp("");

    public static final long minIntervalSec = 5L;
    public static final float maxAccuracyMeters = 100.0f;
    public static final long maxTimeoutMs = 10000L;
    public static final int batteryThreshold = 75;
    public static final boolean falseFlag = false;
    public static final int initialCount = 0;
    public static final boolean disabledFlag = false;
    public static final int defaultPriority = 1;
    public static final int unsetValue = -1;
    public static final boolean enabledFlag = true;
    public static final boolean dryRun = false;
    public static final int noneValue = -1;
    public static final boolean verbose = false;
    public static final boolean allowBackground = true;
    public static final boolean verboseFlag = false;
    public static final boolean legacyMode = false;
    public static final int unsetPriority = -1;
    public static final boolean strictMode = false;
    public static final int heartbeatSec = 5;
    public static final int minFreq = 3;
    public static final int zeroLevel = 0;
    public static final long retryDelayMs = 1000L;
    public static final long tenSecondMs = 10000L;
    public static final long oneSecondMs = 1000L;
    public static final boolean useAltProvider = true;
    public static final boolean forceRetry = false;
    public static final long zeroTime = 0L;
    public static final int defaultBatchLimit = 25;

    /**
     * From here down are the live setting values. setFieldValue assigns them by name, so renaming
     * one breaks the reflective lookup for its key. They are boxed and stay null until
     * loadDefaults or loadFromJson assigns them. The getters that return primitives throw
     * NullPointerException while a field is still null.
     */
    public static Long lastFixTime;
    public static Integer maxRetries;
    public static ArrayList<Integer> providerIds;
    public static Boolean debugMode;
    public static Integer heartbeatInterval;
    public static Long   geofenceTimeout;
    public static Boolean stopOnTerminate;
    public static Boolean startOnBoot;
    public static Integer locationUpdateInterval;
    public static Integer stopTimeout;
    public static String httpUrl;
    public static String userAgent;
    public static Boolean tracking;
    public static Integer maxRecords;
    public static Boolean autoSync;
    public static Integer retryCount;
    public static JSONObject extrasJson;
    public static JSONObject geofenceJson;
    public static JSONObject providerJson;
    public static String license;
    public static String accountToken;
    public static String licenseKey;
    public static String httpMethod;
    public static Integer notificationPriority;
    public static Long lastSyncTime;
    public static Boolean batchSync;
    public static Boolean   useHeartbeat;
    public static Boolean foregroundService;
    public static Integer locationUpdateDistance;
    public static Boolean headless;
    public static Boolean periodicMode;
    public static Boolean persistLocations;
    public static Boolean locationAuthorized;
    public static Boolean autoStart;
    public static Boolean debugNotifications;
    public static Integer notificationId;
    public static Boolean oreoOrLater;
    public static Boolean stopDetection;
    public static Integer notificationIcon;
    public static Boolean forceReload;
    public static String notificationText;
    public static String notificationTitle;
    public static String notificationChannel;
    public static Boolean persistEnabled;
    public static String authorizationToken;
    public static Float  distanceThreshold;
    public static String appId;
    public static Float     distanceFilter;
    public static String appIdOverride;
    public static Integer maxBatchSize;
    public static String notificationSubtitle;
    public static Float accuracy;
    public static JSONArray providers;
    public static Long activityInterval;
    public static String deviceToken;
    public static Long fastestInterval;
    public static Boolean requestLocationUpdates;
    public static Integer desiredAccuracy;
    public static String clientId;
    public static Long updateInterval;
    public static Integer maxRetryInterval;
    public static Boolean moving;
    public static Float speedFactor;
    public static Boolean logEnabled;

    /**
     * Every method that reads or writes preferences dereferences this field, so it must hold a
     * SharedPreferences before loadDefaults, loadFromJson, exportSettings or any persisting setter
     * runs.
     */
    private static SharedPreferences prefs;

    public static final String emptyNote                    = "";
    public static final String eventPrefix                  = "";
    public static final String headerText                   = Application.FgBiGfp("");
    public static final String eventSuffix                  = "";
    public static final String logSuffix                    = "";
    public static final String footerText                   = Application.FgBiGfp("");
    private static final String internalTag                 = Application.FgBiGfp("");
    public static final String labelText                    = Application.FgBiGfp("");
    public static final String blankValue                   = "";
    public static final String blankKey                     = "";
    public static final String noteText                     = Application.FgBiGfp("");
    public static final Float accuracyLimit                 = 100.0f;

    /**
     * The order of this list decides the order in which the loaders run handlers and assign
     * fields.
     */
    public static ArrayList<SettingEntry> settingEntries = new ArrayList<SettingEntry>();
    /**
     * loadFromJson clears this list and refills it on each call. A key is added before its value
     * is parsed, so a key stays listed even when parsing fails or its value is replaced by a
     * default or a minimum.
     */
    public static ArrayList<String> loadedKeys = new ArrayList<String>();
    /**
     * Read by isActive, and changed only through setSettingsLocked.
     */
    private static boolean settingsLocked = false;
    /**
     * Set by markInitialized when verifySignature obtains a digest. It is one of the three flags
     * that initSettings requires before it skips loadDefaults.
     */
    private static boolean initialized = false;
    private static boolean pendingFlag = false;
    private static boolean migrated = false;
    /**
     * Set by readMetaDataKey only when the manifest meta-data value is present.
     */
    private static boolean hasMetaData = false;
    /**
     * Refreshed at the start of each verifySignature call and read by reportFailure to choose
     * which text to emit.
     */
    private static boolean debuggable = false;
    /**
     * Becomes true at the end of the first loadFromJson, even if some entries failed to parse.
     */
    private static boolean loaded = false;

    public static final Float       minDistance             = 10.0f;
    public static final Integer     defaultTimeout          = 60;
    public static final Float       defaultScale            = 1.0f;
    public static final Integer     batchLimit              = 25;
    public static final Boolean     defaultFlag             = false;
    public static final Integer     noRetries               = 0;
    public static final Integer     minuteMs                = 60000;
    /**
     * This is the same Integer as noRetries, so its value is 0.
     */
    public static final Integer     fallbackRetries         = noRetries;
    public static final String      emptyName               = null;

    public static Boolean startupFlag = defaultFlag;
    /**
     * These are initial values only. loadFromJson passes the current values to TSLog after
     * applying a config, and does so through the unboxing getters.
     */
    public static Integer logLevel = 5;
    public static Integer maxLogHistory = 3;


    private static boolean isOreoOrLater() {
        // The result is cached in oreoOrLater as a side effect, so that field stays null until
        // this method runs once.
        oreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        return oreoOrLater;
    }

    private static boolean getBatchSync() {
        // Unboxing a null batchSync throws NullPointerException, and every other getter here that
        // returns a primitive behaves the same way.
        return batchSync;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static String getLicenseKey() {
        // An empty licenseKey counts as absent and gives null, while a null licenseKey throws
        // NullPointerException from isEmpty.
        return !licenseKey.isEmpty() ? licenseKey : null;
    }

    private static JSONObject getGeofenceJson() {
        return geofenceJson;
    }

    private static String getDeviceToken() {
        return deviceToken;
    }

    private static Integer getNotificationId() {
        return notificationId;
    }

    private static String getUserAgent() {
        // A null userAgent is replaced by a fixed string from Application.FgBiGfp, but the field
        // itself is left null.
        return (userAgent != null) ? userAgent : Application.FgBiGfp("");
    }

    private static String getLicense() {
        return license;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }

    private static boolean getForceReload() {
        return forceReload;
    }

    private static String getAccountToken() {
        return !accountToken.isEmpty() ? accountToken : null;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static long getActivityInterval() {
        return activityInterval;
    }

    private static String getHttpMethod() {
        // The method accepts two method strings, compared without regard to case. Any other value
        // is logged and replaced by a fixed value, which is written back into httpMethod, so later
        // calls return it without another warning. A null httpMethod throws NullPointerException.
        if (!httpMethod.equalsIgnoreCase(Application.FgBiGfp("")) && !httpMethod.equalsIgnoreCase(Application.FgBiGfp(""))) {
            TSLog.logger.warn(TSLog.warn(Application.FgBiGfp("") + httpMethod));
            httpMethod = Application.FgBiGfp("");
        }
        return httpMethod;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxLogHistory() {
        return maxLogHistory;
    }

    private static int getRetryCount() {
        return retryCount;
    }

    private static int getLocationUpdateInterval() {
        return locationUpdateInterval;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static String getAuthorizationToken() {
        return authorizationToken;
    }

    private static String getAppId() {
        return appId;
    }

    private static String getNotificationSubtitle() {
        return notificationSubtitle;
    }

    private static Integer getNotificationIcon() {
        return notificationIcon;
    }

    private static String resolveAppId() {
        // A non-empty appIdOverride takes precedence, and otherwise appId is returned, which may
        // itself be null.
        return !appIdOverride.isEmpty() ? appIdOverride : appId;
    }

    private static float scaleDistance(float distance) {
        // A non-positive distance, or the moving state, returns distanceFilter unscaled.
        if ((distance <= 0) || getMoving()) {
            return distanceFilter;
        }
        int bucketSize = 5;
        // Round to the nearest bucket of 5.
        float normalized = (float) (Math.floor(distance / (double) bucketSize + 0.5) * bucketSize / bucketSize);
        // The trailing multiply and divide by bucketSize cancel, so normalized is the rounded
        // count of 5-unit buckets rather than a distance. For example, 12 gives floor(2.4 + 0.5) =
        // 2, and 13 gives floor(2.6 + 0.5) = 3.
        float magnitude = normalized < 0 ? 0 : normalized;
        // With distanceFilter 10, speedFactor 0.5 and magnitude 3, the result is 10 + 10 × 0.5 × 3
        // = 25. A null speedFactor throws NullPointerException here.
        return distanceFilter + (distanceFilter * speedFactor * magnitude);
    }

    private static long getLastFixTime() {
        return lastFixTime;
    }

    private static Boolean isLoadedKey(String key) {
        // Reports whether the most recent loadFromJson call supplied this key.
        return loadedKeys.contains(key);
    }

    /**
     * Reads the stored value for one entry using the kind codes that writeValue uses. A stored
     * value of another type makes SharedPreferences throw ClassCastException, and so does a
     * default of the wrong wrapper type. In both cases the entry's default is returned after a
     * warning. A kind outside 0 to 6 returns null.
     */
    private static Object readSetting(SettingEntry setting) {
        Object result = null;
        try {
            switch (setting.kind) {
                case 0: // String
                    // A string entry's default is converted with toString, and a null default
                    // stays null.
                    return prefs.getString(setting.key, (setting.defaultValue != null) ? setting.defaultValue.toString() : null);
                case 1: // Integer
                    return prefs.getInt(setting.key, (Integer)setting.defaultValue);
                case 2: // Float
                    return prefs.getFloat(setting.key, (Float) setting.defaultValue);
                case 3: // Boolean
                    return prefs.getBoolean(setting.key, (Boolean) setting.defaultValue);
                case 4: // Long
                    return prefs.getLong(setting.key, (Long) setting.defaultValue);
                case 5: // JSONObject
                    try {
                        // Stored JSON text is parsed again here. Unparseable text breaks out of
                        // the switch with an empty JSONObject. A null default for kinds 5 and 6 is
                        // dereferenced by toString.
                        return new JSONObject(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.FgBiGfp("") + setting.key));
                        e.printStackTrace();
                        result = new JSONObject();
                    }
                    break;
                case 6: // JSONArray
                    try {
                        return new JSONArray(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.FgBiGfp("") + setting.key));
                        e.printStackTrace();
                        result = new JSONArray();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.FgBiGfp("") + setting.key + Application.FgBiGfp("")));
            result = setting.defaultValue;
        }
        return result;
    }

    /**
     * If a handler is defined for the setting entry, invoke it (passing through the value read from SharedPreferences)
     * @return Object Return value from the handler or the incoming value.
     */
    private static Object invokeHandler(Object value, SettingEntry setting) {
        // A null value is replaced by the default before any handler sees it, so a handler never
        // receives null unless the default is null.
        Object finalValue = (value != null) ? value : setting.defaultValue;
        if (setting.methodName == null) return finalValue;
        Method method = null;
        try {
            switch(setting.kind) {
                case 0:
                    // Class.getMethod finds only public methods, matched by the exact wrapper
                    // parameter type. A handler declared with int instead of Integer, or a private
                    // one, raises NoSuchMethodException.
                    method = SettingsStore.class.getMethod(setting.methodName, String.class);
                    break;
                case 1:
                    method = SettingsStore.class.getMethod(setting.methodName, Integer.class);
                    break;
                case 2:
                    method = SettingsStore.class.getMethod(setting.methodName, Float.class);
                    break;
                case 4:
                    method = SettingsStore.class.getMethod(setting.methodName, Long.class);
                    break;
            }
            // Kinds 3, 5 and 6 have no lookup case, so an entry of those kinds that names a
            // handler returns its default instead of the value. Method.invoke ignores the receiver
            // argument for static methods.
            return (method != null) ? method.invoke(SettingsStore.class, finalValue) : setting.defaultValue;

        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // After a lookup or invocation failure has been logged, null is returned, and
        // setFieldValue then stores null in the field.
        return null;
    }

    /**
     * Reads the setting's value from the config, falling back to its default when the value is JSON null
     * and raising it to the setting's minimum when it falls below.
     */
    private static Object parseJsonValue(JSONObject config, SettingEntry setting) throws JSONException {
        // JSONObject.get throws when the key is missing, so callers must check has first, as
        // loadFromJson does.
        Object value = config.get(setting.key);
        // This test relies on JSONObject.NULL reporting equality with null.
        if (value.equals(null)) return setting.defaultValue;

        try {
            // The coercions follow org.json rules: getInt, getLong and getDouble accept numeric
            // strings and truncate fractions for the integer kinds. Kinds 0, 5 and 6 keep the raw
            // object unconverted.
            switch (setting.kind) {
                case 3:
                    value = config.getBoolean(setting.key);
                    break;
                case 1:
                    value = config.getInt(setting.key);
                    break;
                case 2:
                    value = (float)config.getDouble(setting.key);
                    break;
                case 4:
                    value = config.getLong(setting.key);
                    break;
            }
        } catch (JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.FgBiGfp("") + setting.key + Application.FgBiGfp("") + value + Application.FgBiGfp("") + setting.defaultValue + Application.FgBiGfp("")));
            return setting.defaultValue;
        }

        // Check min value for numerical values
        if (setting.minValue == null) return value;

        // minValue must use the same wrapper type as the kind, or the cast throws
        // ClassCastException. Entries of other kinds are never below their minimum. For example,
        // kind 1 with minimum 10 and value 5 becomes 10, with a warning.
        boolean belowMin =
            setting.kind == 1 ? ((Integer) value) < ((Integer) setting.minValue) :
            setting.kind == 4 ? ((Long) value) < ((Long) setting.minValue) :
            setting.kind == 2 && ((Float) value) < ((Float) setting.minValue);

        Object correctedValue = belowMin ? setting.minValue : null;

        if (correctedValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.FgBiGfp("") + setting.key + Application.FgBiGfp("") + value + Application.FgBiGfp("") + correctedValue));
            value = correctedValue;
        }
        return value;
    }
    /**
     * Persist lastSyncTime to SharedPreferences
     */
    private static void setLastSyncTime(final long time) {
        // The key comes from Application.FgBiGfp. apply writes asynchronously, so the value in
        // memory is current before the write reaches disk.
        SettingsStore.lastSyncTime = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.FgBiGfp(""), lastSyncTime);
        editor.apply();
    }

    /**
     * Persist forceReload to SharedPreferences
     */
    private static void setForceReload(final Boolean reload) {
        SharedPreferences.Editor editor = prefs.edit();
        SettingsStore.forceReload = reload;
        // Unboxing a null reload throws NullPointerException here, after the field has already
        // been set.
        editor.putBoolean(Application.FgBiGfp(""), forceReload);
        editor.apply();
    }

    private static void setDistanceThreshold(final Float distance) {
        SettingsStore.distanceThreshold = distance;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.FgBiGfp(""), distanceThreshold);
        editor.apply();
    }

    private static void setHeartbeatInterval(final Integer seconds) {
        // Unlike the neighbouring setters, this one updates only memory and writes nothing to
        // SharedPreferences.
        SettingsStore.heartbeatInterval = seconds;
    }

    private static void writeValue(Object value, SettingEntry setting, SharedPreferences.Editor editor) {
        // Each case uses the same kind codes as readSetting. For kinds 1 to 4 a null value throws
        // NullPointerException when it is unboxed.
        switch (setting.kind) {
            case 2:
                editor.putFloat(setting.key, (Float) value); break;
            case 4:
                editor.putLong(setting.key, (Long)value); break;
            case 1:
                editor.putInt(setting.key, (Integer)value); break;
            case 0:
                // For a null string, Editor.putString behaves as remove, so the key disappears
                // from the preferences.
                editor.putString(setting.key, (value != null) ? value.toString() : null); break;
            case 3:
                editor.putBoolean(setting.key, (Boolean)value); break;
            case 5:
                // JSON values are stored as their text so that readSetting can parse them back.
                editor.putString(setting.key, value.toString()); break;
            case 6:
                editor.putString(setting.key, value.toString());
        }
    }

    private static void reportFailure(String header, String message) {
        // In a debuggable build the caller's header and message are replaced by fixed texts, and
        // the posted event carries those replacements too.
        if (debuggable) {
            header = Application.FgBiGfp("");
            message = Application.FgBiGfp("");
        }
        String msg = TSLog.header(header) +
                TSLog.boxRow(message);

        Log.i(Application.FgBiGfp(""), msg);
        // The event is posted to the default EventBus, so any subscriber to SettingsFailureEvent
        // is notified.
        EventBus.getDefault().post(new SettingsFailureEvent(header, message));
    }

    private static void loadFromJson(JSONObject config) {
        loadedKeys.clear();

        // Persist config to SharedPreferences.
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0, len = settingEntries.size(); i<len; i++) {
            SettingEntry setting = settingEntries.get(i);
            // Keys that are absent from the config, or marked skipJson, keep their current field
            // value and stored value.
            if (setting.skipJson || !config.has(setting.key)) continue;

            try {
                // Mark this key is being loaded from the config.
                loadedKeys.add(setting.key);
                // Read key from JSONObject.
                Object result = parseJsonValue(config, setting);
                // Assign the handler's result (or the value itself when there is no handler) to the static field.
                setFieldValue(invokeHandler(result, setting), setting);
                // Write the value read from the config to SharedPreferences
                writeValue(result, setting, editor);
            } catch (JSONException e) {
                // A JSONException skips only this entry, and the loop goes on with the rest.
                e.printStackTrace();
            }
        }
        // Update TSLog settings.
        TSLog.setLogLevel(getLogLevel());
        // These calls come after the loop, so a logLevel or maxLogHistory value in the config
        // takes effect immediately.
        TSLog.setMaxHistory(getMaxLogHistory());

        // All writes from this pass are committed together in one apply.
        editor.apply();
        loaded = true;
    }

    private static void setSettingsLocked(final boolean locked) {
        settingsLocked = locked;
    }

    private static boolean verifyApp(Context context) {
        return verifySignature(context);
    }

    private static String getNotificationChannel() {
        return notificationChannel;
    }

    /**
     * Maps a configured value onto one of the codes 100, 102, 104 or 105; unrecognized values map to 102.
     */
    private static Integer mapErrorCode(final Integer code) {
        Integer mappedCode;
        // A null code throws NullPointerException when the switch unboxes it. Examples: -1 gives
        // 100, 100 gives 104, 3000 gives 105, and 7 gives 102.
        switch(code) {
            case -2:
            case -1:
            case 0:
                mappedCode = 100;
                break;
            case 100:
                mappedCode = 104;
                break;
            case 1000:
            case 3000:
                mappedCode = 105;
                break;
            default:
                mappedCode = 102;
                break;
        }
        return mappedCode;
    }

    /**
     * Values in the range -2..2 are returned as they are; any other value is passed through unchanged.
     */
    private static Integer normalizePriority(final Integer priority) {
        // A null priority throws NullPointerException when the switch unboxes it.
        switch (priority) {
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
                return priority;
            default:
                return priority;
        }
    }

    private static void setDistanceFilter(float distanceFilter) {
        SettingsStore.distanceFilter = distanceFilter;
    }

    private static void initSettings(Context context) {
        // On the migrated path only verifySignature runs, and its result is discarded.
        if (migrated) {
            verifySignature(context);
        } else if (!isDebuggable(context)) {
            // Outside debug builds, load defaults unless every startup flag is already set.
            if (!initialized || !pendingFlag || !hasMetaData) {
                loadDefaults();
            }
        }
    }

    private static void setFieldValue(Object result, SettingEntry setting) {
        try {
            // getDeclaredField finds private fields too, but without setAccessible only the public
            // setting fields can be written. A value whose type does not match the field raises
            // IllegalArgumentException, and that exception is not caught here.
            Field field = SettingsStore.class.getDeclaredField(setting.key);
            // Field.set ignores its object argument for a static field, so passing the Field
            // object has no effect.
            field.set(field, result);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.FgBiGfp("") + setting.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.FgBiGfp("") + setting.key));
            e.printStackTrace();
        }
    }

    private static void setNotificationTitle(String value) {
        SettingsStore.notificationTitle = value;
        SharedPreferences.Editor editor = prefs.edit();
        // The value is persisted under a fixed key, separately from the SettingEntry mechanism.
        editor.putString(Application.FgBiGfp(""), notificationTitle);
        editor.apply();
    }

    private static void setStopDetection(final boolean enabled) {
        SettingsStore.stopDetection = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        // The primitive parameter is boxed into stopDetection, so this setter cannot store null.
        editor.putBoolean(Application.FgBiGfp(""), enabled);
        editor.apply();
    }

    private static boolean getLogEnabled() {
        return logEnabled;
    }

    private static String getNotificationText() {
        return notificationText;
    }

    /**
     * @return true when tracking is on and settings are not locked
     */
    private static boolean isActive() {
        // A null tracking throws NullPointerException even when the settings are locked.
        return (tracking && !settingsLocked);
    }

    private static String readMetaDataKey(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // ApplicationInfo.metaData is null when the manifest declares no meta-data, and the
            // NullPointerException that follows is not caught.
            String token = ai.metaData.getString(Application.FgBiGfp(""));
            if (token == null) {
                return null;
            }
            hasMetaData = true;
            return token;
        } catch (PackageManager.NameNotFoundException e) {}
        return null;
    }

    private static void setHttpUrl(String value) {
        SettingsStore.httpUrl = value;
    }

    private static void setPersistEnabled(boolean enabled) {
        SettingsStore.persistEnabled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.FgBiGfp(""), enabled);
        editor.apply();
    }

    private static Float getDistanceThreshold() {
        return distanceThreshold;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    /**
     * Parses a delimited list of names into their integer codes; unknown names are logged and skipped.
     */
    private static ArrayList<Integer> parseProviders(final String providerTokens) {
        ArrayList<Integer> providers = new ArrayList<Integer>();
        // The input is stripped of one pattern and split on another. A null argument throws
        // NullPointerException.
        List<String> tokens = Arrays.asList(providerTokens.replaceAll(Application.FgBiGfp(""), "").split(Application.FgBiGfp("")));

        for (String token : tokens) {
            int provider;
            // Five names are matched without regard to case and mapped to the codes 0, 1, 2, 8 and
            // 7. Input order and duplicates are kept in the result.
            if      (token.equalsIgnoreCase(Application.FgBiGfp(""))) {
                provider = 0;
            } else if (token.equalsIgnoreCase(Application.FgBiGfp(""))) {
                provider = 1;
            } else if (token.equalsIgnoreCase(Application.FgBiGfp(""))) {
                provider = 2;
            } else if (token.equalsIgnoreCase(Application.FgBiGfp(""))) {
                provider = 8;
            } else if (token.equalsIgnoreCase(Application.FgBiGfp(""))) {
                provider = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.FgBiGfp("") + token));
                continue;
            }
            providers.add(provider);
        }
        return providers;
    }

    /**
     * @return true if the app is debuggable
     */
    private static boolean isDebuggable(Context context) {
        String pkg = context.getPackageName();
        try {
            // The name of a static int constant on ApplicationInfo is looked up by reflection.
            // getInt ignores its object argument because the field is static.
            Field FLAG_DEBUGGABLE = ApplicationInfo.class.getDeclaredField(Application.FgBiGfp(""));
            int flags = context.getPackageManager().getApplicationInfo(pkg, 0).flags;
            int DEBUGGABLE = FLAG_DEBUGGABLE.getInt(FLAG_DEBUGGABLE);
            // The result is true when that constant's bit is set in the application flags.
            return (0 != (flags & DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        // Every lookup failure counts as a non-debuggable build, and in that case initSettings
        // continues on to loadDefaults.
        return false;
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    private static boolean getAutoSync() {
        return autoSync;
    }

    public static boolean canUseLocation(Context context) {
        // Access decisions are delegated to AccessManager.
        return AccessManager.isAllowed(context);
    }

    private static boolean isStopTimeoutEnabled() {
        // Both conditions must hold. For example, startOnBoot true with stopTimeout 0 gives false.
        // A null stopTimeout throws NullPointerException.
        return startOnBoot && stopTimeout != 0;
    }

    private static Integer getMaxRetryInterval() {
        return maxRetryInterval;
    }

    public static void reconfigure(Context context) {
       AccessManager.reset(context);
    }

    private static JSONArray getProviders() {
        return providers;
    }

    private static String getClientId() {
        return clientId;
    }

    /**
     * Compares a digest of the package name against the value stored in the manifest meta-data.
     * Any mismatch or missing value is reported through {@link #reportFailure(String, String)}.
     */
    private static boolean verifySignature(Context context) {
        // debuggable is refreshed first so that reportFailure uses the current build state.
        debuggable = isDebuggable(context);
        String title;

        String pkg = context.getPackageName();
        String sig = readMetaDataKey(context);

        if (sig == null) {
            title = Application.FgBiGfp("");
            // Without a meta-data value, both the title and the reported package text are replaced
            // by fixed strings.
            pkg = Application.FgBiGfp("");
        } else {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance(Application.FgBiGfp(""));
            } catch (Exception e) {
                // No digest available: report the failure below.
            }
            if (md != null) {
                // The initialized flag is set as soon as a digest exists, whether or not the
                // comparison that follows succeeds.
                markInitialized();
                try {
                    byte[] signature = md.digest((pkg + Application.FgBiGfp("") + Application.FgBiGfp("")).getBytes(Application.FgBiGfp("")));
                    // The digest is read as a positive BigInteger. The format pattern is built
                    // around a width of twice the digest's byte count, and the result is compared
                    // with the meta-data value without regard to case.
                    String signed = String.format(Application.FgBiGfp("") + signature.length * 2 + Application.FgBiGfp(""), new BigInteger(1, signature));
                    if (signed.equalsIgnoreCase(sig)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.FgBiGfp("")));
                }
            }
            // A mismatch or a digest error reaches this point, and the real package name is then
            // reported.
            title = Application.FgBiGfp("");
        }
        reportFailure(title, pkg);
        return false;
    }

    private static boolean getPersistEnabled() {
        return persistEnabled;
    }

    private static boolean getStartupFlag() {
        return startupFlag;
    }

    private static boolean getForegroundService() {
        return foregroundService;
    }

    private static long getUpdateInterval() {
        return updateInterval;
    }

    /**
     * Export all currently-stored settings to a JSONObject
     */
    private static JSONObject exportSettings() {
        JSONObject json = new JSONObject();

        for (int i = 0, len = settingEntries.size(); i < len; i++) {
            SettingEntry setting = settingEntries.get(i);
            // Only entries that already exist in preferences are exported, so entries that were
            // never written do not appear in the JSON.
            if (!prefs.contains(setting.key)) continue;

            Object value = readSetting(setting);

            if (setting.kind == 2) {
                // Floats are widened through their text form, so 0.1f exports as 0.1 rather than
                // 0.10000000149011612.
                value = Double.valueOf(value.toString());
            }
            try {
                // JSONObject.put rejects NaN and infinite numbers with JSONException, which is
                // logged here while that key is skipped.
                json.put(setting.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.FgBiGfp("") + setting.key + Application.FgBiGfp("")), e);
            }
        }
        return json;
    }

    private static Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static float getAccuracy() {
        return accuracy;
    }

    private static Integer getLocationUpdateDistance() {
        return locationUpdateDistance;
    }

    private static boolean getSettingsLocked() {
        return settingsLocked;
    }

    private static boolean getStopOnTerminateFlag() {
        return stopOnTerminate;
    }

    private static boolean getMoving() {
        return moving;
    }

    private static boolean getUseHeartbeat() {
        return useHeartbeat;
    }

    private static boolean getDebugMode() {
        return debugMode;
    }

    private static long getGeofenceTimeout() {
        return geofenceTimeout;
    }

    private static float getDistanceFilter() {
        return distanceFilter;
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static float getSpeedFactor() {
        return speedFactor;
    }

    private static ArrayList<Integer> getProviderIds() {
        return providerIds;
    }

    private static boolean getRequestLocationUpdates() {
        return requestLocationUpdates;
    }

    private static String getHttpUrl() {
        return httpUrl;
    }

    private static boolean getStopDetection() {
        return stopDetection;
    }

    private static void resetState() {
    }

    private static JSONObject getProviderJson() {
        return providerJson;
    }

    public static boolean getLoaded() {
        return loaded;
    }

    private static long getFastestInterval() {
        return fastestInterval;
    }

    private static boolean hasDefaultTitle() {
        // The title is compared with a fixed string without regard to case, and a null
        // notificationTitle throws NullPointerException.
        return notificationTitle.equalsIgnoreCase(Application.FgBiGfp(""));
    }

    private static boolean getLocationAuthorized() {
        return locationAuthorized;
    }

    private static void logSettings() {
        // The buffer starts at 4096 characters and grows as needed.
        StringBuffer msg = new StringBuffer(4096);
        msg.append(TSLog.header(Application.FgBiGfp("")));

        try {
            // The exported settings are indented by two spaces. A JSONException leaves only the
            // header and the footer in the message.
            msg.append(exportSettings().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        msg.append(Application.FgBiGfp(""));
        TSLog.logger.info(msg.toString());
    }

    private static boolean getPersistLocations() {
        return persistLocations;
    }

    /**
     * Assign defaults for settings not yet stored, or for every non-sticky setting.
     */
    private static void loadDefaults() {
        // Persist config to SharedPreferences.
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0, len = settingEntries.size(); i<len; i++) {
            SettingEntry setting = settingEntries.get(i);

            // A sticky entry that is already stored is skipped entirely, so both its stored value
            // and its static field stay as they were.
            if (!prefs.contains(setting.key) || !setting.sticky) {
                // Update static field with the handler's result for the default.
                setFieldValue(invokeHandler(setting.defaultValue, setting), setting);
                // Write default to SharedPreferences.
                writeValue(setting.defaultValue, setting, editor);
            }
        }
        // All default writes from this pass are committed together in one apply.
        editor.apply();
    }

    private static boolean getAutoStart() {
        return autoStart;
    }

    /**
     * Called once a digest is available for signature verification
     */
    private static void markInitialized() {
        // verifySignature calls this only after a digest instance has been obtained.
        initialized = true;
    }

    private static boolean getHeadless() {
        return headless;
    }

    private static boolean getPeriodicMode() {
        return periodicMode;
    }

    private static boolean getDebugNotifications() {
        return debugNotifications;
    }
}
