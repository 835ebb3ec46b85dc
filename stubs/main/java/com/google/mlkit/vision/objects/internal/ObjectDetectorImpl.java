// Stand-in for ML Kit's object detector (object-detection runs a native engine, not on this JVM).
// It finds the largest region that stands out from the frame's background (PixelRegion) and reports
// it as one object with its box in the upright image; a plain frame gives none. Whether or not
// multiple objects are enabled, only that one is reported. In stream mode the object keeps its
// tracking id while it stays in view: a box overlapping the previous frame's box with an
// intersection over union of at least 0.5 keeps the id, any other box gets a new one, and a frame
// without an object ends the tracking. In single image mode there is no tracking id.
package com.google.mlkit.vision.objects.internal;

import android.graphics.Rect;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.MobileVisionBase;
import com.google.mlkit.vision.common.internal.PixelRegion;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class ObjectDetectorImpl extends MobileVisionBase<List<DetectedObject>> implements ObjectDetector {
    public ObjectDetectorImpl(ObjectDetectorOptions options, Executor executor) {
        super(new DetectionTask(options.getDetectorMode() == ObjectDetectorOptions.STREAM_MODE), executor);
    }

    @Override
    public Task<List<DetectedObject>> process(InputImage image) {
        return processBase(image);
    }

    static final class DetectionTask extends MLTask<List<DetectedObject>, InputImage> {
        private final boolean tracking;
        private Rect trackedBox;
        private int trackingId = -1;

        DetectionTask(boolean tracking) {
            this.tracking = tracking;
        }

        @Override
        public void load() {
        }

        @Override
        protected void release() {
            trackedBox = null;
        }

        @Override
        public List<DetectedObject> run(InputImage image) throws MlKitException {
            PixelRegion region = PixelRegion.largest(image);
            if (region == null) {
                trackedBox = null;
                return Collections.emptyList();
            }
            Rect box = region.boundingBox();
            if (!tracking) return Collections.singletonList(new DetectedObject(box, null));
            if (trackedBox == null || intersectionOverUnion(trackedBox, box) < 0.5f) trackingId++;
            trackedBox = box;
            return Collections.singletonList(new DetectedObject(box, trackingId));
        }

        private static float intersectionOverUnion(Rect a, Rect b) {
            Rect intersection = new Rect();
            if (!intersection.setIntersect(a, b)) return 0f;
            float shared = (float) intersection.width() * intersection.height();
            return shared / ((float) a.width() * a.height() + (float) b.width() * b.height() - shared);
        }
    }
}
