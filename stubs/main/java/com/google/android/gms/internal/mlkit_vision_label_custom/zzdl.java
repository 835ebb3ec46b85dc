// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Aggregated detection metrics: model info, outcome and first-inference flag. */
public final class zzdl {
    public final zzkz modelInfo;
    public final zzjs outcome;
    public final boolean firstInference;

    zzdl(zzkz modelInfo, zzjs outcome, boolean firstInference) {
        this.modelInfo = modelInfo;
        this.outcome = outcome;
        this.firstInference = firstInference;
    }
}
