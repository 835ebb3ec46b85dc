/*
 * Holds what one labelImage call produced (latency, event type, image and labels) and builds the
 * detection log event only when zza is called. The event carries inference info, the logged image
 * format and size, the task's current modelInfo, the label count and the first label's confidence.
 * It reads modelInfo and firstInference from the task when zza runs, not when the builder is
 * created.
 */
package com.google.mlkit.vision.label.custom.thin;

import android.graphics.ImageFormat;

import com.google.android.gms.internal.mlkit_vision_label_custom.zzje;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzjf;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzjj;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzjr;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzjs;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzju;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzkr;
import com.google.android.gms.internal.mlkit_vision_label_custom.zzmy;
import com.google.android.gms.internal.mlkit_vision_label_custom.zznd;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ImageUtils;
import com.google.mlkit.vision.label.ImageLabel;

import java.util.List;

public final class ThinLogEventBuilder implements zzmy {

    public final CustomImageLabelerTask labeler;
    public final long latencyMs;
    public final zzjs eventType;
    public final InputImage image;
    public final List labels;

    public ThinLogEventBuilder(CustomImageLabelerTask labeler, long latencyMs, zzjs eventType, InputImage image, List labels) {
        this.labeler = labeler;
        this.latencyMs = latencyMs;
        this.eventType = eventType;
        this.image = image;
        this.labels = labels;
    }

    @Override
    public final zznd zza() {
        zzkr detectionInfo = new zzkr();
        zzjj inferenceInfo = new zzjj();
        inferenceInfo.zzc(latencyMs);
        inferenceInfo.zzd(eventType);
        // Read when zza runs, not at construction, so the logged value depends on when zza is
        // called relative to labelImage clearing the flag.
        inferenceInfo.zze(CustomImageLabelerTask.firstInference);
        Boolean enabled = Boolean.TRUE;
        inferenceInfo.zza(enabled);
        inferenceInfo.zzb(enabled);
        detectionInfo.zze(inferenceInfo.zzf());
        int format = image.getFormat();
        int mobileVisionImageSize = ImageUtils.getInstance().getMobileVisionImageSize(image);
        // Any format other than bitmap, YUV_420_888, YV12, NV16 or NV21 is logged as UNKNOWN_FORMAT.
        zzje imageInfo = new zzje();
        // Maps the input image format to the logged image format.
        imageInfo.zza(format != InputImage.IMAGE_FORMAT_BITMAP
                ? format != InputImage.IMAGE_FORMAT_YUV_420_888
                ? format != InputImage.IMAGE_FORMAT_YV12 ? format != ImageFormat.NV16 ? format != InputImage.IMAGE_FORMAT_NV21 ? zzjf.UNKNOWN_FORMAT : zzjf.NV21 : zzjf.NV16
                : zzjf.YV12 : zzjf.YUV_420_888 : zzjf.BITMAP);
        // The size comes from getMobileVisionImageSize for the same image.
        imageInfo.zzb(mobileVisionImageSize);
        detectionInfo.zzd(imageInfo.zzd());
        detectionInfo.zzg(labeler.modelInfo);
        detectionInfo.zzf(labels.size());
        // With no labels, no confidence is set; otherwise the first label's is used, so labels
        // scored 0.9 then 0.4 log 0.9.
        if (!labels.isEmpty()) {
            detectionInfo.zzc(((ImageLabel) labels.get(0)).getConfidence());
        }
        zzju thinEvent = new zzju();
        thinEvent.zze(zzjr.TYPE_THIN);
        thinEvent.zzh(detectionInfo.zzh());
        return zznd.zzd(thinEvent);
    }

}
