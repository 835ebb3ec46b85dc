/*
 * Wraps a platform Location with a random uuid fixed at construction, the detected activity, the
 * provider name and, once set, a geofence object. toJson flattens all of this into the JSON that
 * SQLiteLocationDAO persists and sync uploads. isGeofence, which TSConfig.shouldPersist relies on,
 * is true exactly when a geofence object has been attached, as GeofenceEvent does.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.xms.g.location.DetectedActivity;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location: the platform {@link Location} with the activity at that time, the provider,
 * its extras and, for a geofence transition, the geofence.
 */
public class TSLocation {
    /**
     * Generated once per instance, so two identical fixes still get different ids; toJson and the
     * uuid column both use it.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final DetectedActivity activity;
    private final String provider;
    private JSONObject geofence;

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        this(context, location, activity, null);
    }

    public String getUUID() { return uuid; }
    public Location getLocation() { return location; }

    public void setGeofence(JSONObject geofence) { this.geofence = geofence; }
    public boolean isGeofence() { return geofence != null; }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("timestamp", location.getTime());
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            json.put("coords", coords);
            // The activity is optional; without it no activity key is written.
            if (activity != null) {
                json.put("activity", new JSONObject().put("type", activity.getType()).put("confidence", activity.getConfidence()));
            }
            // When provider is null, org.json's put removes the key, so the JSON then has no
            // provider field.
            json.put("provider", provider);
            Bundle extras = location.getExtras();
            if (extras != null) {
                JSONObject jextras = new JSONObject();
                for (String key : extras.keySet()) {
                    // wrap converts each Bundle value to a JSON-compatible one; a value it can't
                    // convert becomes null, and that key is left out.
                    jextras.put(key, JSONObject.wrap(extras.get(key)));
                }
                json.put("extras", jextras);
            }
            if (geofence != null) {
                json.put("geofence", geofence);
            }
        } catch (JSONException e) {
            // put fails only on non-finite numbers such as NaN coordinates, and that failure
            // surfaces as an unchecked exception from toJson and toString.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
