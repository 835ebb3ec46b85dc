package com.google.mlkit.vision.label.custom.thin;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;

import unnamed.LabelerCreator;

public final class LabelerRegistrationFactory implements ComponentFactory {
    public static final LabelerRegistrationFactory INSTANCE = new LabelerRegistrationFactory();

    @Override
    public final Object create(ComponentContainer componentContainer) {
        // Ties CustomImageLabelerOptions to a LabelerCreator provider. Passing the provider instead
        // of calling get() means no LabelerCreator is created here.
        return new MultiFlavorDetectorCreator.Registration(CustomImageLabelerOptions.class, componentContainer.getProvider(LabelerCreator.class));
    }
}
