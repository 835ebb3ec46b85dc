// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Hands an aggregated detection event to the logger when run. */
public final class zzmu implements Runnable {
    public final zzna logger;
    public final zzjt eventName;
    public final zzdl metrics;
    public final long latencyMs;
    public final Object identity;
    public final Object extra;

    public zzmu(zzna logger, zzjt eventName, zzdl metrics, long latencyMs, Object identity, Object extra) {
        this.logger = logger;
        this.eventName = eventName;
        this.metrics = metrics;
        this.latencyMs = latencyMs;
        this.identity = identity;
        this.extra = extra;
    }

    @Override
    public void run() {
        logger.zzd(eventName, metrics);
    }
}
