/*
 * Robolectric test that enqueues a batch of two commands, an unknown action followed by the stop
 * action. It checks that the batch carries on past the unknown one: tracking ends disabled, and a
 * line logged under the library tag names the unknown action.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.BridgeCommand;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeCommandTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears state that the tests share.
        Support.reset();
    }

    @Test
    public void batchRunsPastAnUnknownActionAndStops() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        // Enabled first, so that a disabled config afterwards shows the stop ran.
        config.setEnabled(true);

        // The action names are hidden: "" is the first branch, stop.
        BridgeCommand.enqueue(context, new JSONArray("[[\"bogus\"], [\"\"]]"));

        // The batch runs asynchronously, so this waits for the change.
        Support.await(() -> !config.getEnabled());
        assertFalse(config.getEnabled());
        // "TSLocationManager" is the tag TSLog writes under.
        assertTrue(ShadowLog.getLogsForTag("TSLocationManager").stream().anyMatch(log -> log.msg.contains("bogus")));
    }
}
