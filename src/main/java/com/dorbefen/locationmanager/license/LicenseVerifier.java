/*
 * Decides whether the app is licensed by comparing a license string from the manifest meta-data
 * with a digest of the variant name and the package name. isLicensed calls performCheck while the
 * static flag checked is false and keeps the outcome in static fields. performCheck reads the
 * meta-data, picks the variant by probing for classes, and tries the full package name and then,
 * if its last segment is a listed suffix, the name without that segment. Failures are logged as a
 * boxed message and posted to the main thread through a shared Handler. A debuggable app counts as
 * licensed whatever the check found.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LicenseErrorRunnable;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the license string found in the application's manifest meta-data.
 */
public class LicenseVerifier {

    /**
     * Each constant is decoded once, when the class is initialised.
     */
    private static final String TEXT_01 = Application.decode("");
    private static final String TEXT_02 = Application.decode("");
    private static final String TEXT_03 = Application.decode("");
    private static final String TEXT_04 = Application.decode("");
    private static final String TEXT_05 = Application.decode("");
    private static final String TEXT_06 = Application.decode("");
    private static final String TEXT_07 = Application.decode("");
    private static final String TEXT_08 = Application.decode("");
    private static final String TEXT_09 = Application.decode("");
    private static final String TEXT_10 = Application.decode("");
    private static final String TEXT_11 = Application.decode("");
    private static final String TEXT_12 = Application.decode("");
    private static final String TEXT_13 = Application.decode("");
    private static final String TEXT_14 = Application.decode("");
    private static final String TEXT_15 = Application.decode("");
    private static final String TEXT_16 = Application.decode("");
    private static final String TEXT_17 = Application.decode("");
    private static final String TEXT_18 = Application.decode("");
    private static final String TEXT_19 = Application.decode("");
    private static final String TEXT_20 = Application.decode("");
    private static final String TEXT_21 = Application.decode("");

    /**
     * Last package segments that performCheck may strip before its second match attempt; contains
     * compares with equals, so the match is case-sensitive.
     */
    private static final List<String> suffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
    );

    /**
     * checked is set at the start of every performCheck and reset on failure in a non-debuggable
     * app, so isLicensed repeats the check on its next call; metaDataFound is never reset once a
     * license string has been read.
     */
    private static boolean checked = false;
    private static boolean valid = false;
    private static boolean metaDataFound = false;

    /**
     * Created lazily by getHandler and shared by every logError call.
     */
    private static Handler handler;

    /**
     * @return the variant name, chosen by which classes are present on the classpath.
     */
    public static String getVariant() {
        String variant = "";

        // The first probe that succeeds wins, so when several libraries are present the earlier
        // branch decides; if none match, the initial value is decoded instead.
        if (hasSecondaryLib())    { variant = ""; }
        else if (hasLegacyLibrary()) { variant = ""; }
        else if (hasPrimaryLib())    { variant = ""; }
        else if (hasQuaternaryLib())    { variant = ""; }
        else if (hasTertiaryLib())    { variant = ""; }

        return Application.decode(variant);
    }


    /**
     * Reads the license string from the application's manifest meta-data.
     */
    private static String readMetaData(Context context) {
        String license = null;
        try {
            // GET_META_DATA is required for ai.metaData to be filled in; without it metaData is
            // null and no license would ever be found.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData != null) {
                // The first key takes precedence; Bundle.getString returns null when the stored
                // value is not a string, which leaves license null.
                if (metaData.containsKey(Application.decode("")) == true) {
                    license = metaData.getString(Application.decode(""));
                } else if (metaData.containsKey(Application.decode(""))) {
                    license = metaData.getString(Application.decode(""));
                }
            }
            if (license != null) {
                // This flag is set only here, so a single successful read keeps it true for the
                // life of the process.
                metaDataFound = true;
                return license;
            }
        } catch (PackageManager.NameNotFoundException e) {
            String message = e.getMessage();
            // A missing package name ends the read, which then returns null.
            LicenseVerifier.logError(context, Application.decode(""), message);
        }

        return license;
    }

    /**
     * Each probe helper is true as soon as any one of its class names loads.
     */
    private static boolean hasLegacyLibrary() {
        return isClassPresent(Application.decode(""));
    }

    private static boolean hasPrimaryLib() {
        return isClassPresent(Application.decode("")) ||
                isClassPresent(Application.decode(""));
    }

    private static boolean hasSecondaryLib() {
        return isClassPresent(Application.decode("")) ||
                isClassPresent(Application.decode(""));
    }

    private static boolean hasTertiaryLib() {
        return isClassPresent(Application.decode(""));
    }

    private static boolean hasQuaternaryLib() {
        return isClassPresent(Application.decode("")) ||
                isClassPresent(Application.decode(""));
    }

    /**
     * Runs the license check.
     */
    public static void verify(Context context) {
        // The result is discarded; the call only triggers the check and its logging side effects.
        LicenseVerifier.isLicensed(context);
    }

    /**
     * Checks the license against the package name, and against the package name
     * without its last part when that part is one of the known suffixes.
     */
    private static boolean performCheck(Context context) {
        String jarName = LicenseVerifier.getVariant();
        String packageName = context.getPackageName();
        String license = readMetaData(context);
        boolean isDebug = LicenseVerifier.isDebuggable(context);
        // Marked checked before any outcome is known, so the failure paths below must clear it
        // explicitly to allow a retry.
        LicenseVerifier.markChecked();

        // With no license string, a debuggable build keeps checked true and is not checked again,
        // while other builds retry on each isLicensed call.
        if (license == null) {
            LicenseVerifier.logError(context, Application.decode(""), Application.decode(""));
            if (!isDebug) {
                checked = false;
            }
            return false;
        }

        try {
            if (LicenseVerifier.matches(packageName, jarName, license)) {
                return true;
            }

            // split treats the decoded separator as a regular expression; for a name of n parts,
            // the trimmed form rejoins the first n-1 parts.
            String[] packageParts = packageName.split(Application.decode(""));
            String lastPackagePart = packageParts[packageParts.length - 1];

            if (suffixes.contains(lastPackagePart)) {
                String trimmed = LicenseVerifier.join(Arrays.asList(Arrays.copyOf(packageParts, packageParts.length - 1)), Application.decode(""));
                if (matches(trimmed, jarName, license)) {
                    return true;
                }
            }

        } catch (Exception e) {
            String message = TSLog.error(Application.decode("") + e.getMessage());
            Log.e(Application.decode(""), message);
        }

        // Reached when neither the full nor the trimmed package name matched, or when matching
        // threw.
        String message = Application.decode("") + license;
        LicenseVerifier.logError(context, Application.decode(""), message);
        if (!isDebug) {
            checked = false;
        }

        return false;
    }

    private static byte[] computeHash(String content) {
        try {
            // Loads a class by decoded name, calls its static one-String factory with a decoded
            // argument (the receiver passed to invoke is ignored for a static method), then
            // invokes a byte[] method on the result with the content encoded in a decoded charset.
            Class proxyClass = Class.forName(Application.decode(""));
            Method getInstance = proxyClass.getMethod(Application.decode(""), String.class);
            return (byte[]) proxyClass.getMethod(Application.decode(""), byte[].class).invoke(getInstance.invoke(proxyClass, Application.decode("")), content.getBytes(Application.decode("")));

        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());

        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());

        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());

        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());

        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());

        }

        // Every failure is logged and yields null, which makes matches return false.
        return null;
    }

    /**
     * No delimiter precedes the first element, and an empty list gives an empty string; for
     * example, [a, b, c] joined with "-" gives "a-b-c".
     */
    private static String join(List<String> list, String delimiter) {
        StringBuilder builder = new StringBuilder();
        boolean isFirstInList = true;
        for (String str : list) {
            if (isFirstInList) {
                isFirstInList = false;
            } else {
                builder.append(delimiter);
            }
            builder.append(str);
        }
        return builder.toString();
    }

    /**
     * Builds a boxed text from the title, the package name and the message, adding one extra row
     * in debuggable apps, writes it with Log.e, then posts a LicenseErrorRunnable.
     */
    private static void logError(Context context, String title, String message) {

        StringBuffer buffer = new StringBuffer();

        String appName = context.getPackageName();
        String boxTitle = title + Application.decode("") + appName;
        buffer.append(TSLog.header(boxTitle));
        buffer.append(TSLog.boxRow(message));

        boolean isDebug = isDebuggable(context);
        if (isDebug) {
            buffer.append(TSLog.boxRow(Application.decode("")));
        }

        String box = buffer.append(Application.decode("")).toString();

        Log.e(Application.decode(""), box);

        Handler mainLooper = LicenseVerifier.getHandler();
        // Posting to the main-looper Handler runs the runnable on the main thread, whichever
        // thread logged the error.
        mainLooper.post(new LicenseErrorRunnable(context, title, message));
    }

    public static Handler getHandler() {
        if (handler == null) {
            // Bound to the main looper, so everything posted through it runs on the main thread.
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            // Any failure to look up the package or the flag field yields false, which makes the
            // app count as not debuggable.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                // The flag constant is read reflectively by field name
                Field staticField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                staticField.getInt(staticField);

                // getInt ignores its object argument for a static field; the flag counts as set
                // when any bit of the constant is present in appInfo.flags.
                return (appInfo.flags & staticField.getInt(staticField)) != 0;
            } catch (NoSuchFieldException ex) {
                TSLog.logger.error(TSLog.error(ex.getMessage()));
            } catch (IllegalAccessException ex) {
                TSLog.logger.error(TSLog.error(ex.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return false;
    }

    private static boolean isClassPresent(String className) {
        try {
            // Class.forName also initialises the class; only ClassNotFoundException is caught, so
            // linkage or initialiser errors propagate to the caller.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isLicensed(Context context) {
        // A success, or a failure in a debuggable app, leaves checked true, so the cached result
        // is reused and performCheck is skipped.
        if (!checked) {
            valid = performCheck(context);
        }
        // Debuggable apps pass without consulting valid; otherwise all three flags must hold.
        return (isDebuggable(context) || (checked && valid && metaDataFound == true));
    }

    private static void markChecked() {
        checked = true;
    }

    private static boolean matches(String packageName, String jarName, String license) {
        // The hashed text joins the variant name, a decoded separator, the package name and two
        // further decoded pieces.
        String text = jarName + Application.decode("") + packageName + Application.decode("") + Application.decode("");
        byte[] bytes = computeHash(text);
        if (bytes != null) {
            // The number inserted into the format is twice the byte count, which is the length of
            // a two-characters-per-byte rendering: a 32-byte digest gives 64.
            String format = Application.decode("") + (bytes.length * 2) + Application.decode("");
            // BigInteger(1, bytes) reads the digest as an unsigned magnitude, so a set high bit
            // cannot make it negative; the comparison ignores case.
            return String.format(format, new BigInteger(1, bytes)).equalsIgnoreCase(license);
        }
        return false;
    }
}
