/*
 * Turns each options key into a new CustomImageLabelerTask, using the MlKitContext given at
 * construction.
 */
package com.google.mlkit.vision.label.custom.thin;

import androidx.annotation.NonNull;

import com.google.mlkit.common.sdkinternal.LazyInstanceMap;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;

/**
 * Lazily creates one labeler task per set of labeler options.
 */
public final class LabelerInstanceMap extends LazyInstanceMap {
    public final MlKitContext mlKitContext;

    public LabelerInstanceMap(@NonNull MlKitContext mlKitContext) {
        this.mlKitContext = mlKitContext;
    }

    @NonNull
    @Override
    public final Object create(@NonNull Object object) {
        // The key must be CustomImageLabelerOptions, or the cast throws.
        CustomImageLabelerOptions options = (CustomImageLabelerOptions) object;
        return new CustomImageLabelerTask(mlKitContext, options);
    }
}
