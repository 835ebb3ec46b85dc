// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Builds the labeler options info (zzkz). */
public final class zzkx {
    private zzkd model;
    private int maxResultCount;
    private float confidenceThreshold;

    public zzkx zzc(zzkd model) {
        this.model = model;
        return this;
    }

    public zzkx zzd(int maxResultCount) {
        this.maxResultCount = maxResultCount;
        return this;
    }

    public zzkx zzb(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
        return this;
    }

    public zzkz zze() {
        return new zzkz(model, maxResultCount, confidenceThreshold);
    }
}
