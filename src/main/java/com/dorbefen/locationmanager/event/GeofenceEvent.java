/*
 * Wraps a geofence transition for a stored geofence. It names the transition, then writes a
 * geofence object (identifier, action, and extras when present) onto the TSLocation. That
 * location's JSON and isGeofence then reflect the transition, so building the event changes the
 * location passed in.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence transition of a known geofence; its location carries the geofence and the action.
 */
public class GeofenceEvent {
    private final TSGeofence geofence;
    private final TSLocation location;
    private final String action;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        int transition = event.getGeofenceTransition();
        // A transition equal to Geofence.e() gives ENTER, one equal to Geofence.f() gives EXIT,
        // and any other value gives DWELL.
        this.action = (transition == Geofence.e()) ? "ENTER" : (transition == Geofence.f()) ? "EXIT" : "DWELL";
        this.geofence = geofence;
        this.location = location;
        try {
            JSONObject json = new JSONObject();
            json.put("identifier", geofence.getIdentifier());
            json.put("action", action);
            if (geofence.getExtras() != null) {
                json.put("extras", geofence.getExtras());
            }
            location.setGeofence(json);
        } catch (JSONException e) {
            // Rethrown unchecked so the constructor needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }

    public String getAction() {
        return action;
    }
}
