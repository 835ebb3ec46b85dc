// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Holds a model info. */
public final class zzkd {
    public zzjy modelInfo;

    public zzkd zzb(zzjy modelInfo) {
        this.modelInfo = modelInfo;
        return this;
    }

    public zzkd zzc() {
        return this;
    }
}
