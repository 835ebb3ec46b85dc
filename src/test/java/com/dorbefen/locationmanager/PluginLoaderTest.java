/*
 * Exercises PluginLoader's singleton when the manifest holds no plugin key. Handling the plugin
 * event records the plugin in TSConfig, yet isAvailable stays false and an error is logged.
 * loadPlugins logs each entry it cannot load rather than throwing.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.plugin.PluginLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The hidden event name, key and class name are "" here; the manifest has no plugin key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private boolean logged(int priority, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == priority && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void eventRegistersThePluginWhichIsUnavailableWithoutItsKey() {
        PluginLoader loader = PluginLoader.getInstance();
        // Handling PLUGIN_EVENT_ID stores that id in TSConfig as the plugin for its event, and the
        // setting outlives the call.
        loader.handleEvent(context, PluginLoader.PLUGIN_EVENT_ID);

        assertEquals(PluginLoader.PLUGIN_EVENT_ID, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(loader.isAvailable(context));
        assertTrue(logged(Log.ERROR, "‼️"));
    }

    @Test
    public void loadPluginsLogsAMissingClassAndABadId() throws Exception {
        // Two entries give two different failures: one is a class that cannot be found, logged at
        // ERROR, and the other is a JSON read error, logged only at DEBUG.
        PluginLoader.getInstance().loadPlugins(context, new JSONObject().put("a", 1).put("b", "x"));

        assertTrue(logged(Log.ERROR, "ClassNotFoundException"));
        assertTrue(logged(Log.DEBUG, "JSONException"));
    }
}
