package com.google.mlkit.vision.label.custom.thin;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;

import unnamed.LabelerTask;

public final class LabelerTaskFactory implements ComponentFactory {
    public static final LabelerTaskFactory INSTANCE = new LabelerTaskFactory();

    @Override
    public final Object create(ComponentContainer componentContainer) {
        // Both arguments are declared required dependencies in the registrar, so the container can
        // supply them when the task is built.
        return new LabelerTask(componentContainer.get(LabelerInstanceMap.class), componentContainer.get(ExecutorSelector.class));
    }
}
