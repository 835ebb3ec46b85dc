// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Name of a log event. */
public enum zzjt {
    CUSTOM_IMAGE_LABEL_DETECT,
    AGGREGATED_CUSTOM_IMAGE_LABEL_DETECTION,
    CUSTOM_IMAGE_LABEL_LOAD,
    CUSTOM_IMAGE_LABEL_CLOSE
}
