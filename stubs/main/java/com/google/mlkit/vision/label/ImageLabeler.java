// Stand-in for ML Kit's ImageLabeler (image-labeling-common, not served here): the labeler client,
// with only the members the code calls.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;

import java.io.Closeable;
import java.util.List;

public interface ImageLabeler extends MultiFlavorDetectorCreator.MultiFlavorDetector, Closeable {
    Task<List<ImageLabel>> process(InputImage image);

    @Override
    void close();
}
