/*
 * Builds the model-info record that load and detection logs attach. It combines the model's
 * source, the size, hash and manifest flag when logging info is given, the max result count and
 * the confidence threshold.
 */
package com.google.mlkit.vision.label.custom.thin;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzjy;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzjz;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzka;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzkd;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzkx;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzkz;
import com.google.mlkit.common.internal.model.ModelUtils;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;

public final class ModelInfoFactory {

    public static zzkz buildModelInfo(CustomImageLabelerOptions options, @Nullable ModelUtils.ModelLoggingInfo modelLoggingInfo) {
        // A remote model wins even when a local one is also set. Otherwise an absolute path gives
        // LOCAL, an asset path gives APP_ASSET, and a local model with neither gives URI. A null
        // local model with no remote model makes checkNotNull throw.
        zzka source;
        if (options.getRemoteModel() != null) {
            source = zzka.CLOUD;
        } else if (Preconditions.checkNotNull(options.getLocalModel()).getAbsoluteFilePath() != null) {
            source = zzka.LOCAL;
        } else if (Preconditions.checkNotNull(options.getLocalModel()).getAssetFilePath() != null) {
            source = zzka.APP_ASSET;
        } else {
            source = zzka.URI;
        }
        zzjy modelInfoBuilder = new zzjy();
        modelInfoBuilder.zzc(zzjz.CUSTOM_IMAGE_LABELING);
        modelInfoBuilder.zze(source);
        // Null when the task's constructor calls this, so that first record has no size, hash or
        // manifest flag until loadLocalModel rebuilds it.
        if (modelLoggingInfo != null) {
            modelInfoBuilder.zzd(modelLoggingInfo.getSize());
            modelInfoBuilder.zza(modelLoggingInfo.getHash());
            modelInfoBuilder.zzb(modelLoggingInfo.isManifestModel());
        }
        zzkx labelerOptionsBuilder = new zzkx();
        zzkd modelContainerBuilder = new zzkd();
        modelContainerBuilder.zzb(modelInfoBuilder.zzh());
        labelerOptionsBuilder.zzc(modelContainerBuilder.zzc());
        labelerOptionsBuilder.zzd(options.getMaxResultCount());
        labelerOptionsBuilder.zzb(options.getConfidenceThreshold());
        return labelerOptionsBuilder.zze();
    }
}
