// Not an ML Kit class: the pixel reading shared by the stand-in detectors for objects, faces and
// text (ML Kit's own detectors are native engines or not served here). The image is read turned upright
// (its rotation applied clockwise), as ML Kit reports coordinates, on a grid of square cells: each
// cell takes the luminance of its centre pixel (NV21/YV12: the Y plane; bitmaps: 0.299 R + 0.587 G
// + 0.114 B). The background is the median luminance of the border cells; cells differing from it
// by more than 40 stand out, and the largest 4-connected group of them is the region. A group under
// 16 cells or 0.5% of the cells is no region, so a plain frame has none.
package com.google.mlkit.vision.common.internal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class PixelRegion {
    /** Cells across the shorter side of the upright image. */
    private static final int GRID = 96;
    private static final int STAND_OUT = 40;

    public final int imageWidth;
    public final int imageHeight;
    public final int cell;
    public final int cols;
    public final int rows;
    private final int[] luma;
    private final boolean[] inRegion;
    /** Bounds of the region in cells, inclusive. */
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    /** Median luminance of the region's cells. */
    public final int regionLuma;

    private PixelRegion(int imageWidth, int imageHeight, int cell, int cols, int rows, int[] luma,
                        boolean[] inRegion, int left, int top, int right, int bottom, int regionLuma) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.cell = cell;
        this.cols = cols;
        this.rows = rows;
        this.luma = luma;
        this.inRegion = inRegion;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.regionLuma = regionLuma;
    }

    /** The largest region standing out from the background, or null when none does. */
    public static PixelRegion largest(InputImage image) throws MlKitException {
        Upright upright = new Upright(image);
        int uw = upright.width;
        int uh = upright.height;
        int cell = Math.max(1, Math.min(uw, uh) / GRID);
        int cols = uw / cell;
        int rows = uh / cell;
        int[] luma = new int[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                luma[r * cols + c] = upright.luma(c * cell + cell / 2, r * cell + cell / 2);
            }
        }

        int[] border = new int[2 * cols + 2 * rows];
        int n = 0;
        for (int c = 0; c < cols; c++) {
            border[n++] = luma[c];
            border[n++] = luma[(rows - 1) * cols + c];
        }
        for (int r = 0; r < rows; r++) {
            border[n++] = luma[r * cols];
            border[n++] = luma[r * cols + cols - 1];
        }
        Arrays.sort(border, 0, n);
        int background = border[n / 2];

        // Largest 4-connected group of standing-out cells, by flood fill.
        int[] group = new int[cols * rows];
        int[] queue = new int[cols * rows];
        int best = 0;
        int bestSize = 0;
        int groups = 0;
        for (int start = 0; start < luma.length; start++) {
            if (group[start] != 0 || Math.abs(luma[start] - background) <= STAND_OUT) continue;
            int id = ++groups;
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            group[start] = id;
            while (head < tail) {
                int i = queue[head++];
                int r = i / cols;
                int c = i % cols;
                int[] next = {c > 0 ? i - 1 : -1, c < cols - 1 ? i + 1 : -1, r > 0 ? i - cols : -1, r < rows - 1 ? i + cols : -1};
                for (int j : next) {
                    if (j >= 0 && group[j] == 0 && Math.abs(luma[j] - background) > STAND_OUT) {
                        group[j] = id;
                        queue[tail++] = j;
                    }
                }
            }
            if (tail > bestSize) {
                bestSize = tail;
                best = id;
            }
        }
        if (bestSize < 16 || bestSize * 200 < luma.length) return null;

        boolean[] inRegion = new boolean[luma.length];
        int[] histogram = new int[256];
        int left = cols;
        int top = rows;
        int right = -1;
        int bottom = -1;
        for (int i = 0; i < luma.length; i++) {
            if (group[i] != best) continue;
            inRegion[i] = true;
            histogram[luma[i]]++;
            left = Math.min(left, i % cols);
            right = Math.max(right, i % cols);
            top = Math.min(top, i / cols);
            bottom = Math.max(bottom, i / cols);
        }
        int median = 0;
        for (int seen = 0; seen * 2 < bestSize; median++) seen += histogram[median];
        return new PixelRegion(uw, uh, cell, cols, rows, luma, inRegion, left, top, right, bottom, median - 1);
    }

    /** The region's bounds in upright image pixels. */
    public Rect boundingBox() {
        return new Rect(left * cell, top * cell, (right + 1) * cell, (bottom + 1) * cell);
    }

    public int luma(int col, int row) {
        return luma[row * cols + col];
    }

    /** First and last region cell of a row, or null when the row has none. */
    public int[] rowSpan(int row) {
        int first = -1;
        int last = -1;
        for (int c = 0; c < cols; c++) {
            if (inRegion[row * cols + c]) {
                if (first < 0) first = c;
                last = c;
            }
        }
        return first < 0 ? null : new int[]{first, last};
    }

    /** An image's luminance read upright, its rotation applied clockwise. */
    public static final class Upright {
        public final int width;
        public final int height;
        private final int storedWidth;
        private final int storedHeight;
        private final int rotation;
        private final ByteBuffer yPlane;
        private final Bitmap bitmap;

        public Upright(InputImage image) throws MlKitException {
            storedWidth = image.getWidth();
            storedHeight = image.getHeight();
            rotation = image.getRotationDegrees();
            boolean turned = rotation == 90 || rotation == 270;
            width = turned ? storedHeight : storedWidth;
            height = turned ? storedWidth : storedHeight;
            if (image.getFormat() == InputImage.IMAGE_FORMAT_NV21 || image.getFormat() == InputImage.IMAGE_FORMAT_YV12) {
                yPlane = image.getByteBuffer();
                bitmap = null;
            } else if (image.getFormat() == InputImage.IMAGE_FORMAT_BITMAP) {
                yPlane = null;
                bitmap = image.getBitmapInternal();
            } else {
                throw new MlKitException("Unsupported image format", MlKitException.INVALID_ARGUMENT);
            }
        }

        /** Luminance at upright (ux, uy). */
        public int luma(int ux, int uy) {
            // Upright (ux, uy) back to the stored image's (x, y).
            int x;
            int y;
            if (rotation == 90) {
                x = uy;
                y = storedHeight - 1 - ux;
            } else if (rotation == 180) {
                x = storedWidth - 1 - ux;
                y = storedHeight - 1 - uy;
            } else if (rotation == 270) {
                x = storedWidth - 1 - uy;
                y = ux;
            } else {
                x = ux;
                y = uy;
            }
            if (yPlane != null) return yPlane.get(y * storedWidth + x) & 0xff;
            int p = bitmap.getPixel(x, y);
            return (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
        }
    }
}
