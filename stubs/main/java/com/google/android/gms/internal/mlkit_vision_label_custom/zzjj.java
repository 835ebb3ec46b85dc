// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Inference info: latency, outcome, first-inference flag and two flags. */
public final class zzjj {
    public long latencyMs;
    public zzjs outcome;
    public boolean firstInference;
    public Boolean flagA;
    public Boolean flagB;

    public zzjj zzc(long latencyMs) {
        this.latencyMs = latencyMs;
        return this;
    }

    public zzjj zzd(zzjs outcome) {
        this.outcome = outcome;
        return this;
    }

    public zzjj zze(boolean firstInference) {
        this.firstInference = firstInference;
        return this;
    }

    public zzjj zza(Boolean flagA) {
        this.flagA = flagA;
        return this;
    }

    public zzjj zzb(Boolean flagB) {
        this.flagB = flagB;
        return this;
    }

    public zzjj zzf() {
        return this;
    }
}
