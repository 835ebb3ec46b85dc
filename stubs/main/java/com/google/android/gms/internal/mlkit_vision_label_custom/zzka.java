// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Where a model comes from, as logged. */
public enum zzka {
    SOURCE_UNKNOWN,
    APP_ASSET,
    LOCAL,
    CLOUD,
    URI
}
