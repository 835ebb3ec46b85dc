/*
 * Runs ML Kit custom image labelling under Robolectric, where Google Play services has no
 * labelling module to load. The tests reach CustomImageLabelerTask two ways. Through
 * ImageLabeling.getClient the failure arrives as a failed Task; from the LabelerInstanceMap in
 * MlKitContext, labelImage throws it. Download requests are read back from the application's
 * broadcast intents.
 */
package com.google.mlkit.vision.label.custom.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;


import com.google.android.gms.internal.mlkit_vision_label_custom.zzjs;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzjt;
import com.google.android.gms.internal.mlkit_vision_label_custom.zznd;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * ML Kit finds the registrar's labeler, which runs CustomImageLabelerTask; without Google Play
 * services' labelling module it ends in its MlKitException.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomLabelingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * labelOnce and the direct map lookups share this one options object, so both reach the same
     * task.
     */
    private final CustomImageLabelerOptions options = new CustomImageLabelerOptions.Builder(
            new LocalModel.Builder().setAssetFilePath("ml_models/document_quality_model_v1.0.tflite").build())
            .setConfidenceThreshold(0f)
            .setMaxResultCount(3)
            .build();

    private InputImage image() {
        // A blank 400 × 400 bitmap at rotation 0; its pixels play no part in either test's
        // assertions.
        return InputImage.fromBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888), 0);
    }

    private MlKitException labelOnce() throws InterruptedException {
        Task<?> task = ImageLabeling.getClient(options).process(image());
        // Waits up to about five seconds for the task to complete, then idles the main looper so
        // queued callbacks have run before the exception is read.
        for (int i = 0; i < 500 && !task.isComplete(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        // Task.getException returns null on success, so the cast holds only because the tests
        // expect failure.
        return (MlKitException) task.getException();
    }

    private List<Intent> downloadRequests() {
        List<Intent> requests = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.google.android.gms.vision.DEPENDENCY".equals(intent.getAction())) requests.add(intent);
        }
        return requests;
    }

    @Test
    public void withoutTheModuleTheLabelerWaitsAndAsksForTheDownloadOnce() throws Exception {
        MlKitException first = labelOnce();
        // The second attempt fails with the same message but asks for no further download, so only
        // one request is ever sent.
        MlKitException second = labelOnce();

        assertEquals(MlKitException.UNAVAILABLE, first.getErrorCode());
        assertTrue(first.getMessage(), first.getMessage().startsWith("Waiting for the custom ICA optional module"));
        assertEquals(first.getMessage(), second.getMessage());
        assertEquals(1, downloadRequests().size());
        // The extra lists both modules the labeler needs, separated by a comma.
        assertEquals("custom_ica,tflite_dynamite", downloadRequests().get(0).getStringExtra("com.google.android.gms.vision.DEPENDENCIES"));
        // Labelers from the same options share the plug-in's task, which logged the failed load.
        CustomImageLabelerTask labeler = (CustomImageLabelerTask) MlKitContext.getInstance().get(LabelerInstanceMap.class).get(options);
        assertEquals(zzjt.CUSTOM_IMAGE_LABEL_LOAD, labeler.eventLogger.lastEventName);
        assertEquals(zzjs.OPTIONAL_MODULE_NOT_AVAILABLE, ((zznd) labeler.eventLogger.lastEvent).event.loadInfo.outcomes.get(0));
    }

    @Test
    public void tooOldPlayServicesAreRefusedBeforeAnyDownloadIsAsked() {
        CustomImageLabelerTask labeler = (CustomImageLabelerTask) MlKitContext.getInstance().get(LabelerInstanceMap.class).get(options);

        // Called directly on the task with no Task wrapper, the failure surfaces as a thrown
        // MlKitException.
        MlKitException e = assertThrows(MlKitException.class, () -> labeler.labelImage(image()));

        assertTrue(e.getMessage(), e.getMessage().startsWith("Custom Image Labeling Module is not supported"));
        assertTrue(downloadRequests().isEmpty());
    }
}
