// Stand-in for ML Kit's FaceDetectorOptions (face-detection is not served here): the settings the
// stand-in detector follows. Landmarks and the performance mode are accepted and not used.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int CONTOUR_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_FAST = 1;

    private final int classificationMode;
    private final int contourMode;
    private final float minFaceSize;

    private FaceDetectorOptions(Builder builder) {
        this.classificationMode = builder.classificationMode;
        this.contourMode = builder.contourMode;
        this.minFaceSize = builder.minFaceSize;
    }

    public int getClassificationMode() {
        return classificationMode;
    }

    public int getContourMode() {
        return contourMode;
    }

    public float getMinFaceSize() {
        return minFaceSize;
    }

    public static class Builder {
        private int classificationMode = 1;
        private int contourMode = 1;
        private float minFaceSize = 0.1f;

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public Builder setContourMode(int contourMode) {
            this.contourMode = contourMode;
            return this;
        }

        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
