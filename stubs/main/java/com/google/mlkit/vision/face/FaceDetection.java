// Stand-in for ML Kit's FaceDetection (face-detection is not served here): gives a detector that
// reads faces from the image's pixels (see internal/FaceDetectorImpl).
package com.google.mlkit.vision.face;

import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.face.internal.FaceDetectorImpl;

public class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetectorImpl(options, MlKitContext.getInstance().get(ExecutorSelector.class).getExecutorToUse(null));
    }
}
