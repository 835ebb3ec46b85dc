// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** One result of the remote labeler: text, confidence, index and id. */
public final class zznu {
    private final String text;
    private final float confidence;
    private final int index;
    private final String id;

    public zznu(String text, float confidence, int index, String id) {
        this.text = text;
        this.confidence = confidence;
        this.index = index;
        this.id = id;
    }

    public String zzd() {
        return text;
    }

    public float zza() {
        return confidence;
    }

    public int zzb() {
        return index;
    }

    public String zzc() {
        return id;
    }
}
