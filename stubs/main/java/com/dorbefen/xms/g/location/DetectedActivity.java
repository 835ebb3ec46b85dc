// Stand-in for the GMS/HMS location adapter's DetectedActivity (the device's activity recognition):
// an activity type with its confidence, and the type constants.
package com.dorbefen.xms.g.location;

public class DetectedActivity {
    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public static int getIN_VEHICLE() { return 0; }
    public static int getON_BICYCLE() { return 1; }
    public static int getON_FOOT() { return 2; }
    public static int getUNKNOWN() { return 4; }
    public static int getWALKING() { return 7; }
    public static int getRUNNING() { return 8; }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
