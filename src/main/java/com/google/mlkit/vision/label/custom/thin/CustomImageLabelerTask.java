/*
 * Runs a custom image-labeling model through a remote labeler loaded from an optional module,
 * under the MLTask lifecycle. load() checks that both required modules are present, calls
 * modelLoader.load with a ModelLoadCallback built from this task and the start time, then creates
 * remoteLabeler from the open model file descriptor, its length and offset, and the confidence
 * threshold and max result count. labelImage loads on demand, initializes the labeler once, runs
 * it on the frame, and builds ImageLabel results, taking names from labels when a labels file was
 * read. release() drops the labeler and resets initialized and the static firstInference, which
 * all tasks share.
 */
package com.google.mlkit.vision.label.custom.thin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzbk;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzdj;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzdl;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzjr;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzjs;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzjt;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzju;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzku;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzkz;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzmu;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzna;
import com.google.android.gms.internal.mlkit_vision_label_custom.zznc;
import com.google.android.gms.internal.mlkit_vision_label_custom.zznd;
import com.google.android.gms.internal.mlkit_vision_label_custom.zznl;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzno;
import com.google.android.gms.internal.mlkit_vision_label_custom.zznq;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzns;
import com.google.android.gms.internal.mlkit_vision_label_custom.zznu;
import com.google.android.gms.internal.mlkit_vision_label_custom.zznw;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.internal.model.ModelUtils;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.google.mlkit.common.sdkinternal.MLTaskInput;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.OptionalModuleUtils;
import com.google.mlkit.common.sdkinternal.model.CustomModelLoader;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.AutoMLModelUtils;
import com.google.mlkit.vision.common.internal.CommonConvertUtils;
import com.google.mlkit.vision.common.internal.ImageUtils;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ModelLoadCallback;

/**
 * Task that runs custom image labeling through the remote labeler module.
 */
public final class CustomImageLabelerTask extends MLTask {
    /**
     * Built in the constructor for this library's name; load, detection and close events all go
     * through it.
     */
    public final zzna eventLogger;
    /**
     * Receives one timing record per labelImage call, from logDetectionMetrics.
     */
    public final zznc metricLogger;
    public final CustomImageLabelerOptions options;

    public final Context appContext;

    /**
     * The constructor builds it without logging info; loadLocalModel rebuilds it with the model's
     * size and hash, and every later log event reads the current value.
     */
    @VisibleForTesting
    public zzkz modelInfo;

    // Whether the remote image labeler is initialized or not.
    public boolean initialized;

    /**
     * Keeps requestDownload to one call per task, however many times load() fails on missing
     * modules.
     */
    public boolean downloadRequested;

    /**
     * Non-null means loaded: load() returns at once and labelImage skips loading; release() sets
     * it back to null.
     */
    @Nullable
    public zznq remoteLabeler;

    /**
     * Opened by loadLocalModel and closed in the finally block of load(), so it stays open only
     * for one labeler creation attempt.
     */
    @Nullable
    public ParcelFileDescriptor modelFileDescriptor;
    /**
     * Together with modelFileOffset, marks the part of the descriptor that holds the model; for an
     * absolute file path the offset is 0 and the length is the whole file.
     */
    public long modelFileLength;
    public long modelFileOffset;
    /**
     * Time spent rebuilding modelInfo in loadLocalModel; stays 0 until that runs, and is reported
     * as the load latency in later load events.
     */
    public long loadLatencyMs = 0L;
    public final CustomModelLoader modelLoader;

    /**
     * Stays empty unless a labels file path was found; when non-empty, each result's index picks
     * its text from this list.
     */
    public List<String> labels = new ArrayList<>();

    /**
     * Static, so one flag serves all tasks: the first labelImage call after a release() of any
     * task reports true, and every completed call, failed or not, sets it to false.
     */
    @VisibleForTesting
    public static boolean firstInference = true;

    /**
     * Checked in load() before anything is created; the download request uses the shorter names
     * custom_ica and tflite_dynamite.
     */
    public static final zzbk requiredModules = zzbk.zzl("com.google.android.gms.vision.custom.ica", "com.google.android.gms.tflite_dynamite");

    /**
     * Null context or options fail here. modelInfo starts without logging info, and modelLoader is
     * obtained for the options' local and remote model.
     */
    public CustomImageLabelerTask(@NonNull MlKitContext mlKitContext, @NonNull CustomImageLabelerOptions customImageLabelerOptions) {
        zzna logger = zznl.zzb("play-services-mlkit-image-labeling-custom");
        Preconditions.checkNotNull(mlKitContext, "Context can not be null");
        Preconditions.checkNotNull(customImageLabelerOptions, "ImageLabelerOptions can not be null");
        this.appContext = mlKitContext.getApplicationContext();
        this.options = customImageLabelerOptions;
        this.eventLogger = logger;
        this.metricLogger = zznc.zza(mlKitContext.getApplicationContext());
        this.modelInfo = ModelInfoFactory.buildModelInfo(customImageLabelerOptions, null);
        this.modelLoader = CustomModelLoader.getInstance(mlKitContext, customImageLabelerOptions.getLocalModel(), customImageLabelerOptions.getRemoteModel());
    }

    /**
     * Loads the given local model.
     */
    @VisibleForTesting
    public final void loadLocalModel(LocalModel localModel) throws MlKitException {
        // Chooses the model source in order: an asset path first, then an absolute file path, else
        // the model's URI. Any IOException, from the labels file or the model file, becomes a
        // NOT_FOUND MlKitException.
        try {
            if (localModel.getAssetFilePath() != null) {
                String[] modelAndLabelFilePaths = AutoMLModelUtils.getModelAndLabelFilePaths(this.appContext, localModel, true);
                String modelPath = modelAndLabelFilePaths[0];
                String labelsPath = modelAndLabelFilePaths[1];
                // An empty labels path means no labels file, and labels keeps its current value.
                if (!labelsPath.isEmpty()) {
                    this.labels = AutoMLModelUtils.readLabelsFile(this.appContext, labelsPath, true);
                }
                AssetFileDescriptor modelFd = this.appContext.getAssets().openFd(modelPath);
                this.modelFileDescriptor = modelFd.getParcelFileDescriptor();
                this.modelFileLength = modelFd.getDeclaredLength();
                this.modelFileOffset = modelFd.getStartOffset();
            } else if (localModel.getAbsoluteFilePath() != null) {
                String[] modelAndLabelFilePaths = AutoMLModelUtils.getModelAndLabelFilePaths(this.appContext, localModel, false);
                String modelPath = modelAndLabelFilePaths[0];
                String labelsPath = modelAndLabelFilePaths[1];
                if (!labelsPath.isEmpty()) {
                    this.labels = AutoMLModelUtils.readLabelsFile(this.appContext, labelsPath, false);
                }
                File file = new File(modelPath);
                this.modelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                this.modelFileLength = file.length();
                this.modelFileOffset = 0;
            } else {
                // Neither path is set here, so the URI must be non-null or checkNotNull throws;
                // the file is opened in read mode "r".
                AssetFileDescriptor modelFd = com.google.android.gms.internal.mlkit_vision_label_custom.zzj.zza(this.appContext, Preconditions.checkNotNull(localModel.getUri()), "r");
                this.modelFileDescriptor = modelFd.getParcelFileDescriptor();
                this.modelFileLength = modelFd.getLength();
                this.modelFileOffset = modelFd.getStartOffset();
            }
            // The timing covers only getModelLoggingInfo and the modelInfo rebuild, not opening
            // the files above.
            long startTime = SystemClock.elapsedRealtime();
            this.modelInfo = ModelInfoFactory.buildModelInfo(this.options, ModelUtils.getModelLoggingInfo(this.appContext, localModel));
            this.loadLatencyMs = SystemClock.elapsedRealtime() - startTime;
        } catch (IOException e) {
            throw new MlKitException("Local model file can not be opened, please check the file path.", MlKitException.NOT_FOUND, e);
        }
    }

    /**
     * Closes the file descriptor for the model file.
     */
    public final void closeModelFile() {
        // Setting the field to null after closing makes a second call do nothing; a close failure
        // is only logged.
        try {
            if (this.modelFileDescriptor != null) {
                this.modelFileDescriptor.close();
                this.modelFileDescriptor = null;
            }
        } catch (IOException unused) {
            Log.e("CustomImageLabelerTask", "Failed to close asset model file.");
        }
    }

    /**
     * Latency is the time since startMs; for example startMs 1000 with the clock at 1040 gives 40
     * ms. One event goes to eventLogger right away, an aggregated event built from modelInfo,
     * eventType and firstInference goes through the worker executor, and metricLogger gets a
     * wall-clock window.
     */
    @WorkerThread
    public final void logDetectionMetrics(zzjs eventType, InputImage image, List labels, long startMs) {
        long latencyMs = SystemClock.elapsedRealtime() - startMs;
        ThinLogEventBuilder logEventBuilder = new ThinLogEventBuilder(this, latencyMs, eventType, image, labels);
        this.eventLogger.zzb(logEventBuilder, zzjt.CUSTOM_IMAGE_LABEL_DETECT);
        zzdj metricsBuilder = new zzdj();
        metricsBuilder.zza(this.modelInfo);
        metricsBuilder.zzb(eventType);
        metricsBuilder.zzc(firstInference);
        zzdl metrics = metricsBuilder.zzd();
        MLTaskExecutor.workerThreadExecutor().execute(new zzmu(this.eventLogger, zzjt.AGGREGATED_CUSTOM_IMAGE_LABEL_DETECTION, metrics, latencyMs, IdentityHolder.INSTANCE, null));
        long currentTimeMillis = System.currentTimeMillis();
        // The window ends now and starts latencyMs earlier, so it spans the same length as the
        // measured call, on the wall clock.
        this.metricLogger.zzc(24315, eventType.zza(), currentTimeMillis - latencyMs, currentTimeMillis);
    }

    /**
     * Duration is the time since startTime, while loadLatencyMs is passed through as is; with
     * startTime 5000 and the clock at 5300 the event records 300 ms.
     */
    public final void logLoadEvent(zzjs eventType, long startTime, long loadLatencyMs) {
        long relativeTime = SystemClock.elapsedRealtime();
        zzju thinEvent = new zzju();
        thinEvent.zze(zzjr.TYPE_THIN);
        zzku loadInfo = new zzku();
        loadInfo.zzb(this.modelInfo);
        loadInfo.zzc(zzbk.zzk(eventType));
        loadInfo.zze(relativeTime - startTime);
        loadInfo.zzd(loadLatencyMs);
        thinEvent.zzi(loadInfo.zzf());
        this.eventLogger.zze(zznd.zzd(thinEvent), zzjt.CUSTOM_IMAGE_LABEL_LOAD);
    }

    /**
     * Loads the model and creates the remote image labeler.
     */
    @Override
    @WorkerThread
    public final synchronized void load() throws MlKitException {
        // Already loaded, so repeated calls cost nothing; the method is synchronized, so
        // concurrent callers cannot create two labelers.
        if (this.remoteLabeler != null) {
            return;
        }
        long startTime = SystemClock.elapsedRealtime();
        // With a module missing, a download is requested once and the call fails with UNAVAILABLE,
        // so a caller has to call again once the download has finished.
        if (!OptionalModuleUtils.areAllRequiredModulesAvailable(this.appContext, requiredModules)) {
            if (!this.downloadRequested) {
                OptionalModuleUtils.requestDownload(this.appContext, zzbk.zzl("custom_ica", "tflite_dynamite"));
                this.downloadRequested = true;
            }
            // Latency 0 is logged because no model has been loaded yet.
            logLoadEvent(zzjs.OPTIONAL_MODULE_NOT_AVAILABLE, startTime, 0L);
            throw new MlKitException("Waiting for the custom ICA optional module to be downloaded. Please wait.", MlKitException.UNAVAILABLE);
        }
        // The callback is handed this task and startTime before the labeler is created.
        this.modelLoader.load(new ModelLoadCallback(this, startTime));
        try {
            // checkNotNull requires the model file to be open by now, and loadLocalModel is the
            // method in this class that opens it. If the file is not open, the
            // NullPointerException skips both catch blocks, and only the finally block runs.
            this.remoteLabeler = zzns.zza(DynamiteModule.load(this.appContext, DynamiteModule.PREFER_REMOTE, "com.google.android.gms.vision.custom.ica")
                    .instantiate("com.google.android.gms.vision.custom.label.CustomImageLabelerCreator")).zzd(ObjectWrapper.wrap(this.appContext), Preconditions.checkNotNull(this.modelFileDescriptor),
                    this.modelFileLength,
                    this.modelFileOffset,
                    new zznw(this.options.getConfidenceThreshold(), this.options.getMaxResultCount()));
        } catch (DynamiteModule.LoadingException e) {
            logLoadEvent(zzjs.OPTIONAL_MODULE_NOT_AVAILABLE, startTime, this.loadLatencyMs);
            throw new MlKitException("Waiting for the custom ICA optional module to be downloaded. Please wait.", MlKitException.UNAVAILABLE, e);
        } catch (RemoteException e) {
            logLoadEvent(zzjs.OPTIONAL_MODULE_CREATE_ERROR, startTime, this.loadLatencyMs);
            throw new MlKitException("Failed to create image labeler.", MlKitException.INTERNAL, e);
        } finally {
            // Runs on success and on failure, so the descriptor is closed once the create call
            // returns or throws, and a retry needs it opened again.
            closeModelFile();
        }
        // Reached only when creation succeeded, since both catch blocks rethrow.
        logLoadEvent(zzjs.NO_ERROR, startTime, this.loadLatencyMs);
    }

    /**
     * Closes the detector and releases its resources.
     */
    @Override
    @WorkerThread
    public final synchronized void release() {
        // Resetting the static flag makes the next inference of any task count as first.
        firstInference = true;
        zznq labeler = this.remoteLabeler;
        if (labeler != null) {
            try {
                // A RemoteException here is only logged, and the field is cleared either way, so
                // the next labelImage call loads a new labeler.
                labeler.zzf();
            } catch (RemoteException unused) {
                Log.e("CustomImageLabelerTask", "Failed to release image labeler.");
            }
            this.remoteLabeler = null;
        }
        // Cleared so that a labeler created after release is initialized again before its first
        // use.
        this.initialized = false;
        closeModelFile();
        zzju thinEvent = new zzju();
        thinEvent.zze(zzjr.TYPE_THIN);
        this.eventLogger.zze(zznd.zzd(thinEvent), zzjt.CUSTOM_IMAGE_LABEL_CLOSE);
    }

    /**
     * Runs labeling without the need to call {@link #load()}.
     */
    @Override
    @WorkerThread
    public final Object run(MLTaskInput input) throws MlKitException {
        // The input is cast to InputImage; any other MLTaskInput type throws ClassCastException.
        return labelImage((InputImage) input);
    }

    /**
     * Runs image labeling, loading the labeler first if needed.
     */
    @WorkerThread
    public final synchronized List labelImage(InputImage inputImage) throws MlKitException {
        // Null input fails before the version check, and an old services version fails with
        // UNAVAILABLE before any load is tried.
        Preconditions.checkNotNull(inputImage, "Mobile vision input can not be null");
        int apkVersion = GoogleApiAvailabilityLight.getInstance().getApkVersion(this.appContext);
        if (apkVersion < 211500000) {
            throw new MlKitException("Custom Image Labeling Module is not supported on current google play service version, please upgrade", MlKitException.UNAVAILABLE);
        }
        // Taken before load(), so the latency of a first call includes model loading and
        // initialization.
        long startMs = SystemClock.elapsedRealtime();
        if (this.remoteLabeler == null) {
            load();
        }
        zznq labeler = Preconditions.checkNotNull(this.remoteLabeler);
        // Initialization runs once per labeler. A failure is logged as a load event and leaves
        // initialized false, so the next call tries again.
        if (!this.initialized) {
            long initStartTime = SystemClock.elapsedRealtime();
            try {
                labeler.zze();
                this.initialized = true;
            } catch (RemoteException e) {
                logLoadEvent(zzjs.OPTIONAL_MODULE_INIT_ERROR, initStartTime, this.loadLatencyMs);
                throw new MlKitException("Failed to init image labeler.", MlKitException.INTERNAL, e);
            }
        }
        // The frame metadata carries format, size, rotation converted from degrees, and the
        // current time as the timestamp.
        zzno frameMetadata = new zzno(inputImage.getFormat(), inputImage.getWidth(), inputImage.getHeight(), CommonConvertUtils.convertToMVRotation(inputImage.getRotationDegrees()), SystemClock.elapsedRealtime());
        IObjectWrapper imageDataWrapper = ImageUtils.getInstance().getImageDataWrapper(inputImage);
        try {
            List<zznu> results = labeler.zzd(imageDataWrapper, frameMetadata);
            List<ImageLabel> imageLabels = new ArrayList<>();
            // Without a labels file, each result's own fields fill the ImageLabel.
            if (this.labels.isEmpty()) {
                for (zznu result : results) {
                    imageLabels.add(new ImageLabel(result.zzd(), result.zza(), result.zzb(), result.zzc()));
                }
            } else {
                for (zznu result : results) {
                    // The result's label index, used as a position in the labels file list.
                    int labelIndex = result.zzb();
                    // With labels [cat, dog] and a result index of 1, the text becomes dog; the
                    // other fields come from the result.
                    imageLabels.add(new ImageLabel(this.labels.get(labelIndex), result.zza(), labelIndex, result.zzc()));
                }
            }
            // Logged before firstInference is cleared, so the first call is reported as first.
            logDetectionMetrics(zzjs.NO_ERROR, inputImage, imageLabels, startMs);
            firstInference = false;
            return imageLabels;
        } catch (RemoteException e) {
            logDetectionMetrics(zzjs.OPTIONAL_MODULE_INFERENCE_ERROR, inputImage, zzbk.zzj(), startMs);
            // The flag is cleared on failure too, so a failed first call still counts as the first
            // inference.
            firstInference = false;
            throw new MlKitException("Failed to run image labeler.", MlKitException.INTERNAL, e);
        }
    }

    /**
     * Static forwarders: each takes a task and reads or calls the single member it names on that
     * task.
     */
    public static long getLoadLatencyMs(CustomImageLabelerTask labeler) {
        return labeler.loadLatencyMs;
    }

    public static CustomImageLabelerOptions getOptions(CustomImageLabelerTask labeler) {
        return labeler.options;
    }

    public static void closeModelFileFor(CustomImageLabelerTask labeler) {
        labeler.closeModelFile();
    }

    public static void logLoadEventFor(CustomImageLabelerTask labeler, zzjs eventType, long startTime, long loadLatencyMs) {
        labeler.logLoadEvent(eventType, startTime, loadLatencyMs);
    }

}
