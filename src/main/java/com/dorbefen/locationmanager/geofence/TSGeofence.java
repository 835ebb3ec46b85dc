/*
 * Immutable geofence description that can only be made through its Builder, which checks that an
 * identifier, centre and radius were set before constructing. The Builder keeps latitude,
 * longitude and radius boxed, so an unset value is null and distinct from 0. Notify flags default
 * to false and the loitering delay to 0. GeofenceDAO stores these fields and rebuilds them through
 * the same Builder.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A circular geofence: identifier, centre, radius, the transitions it notifies on, its extras.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * Holds the builder's object itself, so later changes to that JSONObject show up in this
     * geofence's extras.
     */
    private final JSONObject extras;

    /**
     * Checked exception thrown by build; its name shadows java.lang.Exception inside this class,
     * so outside code refers to it as TSGeofence.Exception.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    /**
     * Private, so every instance has passed build's checks; the boxed builder values are unboxed
     * here.
     */
    private TSGeofence(Builder b) {
        identifier = b.identifier;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        notifyOnEntry = b.notifyOnEntry;
        notifyOnExit = b.notifyOnExit;
        notifyOnDwell = b.notifyOnDwell;
        loiteringDelay = b.loiteringDelay;
        extras = b.extras;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so build can tell unset from zero, e.g. a centre at latitude 0.0 is still
         * accepted.
         */
        private Double latitude;
        private Double longitude;
        private Float radius;
        private boolean notifyOnEntry = false;
        private boolean notifyOnExit = false;
        private boolean notifyOnDwell = false;
        private int loiteringDelay = 0;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean value) { this.notifyOnEntry = value; return this; }
        public Builder setNotifyOnExit(boolean value) { this.notifyOnExit = value; return this; }
        public Builder setNotifyOnDwell(boolean value) { this.notifyOnDwell = value; return this; }
        public Builder setLoiteringDelay(int delay) { this.loiteringDelay = delay; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        /**
         * A geofence needs an identifier, a centre and a radius.
         */
        public TSGeofence build() throws Exception {
            // An empty identifier is rejected like a missing one, since geofences are stored and
            // deleted by identifier.
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("geofence has no identifier");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("geofence " + identifier + " has no latitude/longitude");
            }
            // Only presence is checked; the values are taken as given.
            if (radius == null) {
                throw new Exception("geofence " + identifier + " has no radius");
            }
            return new TSGeofence(this);
        }
    }
}
