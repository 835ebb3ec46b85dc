// Stand-in for ML Kit's ImageLabeling (image-labeling-common, not served here): gives the labeler
// that the registered plug-in creates for the options, through ML Kit's MultiFlavorDetectorCreator.
package com.google.mlkit.vision.label;

import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;

public class ImageLabeling {
    private ImageLabeling() {
    }

    public static ImageLabeler getClient(CustomImageLabelerOptions options) {
        return MultiFlavorDetectorCreator.getInstance().create(options);
    }
}
