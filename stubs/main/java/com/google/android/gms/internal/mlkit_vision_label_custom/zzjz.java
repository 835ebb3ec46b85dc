// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Model type as logged. */
public enum zzjz {
    CUSTOM_IMAGE_LABELING
}
