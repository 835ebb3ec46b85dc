/*
 * Answers CustomModelLoader's tryLoad for one CustomImageLabelerTask. It returns true once the
 * task has loaded the given model, and false to let the loader move on to another model. When no
 * other model can follow, it rethrows the exception instead.
 */
package unnamed;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.common.sdkinternal.model.CustomModelLoader;
import com.google.mlkit.vision.label.custom.thin.CustomImageLabelerTask;

/**
 * Hands the model that the custom model loader picks to the labeler task, which opens its file and
 * builds its model info through ModelInfoFactory.
 */
public final class ModelLoadCallback implements CustomModelLoader.CustomModelLoaderHelper {
    /**
     * The task that receives the model; its options decide whether a failed load may fall back.
     */
    public final CustomImageLabelerTask labeler;
    // elapsedRealtime when the task started loading.
    public final long startTime;

    public ModelLoadCallback(CustomImageLabelerTask labeler, long startTime) {
        this.labeler = labeler;
        this.startTime = startTime;
    }

    @Override
    public final boolean tryLoad(LocalModel localModel) throws MlKitException {
        // Only MlKitException is caught here; any other exception reaches the loader unchanged.
        try {
            labeler.loadLocalModel(localModel);
            return true;
        } catch (MlKitException e) {
            // A model that cannot be opened leaves no file open.
            CustomImageLabelerTask.closeModelFileFor(labeler);
            // A downloaded model lets the loader fall back to an older download; a local model has
            // nothing to fall back to.
            if (CustomImageLabelerTask.getOptions(labeler).getRemoteModel() != null) {
                return false;
            }
            throw e;
        }
    }

    @Override
    public final void logLoad() {
        // The task logs the load itself once the remote labeler is created or fails.
    }
}
