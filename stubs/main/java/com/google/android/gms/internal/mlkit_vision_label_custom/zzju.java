// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Log event under construction: its kind and the load or detection info set on it. */
public final class zzju {
    public zzjr type;
    public zzku loadInfo;
    public zzkr detectionInfo;

    public zzju zze(zzjr type) {
        this.type = type;
        return this;
    }

    public zzju zzi(zzku loadInfo) {
        this.loadInfo = loadInfo;
        return this;
    }

    public zzju zzh(zzkr detectionInfo) {
        this.detectionInfo = detectionInfo;
        return this;
    }
}
