// Stand-in for an internal type of the labelling plug-in's Play services library (not served here):
// it holds what the plug-in sets and hands over, nothing more.
package com.google.android.gms.internal.mlkit_vision_label_custom;

/** Outcome of a load or a detection; zza() gives its number. */
public enum zzjs {
    NO_ERROR(0),
    OPTIONAL_MODULE_NOT_AVAILABLE(1),
    OPTIONAL_MODULE_CREATE_ERROR(2),
    OPTIONAL_MODULE_INIT_ERROR(3),
    OPTIONAL_MODULE_INFERENCE_ERROR(4);

    private final int number;

    zzjs(int number) {
        this.number = number;
    }

    public int zza() {
        return number;
    }
}
