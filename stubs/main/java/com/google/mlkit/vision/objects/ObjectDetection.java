// Stand-in for ML Kit's ObjectDetection (object-detection runs a native engine, not on this JVM):
// gives a detector that finds objects from the image's pixels (see internal/ObjectDetectorImpl).
package com.google.mlkit.vision.objects;

import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;
import com.google.mlkit.vision.objects.internal.ObjectDetectorImpl;

public class ObjectDetection {
    private ObjectDetection() {
    }

    public static ObjectDetector getClient(ObjectDetectorOptions options) {
        return new ObjectDetectorImpl(options, MlKitContext.getInstance().get(ExecutorSelector.class).getExecutorToUse(null));
    }
}
