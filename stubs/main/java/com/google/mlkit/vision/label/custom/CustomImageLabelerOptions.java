// Stand-in for ML Kit's CustomImageLabelerOptions (image-labeling-custom-common, not served here):
// the options the plug-in reads, built from a local model.
package com.google.mlkit.vision.label.custom;

import com.google.mlkit.common.model.CustomRemoteModel;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;
import com.google.mlkit.vision.label.ImageLabeler;

public class CustomImageLabelerOptions implements MultiFlavorDetectorCreator.DetectorOptions<ImageLabeler> {
    private final LocalModel localModel;
    private final float confidenceThreshold;
    private final int maxResultCount;

    private CustomImageLabelerOptions(Builder builder) {
        this.localModel = builder.localModel;
        this.confidenceThreshold = builder.confidenceThreshold;
        this.maxResultCount = builder.maxResultCount;
    }

    public LocalModel getLocalModel() {
        return localModel;
    }

    /** Options are built from a local model only here, so there is no remote model. */
    public CustomRemoteModel getRemoteModel() {
        return null;
    }

    public float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public int getMaxResultCount() {
        return maxResultCount;
    }

    public static class Builder {
        private final LocalModel localModel;
        private float confidenceThreshold;
        private int maxResultCount;

        public Builder(LocalModel localModel) {
            this.localModel = localModel;
        }

        public Builder setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public Builder setMaxResultCount(int maxResultCount) {
            this.maxResultCount = maxResultCount;
            return this;
        }

        public CustomImageLabelerOptions build() {
            return new CustomImageLabelerOptions(this);
        }
    }
}
