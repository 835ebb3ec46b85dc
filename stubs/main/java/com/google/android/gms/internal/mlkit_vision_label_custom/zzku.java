// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Load info: model info, outcomes, total time and model load time. */
public final class zzku {
    public zzkz modelInfo;
    public java.util.List<zzjs> outcomes;
    public long totalMs;
    public long loadMs;

    public zzku zzb(zzkz modelInfo) {
        this.modelInfo = modelInfo;
        return this;
    }

    public zzku zzc(java.util.List<zzjs> outcomes) {
        this.outcomes = outcomes;
        return this;
    }

    public zzku zze(long totalMs) {
        this.totalMs = totalMs;
        return this;
    }

    public zzku zzd(long loadMs) {
        this.loadMs = loadMs;
        return this;
    }

    public zzku zzf() {
        return this;
    }
}
