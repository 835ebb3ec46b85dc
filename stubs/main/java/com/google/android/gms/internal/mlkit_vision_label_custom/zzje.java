// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Image info: format and size. */
public final class zzje {
    public zzjf format;
    public int size;

    public zzje zza(zzjf format) {
        this.format = format;
        return this;
    }

    public zzje zzb(int size) {
        this.size = size;
        return this;
    }

    public zzje zzd() {
        return this;
    }
}
