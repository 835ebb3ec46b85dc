package com.google.mlkit.vision.label.custom.thin;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzbk;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;

import java.util.List;

import unnamed.LabelerCreator;

@KeepForSdk
public class CustomLabelRegistrar implements ComponentRegistrar {
    public static final int DEFAULT_VALUE = 0;

    @NonNull
    @Override
    public final List getComponents() {
        // Returns the three components: the instance map needs MlKitContext, the creator needs the
        // map and an ExecutorSelector, and the registration goes into the set of
        // MultiFlavorDetectorCreator.Registration. The registration takes a provider of
        // LabelerCreator, so building it does not build the creator.
        return zzbk.zzm(
                Component.builder(LabelerInstanceMap.class)
                        .add(Dependency.required(MlKitContext.class))
                        .factory(LabelerInstanceMapFactory.INSTANCE)
                        .build(),
                Component.builder(LabelerCreator.class)
                        .add(Dependency.required(LabelerInstanceMap.class))
                        .add(Dependency.required(ExecutorSelector.class))
                        .factory(LabelerCreatorFactory.INSTANCE)
                        .build(),
                Component.intoSetBuilder(MultiFlavorDetectorCreator.Registration.class)
                        .add(Dependency.requiredProvider(LabelerCreator.class))
                        .factory(LabelerRegistrationFactory.INSTANCE)
                        .build()
        );
    }
}
