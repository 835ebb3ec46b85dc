// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Builds the aggregated detection metrics (zzdl). */
public final class zzdj {
    private zzkz modelInfo;
    private zzjs outcome;
    private boolean firstInference;

    public zzdj zza(zzkz modelInfo) {
        this.modelInfo = modelInfo;
        return this;
    }

    public zzdj zzb(zzjs outcome) {
        this.outcome = outcome;
        return this;
    }

    public zzdj zzc(boolean firstInference) {
        this.firstInference = firstInference;
        return this;
    }

    public zzdl zzd() {
        return new zzdl(modelInfo, outcome, firstInference);
    }
}
