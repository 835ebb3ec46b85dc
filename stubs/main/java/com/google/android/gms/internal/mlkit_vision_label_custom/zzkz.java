// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Labeler options info: the model, max result count and confidence threshold. */
public final class zzkz {
    public final zzkd model;
    public final int maxResultCount;
    public final float confidenceThreshold;

    zzkz(zzkd model, int maxResultCount, float confidenceThreshold) {
        this.model = model;
        this.maxResultCount = maxResultCount;
        this.confidenceThreshold = confidenceThreshold;
    }
}
