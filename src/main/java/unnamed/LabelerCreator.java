/*
 * Builds an ImageLabeler for a CustomImageLabelerOptions. It looks the options up in the
 * LabelerInstanceMap to get the task that does the labelling, then pairs that task with the
 * executor chosen by the ExecutorSelector. Both collaborators come in through the constructor and
 * are reused on every create call.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.MultiFlavorDetectorCreator;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;
import com.google.mlkit.vision.label.custom.thin.LabelerInstanceMap;
import com.google.mlkit.vision.label.internal.ImageLabelerImpl;

import java.util.List;

/**
 * Creates the labeler for custom labeler options. MultiFlavorDetectorCreator reaches it through the
 * registration that CustomLabelRegistrar gives.
 */
public final class LabelerCreator implements MultiFlavorDetectorCreator.DetectorCreator<ImageLabeler, CustomImageLabelerOptions> {
    public final LabelerInstanceMap instanceMap;
    public final ExecutorSelector executorSelector;

    /**
     * Both dependencies are held for the creator's whole life; create only reads them and replaces
     * neither.
     */
    public LabelerCreator(LabelerInstanceMap instanceMap, ExecutorSelector executorSelector) {
        this.instanceMap = instanceMap;
        this.executorSelector = executorSelector;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public final ImageLabeler create(@NonNull CustomImageLabelerOptions options) {
        // Labelers made from the same options share one CustomImageLabelerTask. The options carry
        // no executor of their own, so ML Kit's default one runs the task.
        MLTask<List<ImageLabel>, InputImage> task = (MLTask<List<ImageLabel>, InputImage>) instanceMap.get(options);
        // ImageLabelerImpl runs the shared task on the chosen executor, so every labeler returned
        // here is a thin wrapper around that task.
        return new ImageLabelerImpl(task, executorSelector.getExecutorToUse(null));
    }
}
