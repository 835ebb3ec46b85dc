// Stand-in for ML Kit's Face (face-detection is not served here): a detected face's box, contours
// and classification probabilities, only the members the code calls.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

public class Face {
    private final Rect boundingBox;
    private final List<FaceContour> allContours;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final Float smilingProbability;

    public Face(Rect boundingBox, List<FaceContour> allContours, Float leftEyeOpenProbability,
                Float rightEyeOpenProbability, Float smilingProbability) {
        this.boundingBox = boundingBox;
        this.allContours = allContours;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.smilingProbability = smilingProbability;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Empty unless contours were asked for. */
    public List<FaceContour> getAllContours() {
        return allContours;
    }

    /** Null unless classification was asked for; likewise the other probabilities. */
    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }
}
