// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Labeler settings handed to the remote labeler. */
public final class zznw {
    public final float confidenceThreshold;
    public final int maxResultCount;

    public zznw(float confidenceThreshold, int maxResultCount) {
        this.confidenceThreshold = confidenceThreshold;
        this.maxResultCount = maxResultCount;
    }
}
