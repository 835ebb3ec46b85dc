// Stand-in for ML Kit's ImageLabel (image-labeling-common, not served here): a label the labeler
// gives for an image, with only the members the code calls.
package com.google.mlkit.vision.label;

public class ImageLabel {
    private final String text;
    private final float confidence;
    private final int index;
    private final String id;

    public ImageLabel(String text, float confidence, int index, String id) {
        this.text = text;
        this.confidence = confidence;
        this.index = index;
        this.id = id;
    }

    public float getConfidence() {
        return confidence;
    }

    public int getIndex() {
        return index;
    }
}
