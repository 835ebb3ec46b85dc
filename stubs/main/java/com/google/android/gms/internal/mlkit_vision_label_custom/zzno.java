// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Metadata of a frame handed to the remote labeler. */
public final class zzno {
    public final int format;
    public final int width;
    public final int height;
    public final int rotation;
    public final long timestampMs;

    public zzno(int format, int width, int height, int rotation, long timestampMs) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampMs = timestampMs;
    }
}
