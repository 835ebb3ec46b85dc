// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Event logger of one library: keeps the last event handed to it and its name. */
public final class zzna {
    public final String library;
    public volatile zzjt lastEventName;
    /** A zznd, a zzmy that builds one, or the zzdl of an aggregated event. */
    public volatile Object lastEvent;

    zzna(String library) {
        this.library = library;
    }

    public void zzb(zzmy eventBuilder, zzjt eventName) {
        lastEvent = eventBuilder;
        lastEventName = eventName;
    }

    public void zze(zznd event, zzjt eventName) {
        lastEvent = event;
        lastEventName = eventName;
    }

    void zzd(zzjt eventName, zzdl metrics) {
        lastEvent = metrics;
        lastEventName = eventName;
    }
}
