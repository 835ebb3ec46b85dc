// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Metric logger: keeps the last metric handed to it. */
public final class zznc {
    public volatile int lastMetricId;
    public volatile int lastOutcome;
    public volatile long lastStartMs;
    public volatile long lastEndMs;

    private zznc() {
    }

    public static zznc zza(android.content.Context context) {
        return new zznc();
    }

    public void zzc(int metricId, int outcome, long startMs, long endMs) {
        lastMetricId = metricId;
        lastOutcome = outcome;
        lastStartMs = startMs;
        lastEndMs = endMs;
    }
}
