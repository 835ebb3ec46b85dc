// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Detection info: inference info, image info, model info, label count, top confidence. */
public final class zzkr {
    public zzjj inferenceInfo;
    public zzje imageInfo;
    public zzkz modelInfo;
    public int labelCount;
    public Float topConfidence;

    public zzkr zze(zzjj inferenceInfo) {
        this.inferenceInfo = inferenceInfo;
        return this;
    }

    public zzkr zzd(zzje imageInfo) {
        this.imageInfo = imageInfo;
        return this;
    }

    public zzkr zzg(zzkz modelInfo) {
        this.modelInfo = modelInfo;
        return this;
    }

    public zzkr zzf(int labelCount) {
        this.labelCount = labelCount;
        return this;
    }

    public zzkr zzc(float topConfidence) {
        this.topConfidence = topConfidence;
        return this;
    }

    public zzkr zzh() {
        return this;
    }
}
