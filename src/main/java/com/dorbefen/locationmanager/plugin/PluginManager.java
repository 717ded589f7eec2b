/*
 * Decides whether a plugin feature is enabled for the running app, and loads plugin classes by
 * reflection. isEnabled reads a plugin id from TSConfig and maps id 1 to a meta-data key.
 * verifyPackage then compares a hex digest of that key and the package name with the manifest
 * value, retrying once with a trailing known suffix removed. If that fails, a bit in
 * ApplicationInfo.flags can enable the feature instead. handleEvent records the plugin for an
 * event and then calls isEnabled again.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager {
    /**
     * Lazily created singleton: getInstance checks without a lock, and createInstance checks again
     * while holding the class lock.
     */
    private static PluginManager instance = null;
    public static final int PLUGIN_EVENT = 1;

    private static final String signaturePrefix = Application.decode("");
    private static final String signatureSeparator = Application.decode("");
    private static final String pluginPrefix = Application.decode("");

    /**
     * Maps plugin ids to the class names used by loadPlugins. Only PLUGIN_EVENT has an entry, so
     * any other id yields a null class name, and loadPlugin catches and logs whatever that causes.
     */
    private static final Map<Integer, String> classNames = new HashMap<>();

    static {
        classNames.put(PLUGIN_EVENT, Application.decode(""));
    }

    /**
     * Last package-name components that verifyPackage strips, at most once, before a second digest
     * check.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
            );

    /**
     * Sticks only once it becomes true. While it is false, each isEnabled call repeats
     * verification.
     */
    private Boolean initialized = false;
    /**
     * Null until checkApplicationFlag first runs. After that it holds either outcome, so the
     * package lookup happens only once.
     */
    private Boolean cachedFlagResult = null;

    public static PluginManager getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /// Verify calling package has a matching meta-data entry in AndroidManifest.
    private boolean verifyPackage(Context context, String key) {
        String packageName = context.getPackageName();
        String expectedDigest = getMetaDataString(context, key);
        // Missing meta-data fails at once, without any digest attempt.
        if (expectedDigest == null) {
            logError(Application.decode("") + key, Application.decode("") + key + Application.decode(""));
            return false;
        }

         try {
            if (verifyDigest(packageName, key, expectedDigest)) {
                return true;
            }
            // Retry without the last package name component when it is a known suffix.
            String[] packageParts = packageName.split(Application.decode(""));
            String lastComponent = packageParts[packageParts.length - 1];
            if (knownSuffixes.contains(lastComponent)) {
                packageName = join(Arrays.asList(Arrays.copyOf(packageParts, packageParts.length - 1)), Application.decode(""));
                if (verifyDigest(packageName, key, expectedDigest)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // An exception in either attempt falls through to the shared failure log and false.
            TSLog.logger.error(TSLog.error(Application.decode("")));
        }
        // Logs the package name last tried, which is the shortened one if a suffix was stripped.
        logError(Application.decode("") + key, packageName);
        return false;
    }

    /// Verify the digest of the package name and key against the expected value from AndroidManifest.
    private boolean verifyDigest(String packageName, String key, String expectedDigest) {

        MessageDigest md;
        try {
            // If the digest algorithm is unavailable, the check fails instead of throwing.
            md = MessageDigest.getInstance(Application.decode(""));
        } catch (Exception e) {
            logError(Application.decode("") + key, packageName);
            return false;
        }

        try {
            // The digest input concatenates the key, the package name and fixed strings, encoded
            // with a named charset.
            byte[] digest = md.digest((key + Application.decode("") + packageName + Application.decode("") + Application.decode("")).getBytes(Application.decode("")));
            // BigInteger(1, digest) reads the bytes as an unsigned value. The width is twice the
            // byte count so leading zero digits survive, e.g. 64 for a 32-byte digest.
            String digestHex = String.format(Application.decode("") + (digest.length * 2) + Application.decode(""), new BigInteger(1, digest));
            // The comparison ignores case, so the manifest value may use upper- or lower-case hex.
            if (digestHex.equalsIgnoreCase(expectedDigest)) return true;

        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decode("")));
        }
        return false;
    }

    private String getMetaDataString(Context context, String key) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle == null) return null;
            String value = bundle.getString(key);
            if (value == null) return null;
            return value;
        } catch (PackageManager.NameNotFoundException nnfe) {
            return null;
        }
    }

    /**
     * Puts the separator only between items, e.g. ["a","b","c"] with "." gives "a.b.c".
     */
    private static String join(List<String> items, String separator) {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            if (first) {
                first = false;
            } else {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    private static synchronized PluginManager createInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    /// @return {boolean} {@code true} if the application's flags contain the bit of the looked-up ApplicationInfo field.
    private boolean checkApplicationFlag(Context context) {
        if (cachedFlagResult != null) {
            return cachedFlagResult;
        }
        boolean result = false;
        String packageName = context.getPackageName();
        try {
            // Looks up an ApplicationInfo int field by name at run time and tests its value as a
            // bit mask.
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            // The result is true when the app's flags share any bit with that field's value.
            result = (appInfo.flags & flagField.getInt(flagField)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        cachedFlagResult = result;
        return result;
    }

    private void loadPlugin(Context context, String className) {
        try {
            Class<?> clazz = Class.forName(className);
            // The class must expose a public method taking a Context and a public no-argument
            // method.
            Method registerMethod = clazz.getMethod(Application.decode(""), Context.class);

            Method configurationMethod = clazz.getMethod(Application.decode(""));
            // The object returned by the Context method becomes the receiver of the configuration
            // call.
            Object instance = registerMethod.invoke(clazz, context);
            configurationMethod.invoke(instance);
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), e.toString());
        } catch (Exception e) {
            // Every failure is only logged, so one bad plugin does not stop loadPlugins from
            // trying the rest.
            Log.e(Application.decode(""), e.toString());
        }
    }

    private void logError(String message, String key) {
        TSLog.logger.error(TSLog.error(message + Application.decode("") + key));
    }

    public void loadPlugins(Context context, JSONObject plugins) {
        Iterator<String> it = plugins.keys();
        while (it.hasNext()) {
            String pluginName = it.next();
            try {
                // Each value must be an int. A non-int value raises JSONException, which is
                // logged, and the loop moves on to the next key.
                Integer pluginId = plugins.getInt(pluginName);
                String className = classNames.get(pluginId);
                loadPlugin(context, className);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isEnabled(Context context) {
        if (!initialized) {
            int event = TSConfig.getInstance(context).getPluginForEvent(Application.decode(""));
            // Any positive id counts, but only 1 maps to a key. Other positive ids skip package
            // verification and go straight to the flag check.
            if (event > 0) {
                String key = null;
                if (event == 1) {
                    key = Application.decode("");
                }
                // Verify event
                if (key != null) {
                    initialized = verifyPackage(context, key);
                }
            }
            // Fallback: the flag bit can enable the feature even when package verification fails.
            if (!initialized) {
                if (checkApplicationFlag(context)) {
                    initialized = true;
                }
            }
        }
        return initialized;
    }

    public void handleEvent(Context context, int event) {
        if (event == PLUGIN_EVENT) {
            // Stores plugin 1 for the event key before isEnabled re-reads it. The boolean result
            // is discarded; only the change to initialized matters.
            TSConfig.getInstance(context).setPluginForEvent(1, Application.decode(""));
            isEnabled(context);
        }
    }
}
