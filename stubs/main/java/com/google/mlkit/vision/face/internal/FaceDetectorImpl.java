// Stand-in for ML Kit's face detector (face-detection is not served here). It reads one face from
// the image's pixels, in the upright image:
// - the face is the largest region standing out from the background (PixelRegion); one narrower
//   than the options' minimum face size (a share of the image width) is no face;
// - box: the region's bounds; contour (when contours are asked for): points on the region's outline,
//   its left and right edges on up to 16 rows plus its top and bottom;
// - dark pixels are those inside the face's outline at least 50 below the face's median luminance;
// - eyes (when classification is asked for): the band from 25% to 50% of the face's height, split at
//   the face's middle; the image's left half is the person's right eye, as in a camera image. An eye's
//   open probability is twice the share of the band's rows holding dark pixels on its side, capped at 1:
//   an open eye (a dark disc, half the band high or more) gives 1, a closed eye (a thin line) near 0;
// - smile: in the band from 60% to 90% of the face's height, the width of the dark pixels as a share
//   of the face's width: 20% or less gives 0, 50% or more gives 1, linear between.
package com.google.mlkit.vision.face.internal;

import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.MobileVisionBase;
import com.google.mlkit.vision.common.internal.PixelRegion;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class FaceDetectorImpl extends MobileVisionBase<List<Face>> implements FaceDetector {
    public FaceDetectorImpl(FaceDetectorOptions options, Executor executor) {
        super(new DetectionTask(options), executor);
    }

    @Override
    public Task<List<Face>> process(InputImage image) {
        return processBase(image);
    }

    static final class DetectionTask extends MLTask<List<Face>, InputImage> {
        private final FaceDetectorOptions options;

        DetectionTask(FaceDetectorOptions options) {
            this.options = options;
        }

        @Override
        public void load() {
        }

        @Override
        protected void release() {
        }

        @Override
        public List<Face> run(InputImage image) throws MlKitException {
            PixelRegion face = PixelRegion.largest(image);
            // Gives at most one face per image. ML Kit's detector instead reports every face it
            // finds, and it needs no plain background around them.
            if (face == null || (face.right - face.left + 1) * face.cell < options.getMinFaceSize() * face.imageWidth) {
                return Collections.emptyList();
            }
            List<FaceContour> contours = Collections.emptyList();
            if (options.getContourMode() == FaceDetectorOptions.CONTOUR_MODE_ALL) {
                // This single contour traces the whole outline. ML Kit instead gives a separate
                // contour for the face oval and for each feature, such as the eyebrows, eyes, lips
                // and nose, and each of those contours carries its type.
                contours = Collections.singletonList(new FaceContour(outline(face)));
            }
            Float leftEye = null;
            Float rightEye = null;
            Float smiling = null;
            // The eye and smile probabilities here come from dark cells in fixed bands of the
            // region. In ML Kit they come from a trained classifier.
            if (options.getClassificationMode() == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
                int height = face.bottom - face.top + 1;
                int middle = (face.left + face.right + 1) / 2;
                int eyeTop = face.top + height / 4;
                int eyeBottom = face.top + height / 2;
                rightEye = Math.min(1f, 2f * darkRows(face, eyeTop, eyeBottom, face.left, middle) / (eyeBottom - eyeTop));
                leftEye = Math.min(1f, 2f * darkRows(face, eyeTop, eyeBottom, middle, face.right + 1) / (eyeBottom - eyeTop));
                float mouthShare = (float) darkWidth(face, face.top + height * 3 / 5, face.top + height * 9 / 10) / (face.right - face.left + 1);
                smiling = Math.max(0f, Math.min(1f, (mouthShare - 0.2f) / 0.3f));
            }
            return Collections.singletonList(new Face(face.boundingBox(), contours, leftEye, rightEye, smiling));
        }

        private static boolean isDark(PixelRegion face, int col, int row, int[] span) {
            return col >= span[0] && col <= span[1] && face.luma(col, row) <= face.regionLuma - 50;
        }

        /** Rows from top (inclusive) to bottom (exclusive) with a dark cell in columns from..to-1. */
        private static int darkRows(PixelRegion face, int top, int bottom, int from, int to) {
            int count = 0;
            for (int r = top; r < bottom; r++) {
                int[] span = face.rowSpan(r);
                if (span == null) continue;
                for (int c = from; c < to; c++) {
                    if (isDark(face, c, r, span)) {
                        count++;
                        break;
                    }
                }
            }
            return count;
        }

        /** Width in cells from the leftmost to the rightmost dark cell of the rows. */
        private static int darkWidth(PixelRegion face, int top, int bottom) {
            int first = Integer.MAX_VALUE;
            int last = -1;
            for (int r = top; r < bottom; r++) {
                int[] span = face.rowSpan(r);
                if (span == null) continue;
                for (int c = span[0]; c <= span[1]; c++) {
                    if (isDark(face, c, r, span)) {
                        first = Math.min(first, c);
                        last = Math.max(last, c);
                    }
                }
            }
            return last < 0 ? 0 : last - first + 1;
        }

        private static List<PointF> outline(PixelRegion face) {
            List<PointF> leftEdge = new ArrayList<>();
            List<PointF> rightEdge = new ArrayList<>();
            int height = face.bottom - face.top + 1;
            int step = Math.max(1, height / 16);
            for (int r = face.top; r <= face.bottom; r += step) {
                int[] span = face.rowSpan(r);
                if (span == null) continue;
                float y = (r + 0.5f) * face.cell;
                leftEdge.add(new PointF(span[0] * face.cell, y));
                rightEdge.add(0, new PointF((span[1] + 1) * face.cell, y));
            }
            int[] topSpan = face.rowSpan(face.top);
            int[] bottomSpan = face.rowSpan(face.bottom);
            List<PointF> points = new ArrayList<>();
            points.add(new PointF((topSpan[0] + topSpan[1] + 1) * face.cell / 2f, face.top * face.cell));
            points.addAll(leftEdge);
            points.add(new PointF((bottomSpan[0] + bottomSpan[1] + 1) * face.cell / 2f, (face.bottom + 1) * face.cell));
            points.addAll(rightEdge);
            return points;
        }
    }
}
