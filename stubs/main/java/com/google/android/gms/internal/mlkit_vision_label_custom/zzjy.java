// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Model info: type, source, and when known its size, hash and manifest flag. */
public final class zzjy {
    public zzjz type;
    public zzka source;
    public Long size;
    public String hash;
    public Boolean manifestModel;

    public zzjy zzc(zzjz type) {
        this.type = type;
        return this;
    }

    public zzjy zze(zzka source) {
        this.source = source;
        return this;
    }

    public zzjy zzd(long size) {
        this.size = size;
        return this;
    }

    public zzjy zza(String hash) {
        this.hash = hash;
        return this;
    }

    public zzjy zzb(boolean manifestModel) {
        this.manifestModel = manifestModel;
        return this;
    }

    public zzjy zzh() {
        return this;
    }
}
