/*
 * Builds a LabelerInstanceMap from the container's MlKitContext; the registrar uses the single
 * shared INSTANCE as its factory.
 */
package com.google.mlkit.vision.label.custom.thin;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.MlKitContext;

public final class LabelerInstanceMapFactory implements ComponentFactory {
    public static final LabelerInstanceMapFactory INSTANCE = new LabelerInstanceMapFactory();

    @Override
    public final Object create(ComponentContainer componentContainer) {
        return new LabelerInstanceMap(componentContainer.get(MlKitContext.class));
    }
}
