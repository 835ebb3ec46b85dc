/*
 * Keeps the library's settings in a private SharedPreferences file and exposes typed getters with
 * defaults. Values arrive in bulk through updateWithJSONObject, which picks the preference type
 * from each JSON value's runtime type, or through the few typed setters. Getters read the raw
 * stored object and fall back to the default when the key is absent or holds another type, so a
 * wrongly typed value silently reads as the default. There is one instance per application
 * context, recreated when that context changes.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, kept in SharedPreferences. Any key can be set by
 * {@link #updateWithJSONObject(JSONObject)}; the getters give their defaults until then.
 */
public class TSConfig {
    /**
     * Values of persistMode; shouldPersist maps each one to the locations that are kept.
     */
    public static final int PERSIST_MODE_ALL = 2;
    public static final int PERSIST_MODE_LOCATION = 1;
    public static final int PERSIST_MODE_NONE = 0;
    public static final int PERSIST_MODE_GEOFENCE = -1;

    private static final String PREFS = "TSConfig";
    /**
     * Prefix for keys that map an event name to a plugin id; for example, the event "location" is
     * stored under "plugin:location".
     */
    private static final String PLUGIN_PREFIX = "plugin:";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    /**
     * Stores each key of params by the type of its value.
     */
    public void updateWithJSONObject(JSONObject params) {
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = params.opt(key);
            // The order of checks matters: JSON 5 is stored as an int, a number beyond int range
            // as a long, and 1.5 (a Double) as a float, losing any precision a float can't hold;
            // nested objects and arrays are stored as their JSON text.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                editor.putFloat(key, ((Number) value).floatValue());
            } else if (value == null || value == JSONObject.NULL) {
                editor.remove(key);
            } else {
                editor.putString(key, value.toString());
            }
        }
        // apply writes to disk in the background, but later reads through these preferences see
        // the new values immediately.
        editor.apply();
    }

    /**
     * Any stored Number is accepted whatever its width, and the caller narrows it with intValue or
     * floatValue; a stored String such as "5" is not a Number and yields the default.
     */
    private Number number(String key, Number defaultValue) {
        Object value = prefs.getAll().get(key);
        return (value instanceof Number) ? (Number) value : defaultValue;
    }

    /**
     * Same rule for booleans: only a stored Boolean counts, so a stored "true" string reads as the
     * default.
     */
    private boolean bool(String key, boolean defaultValue) {
        Object value = prefs.getAll().get(key);
        return (value instanceof Boolean) ? (Boolean) value : defaultValue;
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getEnabled() { return bool("enabled", false); }
    public void setEnabled(boolean enabled) { put("enabled", enabled); }

    public Boolean getIsMoving() { return bool("isMoving", false); }
    public void setIsMoving(boolean isMoving) { put("isMoving", isMoving); }

    public void setSchedulerEnabled(boolean enabled) { put("schedulerEnabled", enabled); }

    public int getTrackingMode() { return number("trackingMode", 1).intValue(); }
    public void setTrackingMode(int mode) { prefs.edit().putInt("trackingMode", mode).apply(); }

    /**
     * No setter exists here, so the value only changes through updateWithJSONObject.
     */
    public float getOdometer() { return number("odometer", 0f).floatValue(); }
    public boolean getDebug() { return bool("debug", false); }
    public boolean getPersist() { return bool("persist", true); }
    public int getPersistMode() { return number("persistMode", PERSIST_MODE_ALL).intValue(); }
    public Integer getMaxDaysToPersist() { return number("maxDaysToPersist", 1).intValue(); }
    public Integer getMaxRecordsToPersist() { return number("maxRecordsToPersist", -1).intValue(); }
    public boolean getAutoSync() { return bool("autoSync", true); }
    /**
     * Empty when no url is configured, which sync reports as a failure.
     */
    public String getUrl() { return prefs.getString("url", ""); }

    /**
     * params is kept as JSON text, since an object passed to updateWithJSONObject is stored as its
     * toString; text that doesn't parse gives an empty object.
     */
    public JSONObject getParams() {
        try {
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Whether the persist mode takes this location: all, geofence locations only, or the others only.
     */
    public boolean shouldPersist(TSLocation location) {
        // With persistMode -1 only locations carrying a geofence are kept, with 1 only those
        // without one, and 0 or any unlisted number keeps none.
        switch (getPersistMode()) {
            case PERSIST_MODE_ALL: return true;
            case PERSIST_MODE_GEOFENCE: return location.isGeofence();
            case PERSIST_MODE_LOCATION: return !location.isGeofence();
            default: return false;
        }
    }

    /**
     * Overwrites any plugin set earlier for the same event.
     */
    public void setPluginForEvent(int pluginId, String event) {
        prefs.edit().putInt(PLUGIN_PREFIX + event, pluginId).apply();
    }

    /**
     * Returns 0 when no plugin is registered for the event.
     */
    public int getPluginForEvent(String event) {
        return number(PLUGIN_PREFIX + event, 0).intValue();
    }
}
