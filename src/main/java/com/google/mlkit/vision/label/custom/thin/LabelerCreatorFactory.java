/*
 * A stateless component factory that builds a LabelerCreator from the container's
 * LabelerInstanceMap and ExecutorSelector. It holds no state, so the one shared INSTANCE can serve
 * every registration that needs it.
 */
package com.google.mlkit.vision.label.custom.thin;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;

import unnamed.LabelerCreator;

public final class LabelerCreatorFactory implements ComponentFactory {
    public static final LabelerCreatorFactory INSTANCE = new LabelerCreatorFactory();

    @Override
    public final Object create(ComponentContainer componentContainer) {
        // Both arguments are declared required dependencies in the registrar, so the container can
        // supply them when the creator is built.
        return new LabelerCreator(componentContainer.get(LabelerInstanceMap.class), componentContainer.get(ExecutorSelector.class));
    }
}
