// Stand-in for ML Kit's FaceContour (face-detection is not served here): the points of a contour in
// the upright image, only the members the code calls.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

/**
 * Carries no contour type, whereas ML Kit's FaceContour also tells which feature it traces.
 */
public class FaceContour {
    private final List<PointF> points;

    public FaceContour(List<PointF> points) {
        this.points = points;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
