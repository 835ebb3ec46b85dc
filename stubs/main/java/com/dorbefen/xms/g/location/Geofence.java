// Stand-in for the GMS/HMS location adapter's Geofence (the device's geofencing service): a geofence
// known by its request id, and the transition types (d: dwell, e: enter, f: exit).
package com.dorbefen.xms.g.location;

public class Geofence {
    private final String requestId;

    public Geofence(String requestId) {
        this.requestId = requestId;
    }

    public static int d() {
        return 4;
    }

    public static int e() {
        return 1;
    }

    public static int f() {
        return 2;
    }

    public String getRequestId() {
        return requestId;
    }
}
