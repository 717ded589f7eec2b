/*
 * Checks settings, plugin and licence behaviour under Robolectric, with setUp clearing the
 * library's singletons first so that no test sees another test's application or state. The tests
 * show that location access is read again only after reconfigure, that a plugin event is stored in
 * the config while the plugin stays disabled, that unknown plugin entries are logged and skipped,
 * and that the licence check fails and posts toasts.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.Toast;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.config.SettingsStore;
import com.dorbefen.locationmanager.license.LicenseVerifier;
import com.dorbefen.locationmanager.plugin.PluginManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsPluginLicenseTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Without this reset, the singletons would keep the application and settings left by the
        // test that ran before.
        Support.reset();
    }

    @Test
    public void locationAccessIsReadAgainAfterReconfigure() {
        assertFalse(SettingsStore.canUseLocation(context));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting the permission alone does not change the answer, because the earlier value is
        // kept until reconfigure reads it again.
        assertFalse(SettingsStore.canUseLocation(context));
        SettingsStore.reconfigure(context);
        assertTrue(SettingsStore.canUseLocation(context));
    }

    @Test
    public void pluginEventIsRecordedButTheKeyCheckRefuses() {
        PluginManager plugins = PluginManager.getInstance();
        plugins.handleEvent(context, PluginManager.PLUGIN_EVENT);
        // One handled event leaves the value 1 under the empty key in the config.
        assertEquals(1, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(plugins.isEnabled(context));
    }

    @Test
    public void unknownPluginsAreLoggedAndSkipped() throws Exception {
        PluginManager.getInstance().loadPlugins(context, new JSONObject().put("first", 99).put("second", 98));
        // Each of the two entries, "first" and "second", produces one log line under the empty tag
        // that mentions NullPointerException, so the count is 2.
        assertEquals(2, ShadowLog.getLogsForTag("").stream().filter(log -> log.msg.contains("NullPointerException")).count());
    }

    @Test
    public void licenceRefusesAndShowsItsError() {
        LicenseVerifier.verify(context);
        assertFalse(LicenseVerifier.isLicensed(context));
        // The toasts are posted to the main looper, so it must run its pending work before the
        // count below sees them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // The assertions above depend on the application having this package name.
        assertEquals("edu.asu.mobile.android.test", context.getPackageName());
    }
}
