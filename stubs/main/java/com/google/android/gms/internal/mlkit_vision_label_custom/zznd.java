// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** A log event: the event set up by the plug-in. */
public final class zznd {
    public final zzju event;

    private zznd(zzju event) {
        this.event = event;
    }

    public static zznd zzd(zzju event) {
        return new zznd(event);
    }
}
