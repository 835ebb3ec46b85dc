/*
 * Drives the selfie capture step. Camera frames go to the optional selfie processor, and per-frame
 * results reported back through onFrameProcessed become a prompt in currentStateMessage and a ring
 * colour on the attached selfie graphic. A captured photo is cropped for preview, rotated by -90
 * degrees, kept as lastBitmap and submitted through the journey view model. Gallery images skip
 * the crop and are submitted directly. SelfieConfirm holds the confirm screen's labels and
 * buttons, which pop back and then either advance or retry the journey step.
 */
package com.jaltezo.sdk.journey.steps.selfie

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.jaltezo.common.Constants
import com.jaltezo.common.LoadingViewModel
import com.jaltezo.common.events.NavEvent
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.common.events.SingleLiveEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepRetry
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel
import com.jaltezo.sdk.journey.common.extensions.rotate

import kotlinx.coroutines.launch

internal class JalteZoSDKSelfieViewModel(
    application: Application,
    val journeyViewModel: JalteZoSDKJourneyViewModel,
    private val selfieProcessor: SelfieSmartProcessor?
) : LoadingViewModel(application) {

    /**
     * Attached from outside, and while it is null colour changes are dropped. Because lastResponse
     * is still recorded, a graphic attached later keeps its own colour until the result or action
     * type changes again.
     */
    var selfieGraphic: JalteZoSDKSelfieGraphic? = null

    /**
     * Counts capture failures for the whole life of this view model and is never reset, so only
     * the first failure produces a forced retry.
     */
    private var retryCount = 0
    private fun sendSelfieStep(bitmap: Bitmap) = journeyViewModel.processSelfieStep(bitmap)

    /**
     * Sends lastBitmap rather than its argument. Both callers pass lastBitmap, so the preview and
     * the submitted image are the same bitmap.
     */
    private fun showCapturedBitmap(bitmap: Bitmap) {
        journeyViewModel.stepImageSource.value = Step.StepState.Camera
        journeyViewModel.stepPreviewBitmap.value = bitmap
        lastBitmap?.let {
            sendSelfieStep(it)
        }
    }

    private var lastActionType: Step.SelfieActionType? = null

    var currentStateMessage: MutableLiveData<String> = MutableLiveData("")

    /**
     * Starts at OBJECT_NOT_FOUND to match the graphic's default error colour, so a first no-face
     * frame with a null action type triggers no colour update.
     */
    private var lastResponse = SelfieProcessorResponse.OBJECT_NOT_FOUND

    /**
     * Each label is resolved once through getWhiteLabelString, when this view model is built, and
     * does not follow later string changes.
     */
    inner class SelfieConfirm {
        val nextAction = MutableLiveData(
            getApplication<Application>().getWhiteLabelString(R.string.next)
        )
        val tryAgainAction = MutableLiveData(
            getApplication<Application>().getWhiteLabelString(R.string.recapture_document)
        )
        val selfieConfirmHeader = MutableLiveData(
            getApplication<Application>().getWhiteLabelString(R.string.selfie_confirm_header)
        )
        val selfieConfirmDetail = MutableLiveData(
            getApplication<Application>().getWhiteLabelString(R.string.selfie_confirm_detail)
        )

        fun onNextActionClick() {
            // Back home first, so a next step that opens its own screen is not popped with this one.
            navEvent.value = PopUpEvent()
            journeyViewModel.processNextStep()
        }

        /**
         * isTryAgain is set before retryCurrentStep runs, so the flag is already true during that
         * call; the confirm screen is popped afterwards.
         */
        fun onTryAgainActionClick() {
            journeyViewModel.stepConfirm.isTryAgain.value = true
            journeyViewModel.retryCurrentStep()
            navEvent.value = PopUpEvent()
        }
    }

    val navEvent = SingleLiveEvent<NavEvent>()
    val isCapturing = MutableLiveData(false)
    val done = MutableLiveData(false)
    val showError = SingleLiveEvent<String>()

    val retry = SingleLiveEvent<StepRetry>()
    val currentBitmap = MutableLiveData<Bitmap>()
    private var lastBitmap: Bitmap? = null
    val selfieConfirm = SelfieConfirm()

    /**
     * The exception is not used. Only a pending model download changes the prompt; any other
     * failure leaves the last message in place.
     */
    fun onFrameProcessFailed(e: Exception, waitModelDownload: Boolean = false) {
        if (waitModelDownload) {
            currentStateMessage.value =
                getApplication<Application>().getWhiteLabelString(R.string.ml_model_downloading)
        }
    }

    fun onFrameProcessed(
        result: SelfieProcessorResponse,
        currentActionType: Step.SelfieActionType?,
        frame: CameraFrame,
        detectedBoundingBox: Rect?,
        successfulAction: Boolean,
    ) {
        // The prompt is rewritten on every frame, whether or not the result changed.
        // PERFORM_ACTION picks a blink or smile prompt from the action type and falls back to the
        // failure text for any other type.
        val application = getApplication<Application>()
        when (result) {
            SelfieProcessorResponse.OBJECT_NOT_FOUND -> application.getWhiteLabelString(R.string.selfie_no_face_detected)
            SelfieProcessorResponse.TOO_FAR -> application.getWhiteLabelString(R.string.selfie_face_too_far)
            SelfieProcessorResponse.TOO_CLOSE -> application.getWhiteLabelString(R.string.selfie_face_too_close)
            SelfieProcessorResponse.NOT_ALIGNED -> application.getWhiteLabelString(R.string.selfie_face_not_aligned)
            SelfieProcessorResponse.PERFORM_ACTION -> {
                when (currentActionType) {
                    Step.SelfieActionType.Blink -> application.getWhiteLabelString(R.string.selfie_blink)
                    Step.SelfieActionType.Smile -> application.getWhiteLabelString(R.string.selfie_smile)
                    else -> application.getWhiteLabelString(R.string.selfie_failed)
                }
            }

            SelfieProcessorResponse.COMPLETED,
            SelfieProcessorResponse.AUTO_CAPTURE -> application.getWhiteLabelString(R.string.selfie_completed)

            SelfieProcessorResponse.FAIL -> application.getWhiteLabelString(R.string.selfie_failed)
            else -> application.getWhiteLabelString(R.string.selfie_failed)
        }.apply {
            currentStateMessage.value = this
        }

        // The colour is pushed only when the result or the action type changes, so the graphic is
        // not redrawn on every frame. COMPLETED and AUTO_CAPTURE share the completed colour,
        // PERFORM_ACTION uses the in-processing colour, and all other results use the error
        // colour.
        if (result != lastResponse || currentActionType != lastActionType) {
            lastResponse = result
            lastActionType = currentActionType
            // update the oval's stroke color for the new state
            when (result) {
                SelfieProcessorResponse.COMPLETED,
                SelfieProcessorResponse.AUTO_CAPTURE -> Color.parseColor(Constants.COLOR_SELFIE_COMPLATED)

                SelfieProcessorResponse.PERFORM_ACTION -> Color.parseColor(Constants.COLOR_SELFIE_IN_PROCESSING)
                else -> Color.parseColor(Constants.COLOR_SELFIE_ERROR_STATE)
            }.apply {
                selfieGraphic?.updateStateColor(this)
            }
        }
    }


    /**
     * Does nothing when no processor was supplied.
     */
    fun processFrame(frame: CameraFrame) {
        selfieProcessor?.processFrame(frame)
    }


    fun processSelfieBitmap(capturedPhoto: Bitmap) {
        // With no processor the crop is null, so the coroutine returns at the check below without
        // submitting anything.
        viewModelScope.launch {
            currentBitmap.value =
                selfieProcessor?.transform?.cropBitmap(capturedPhoto, -90f)
            lastBitmap = capturedPhoto.rotate(-90f)
            // Only exceptions thrown while setting the preview and submitting are caught. isForced
            // is true for the first failure (retryCount goes 0 to 1) and false from the second
            // failure on.
            try {
                if (lastBitmap == null || currentBitmap.value == null) return@launch
                // The cropped image is set first, but showCapturedBitmap then replaces the preview
                // with the rotated full bitmap.
                journeyViewModel.stepPreviewBitmap.value = currentBitmap.value
                showCapturedBitmap(lastBitmap!!)
            } catch (e: Exception) {
                retry.value = StepRetry(
                    localizedMessage = null,
                    message = e.message,
                    isForced = ++retryCount <= 1
                )
            }
        }
    }

    /**
     * Marks the source as Gallery and submits the bitmap unchanged, without cropping or rotating
     * it and without storing it as lastBitmap.
     */
    fun processUploadedImage(bitmap: Bitmap) {
        viewModelScope.launch {
            journeyViewModel.stepImageSource.value = Step.StepState.Gallery
            sendSelfieStep(bitmap)
        }
    }

    /**
     * Resubmits the last camera capture and does nothing if none has been taken.
     */
    fun submitLastBitmap() {
        lastBitmap?.let {
            showCapturedBitmap(it)
        }
    }

    class Factory(
        private val application: Application,
        private val journeyViewModel: JalteZoSDKJourneyViewModel,
        private val selfieProcessor: SelfieSmartProcessor?
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * modelClass is ignored; this factory always builds JalteZoSDKSelfieViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast to T is unchecked, so a caller asking for another class gets no error here,
            // only where the result is used.
            @Suppress("UNCHECKED_CAST")
            return JalteZoSDKSelfieViewModel(application, journeyViewModel, selfieProcessor) as T
        }
    }

    companion object
}
