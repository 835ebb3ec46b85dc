/*
 * Defines what a camera view must offer: events that deliver camera frames, captured bitmaps and
 * the result of the camera permission request, plus calls to capture an image, start or stop frame
 * processing, and switch between the back and front cameras.
 */
package com.jaltezo.sdk.journey.common.camera

import android.graphics.Bitmap
import com.jaltezo.common.events.SingleLiveEvent
import com.jaltezo.sdk.data.models.CameraFrame

interface JalteZoSDKCameraView {
    enum class CameraSide {
        BACK,
        FRONT
    }

    val frameEvent: SingleLiveEvent<CameraFrame>

    val captureEvent: SingleLiveEvent<Bitmap>

    val isCameraPermissionGranted: SingleLiveEvent<Boolean>

    val isCameraPermissionDenied: SingleLiveEvent<Boolean>

    fun captureImage()

    fun startFrameProcessor()

    fun stopFrameProcessor()

    fun stopFrameProcessorThenRestartJourney()

    fun switchCamera(cameraSide: CameraSide)
}
