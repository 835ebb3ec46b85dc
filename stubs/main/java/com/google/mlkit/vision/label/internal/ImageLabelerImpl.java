// Stand-in for ML Kit's labeler client implementation (image-labeling-common, not served here): runs
// the plug-in's labelling task through ML Kit's MobileVisionBase on the given executor.
package com.google.mlkit.vision.label.internal;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.MobileVisionBase;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;

import java.util.List;
import java.util.concurrent.Executor;

public class ImageLabelerImpl extends MobileVisionBase<List<ImageLabel>> implements ImageLabeler {
    public ImageLabelerImpl(MLTask<List<ImageLabel>, InputImage> task, Executor executor) {
        super(task, executor);
    }

    @Override
    public Task<List<ImageLabel>> process(InputImage image) {
        return processBase(image);
    }
}
