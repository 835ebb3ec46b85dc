// Stand-in for ML Kit's DetectedObject (object-detection runs a native engine, not on this JVM):
// a detected object's box in the upright image and its tracking id, only the members the code calls.
package com.google.mlkit.vision.objects;

import android.graphics.Rect;

public class DetectedObject {
    private final Rect boundingBox;
    private final Integer trackingId;

    public DetectedObject(Rect boundingBox, Integer trackingId) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Null in single image mode. */
    public Integer getTrackingId() {
        return trackingId;
    }
}
