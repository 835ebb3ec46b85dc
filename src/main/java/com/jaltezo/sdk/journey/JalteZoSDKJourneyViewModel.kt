/*
 * Drives a step-by-step capture journey against JalteZoRepository: it starts the journey,
 * publishes each processing step's prompt and options through LiveData, uploads captured document
 * or selfie images, and stores the step the server returns next. Steps enter through startJourney,
 * startStep or processNextStep and pass through processStep, which records them in processingSteps
 * and fills the screen state. Button clicks turn the current step into navigation events, and the
 * submit methods later send that step's capture to the repository and set nextStep.
 * processNextStep either applies nextStep at once or parks a stepReadyCallback, which a submit
 * method fires in its finally block once loading ends. JalteZo.journeyMode decides whether
 * navigation stays in-app (AUTO) or hands captures to JalteZo.stepCallback and exits, and DYNAMIC
 * also switches the response version to 2.
 */
package com.jaltezo.sdk.journey

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jaltezo.common.Constants
import com.jaltezo.common.LoadingViewModel
import com.jaltezo.common.events.NavEvent
import com.jaltezo.common.events.SingleLiveEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.log.Log
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.JalteZoRepository
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.MetaData
import com.jaltezo.sdk.data.models.NextCorrectiveAction
import com.jaltezo.sdk.data.models.RemoteError
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepDocument
import com.jaltezo.sdk.data.models.StepMetadata
import com.jaltezo.sdk.journey.common.ExitNavEvent
import com.jaltezo.sdk.journey.common.JalteZoSDKDeviceMetadataHelper
import com.jaltezo.sdk.journey.common.JourneyMode
import com.jaltezo.sdk.journey.common.StepNavEvent
import com.jaltezo.sdk.journey.common.constant.JpegCompress
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

/**
 * Owns the journey state for one screen scope; isLoading comes from LoadingViewModel and is shared
 * by every request path here.
 */
class JalteZoSDKJourneyViewModel(
    app: Application,
    private val repository: JalteZoRepository
) : LoadingViewModel(app) {
    /**
     * Set by processNextStep while the next step is not ready yet, and cleared when it runs at
     * once; the submit paths call it with the fetched step, and it re-enters processNextStep
     * rather than using that argument.
     */
    private var stepReadyCallback: ((nextStep: Step.ProcessingStep) -> Unit)? = null

    var nextStep: Step? = null

    /**
     * History of applied steps, where the last entry is the current step used by the click
     * handlers, the submit paths and retryCurrentStep.
     */
    private val processingSteps = mutableListOf<Step.ProcessingStep>()

    val stepConfirm = StepConfirm()
    private val application = app
    val context: Application
        get() {
            return application
        }
    /**
     * One mutable record filled across a capture: click handlers set start time and media source,
     * submit paths set end time and capture details, then it is sent as a map string; nothing here
     * resets it between steps.
     */
    var stepMetadata: StepMetadata = StepMetadata()


    val navEvent = SingleLiveEvent<NavEvent>()

    fun findLastProcessingStep(): Step.ProcessingStep? = processingSteps.lastOrNull()

    /**
     * Inner so it can reach the outer repository, isLoading and stepCancelDialog.
     */
    inner class StepConfirm {

        // Pins the step that a document confirmation belongs to; processDocumentStep fills it once
        // and reuses it until init clears it.
        var lastStepConfirm: Step.ProcessingStep? = null

        val isTryAgain = SingleLiveEvent<Boolean>()
        val documentMimeType = SingleLiveEvent<String>()
        val isSubmitting = SingleLiveEvent<Boolean>()

        // Cancels the repository's in-flight request, if any, and drops the loading flag; any
        // exception is printed and swallowed.
        fun cancelCurrentRequest() {
            TraceLog("navEvent.stepType", " processDocumentStep cancelCurrentRequest ")
            try {
                repository.currentRequest?.cancel()
                isLoading.value = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Resets the confirm state before a new confirmation cycle, including unpinning
        // lastStepConfirm.
        fun init() {
            lastStepConfirm = null
            isTryAgain.value = false
            isSubmitting.value = false
            stepCancelDialog.value = false
        }
    }

    fun processStep(step: Step.ProcessingStep) {
        TraceLog("navEvent.stepType", " processStep ")
        Log.recordMethod()
        // The contains check keeps re-applied steps (from retryCurrentStep or a repeated
        // startStep) from being listed twice.
        if (!processingSteps.contains(step))
            processingSteps.add(step)

        // A UserCorrection step only navigates to its page and publishes nothing else; with a null
        // pageUrl it does nothing beyond being recorded.
        if (step.stepType == Step.StepType.UserCorrection) {
            step.pageUrl?.let {
                navEvent.value = StepNavEvent(step.stepType, listOf(it))
            }
        } else {
            stepInfo.value = step.userPrompt
            stepConfirm.isSubmitting.value = false
            TraceLog("navEvent.stepType", "333666 stepInfo.value ${stepInfo.value} ")
            stepImageUrl.value = step.imageUrl
            canUploadFromGallery.value = step.allowFileUpload
            stepID.value = step.userPromptTitle
            stepSelfieActionsDefinition.value =
                step.selfieActionsDefinition
            enableQualityCheck.value = step.enableQualityCheck
            // Only Finish relabels the action button; other step types keep whatever label
            // stepAction last held, initially im_ready.
            if (step.stepType == Step.StepType.Finish) {
                stepAction.value =
                    application.getWhiteLabelString(R.string.ok)
            }
        }
    }

    fun startJourney() {
        Log.recordMethod()
        // Set before the coroutine starts so observers see loading at once; the finally block
        // clears it on both success and failure.
        isLoading.value = true
        TraceLog("navEvent.stepType", " 333666 isLoading.value = true startJourney finish")
        viewModelScope.launch {
            try {
                val journeyMetaData = JalteZoSDKDeviceMetadataHelper.getJourneyMetadata(context)
                // Always asks for response version 1.
                val step = repository.invokeStartJourney(Constants.RESPONSE_VERSION_1, journeyMetaData)
                // In other modes the first step is fetched but not applied here.
                if (JalteZo.journeyMode == JourneyMode.AUTO) {
                    processStep(step)
                }
            } catch (e: Exception) {
                // A failed start asks the UI to restart the whole journey, since there is no step
                // yet to retry.
                remoteError.value = RemoteError(e, NextCorrectiveAction.RESTART_JOURNEY)
                Log.log(e)
            } finally {
                isLoading.value = false
                TraceLog("navEvent.stepType", " 333666 isLoading.value = false startJourney finish")
            }
        }
    }

    val stepInfo = MutableLiveData<String>()

    val stepID = MutableLiveData<String>()

    val stepImageUrl = MutableLiveData<String>()

    val stepSelfieActionsDefinition = MutableLiveData<Step.SelfieActionsDefinition>()

    val stepPreviewBitmap = MutableLiveData<Bitmap>()
    val stepImageSource = MutableLiveData<Step.StepState>()


    val stepGalleryImageURI = MutableLiveData<Uri>()

    val canUploadFromGallery = SingleLiveEvent<Boolean>()

    val enableQualityCheck = SingleLiveEvent<Boolean>()

    val stepCancelDialog = SingleLiveEvent<Boolean>()
    val remoteError = MutableLiveData<RemoteError>()

    /**
     * Starts a camera capture for the current step and stamps its start time; it does nothing
     * before any step has been applied.
     */
    fun onPrimaryStepActionClick() {
        Log.recordMethod()
        findLastProcessingStep()?.let {
            navEvent.value = StepNavEvent(it.stepType, listOf(Step.StepState.Camera))
            stepMetadata.startTime = System.currentTimeMillis()
            stepMetadata.mediaSource = MetaData.MEDIA_SOURCE_CAMERA.meta
        }
    }

    /**
     * Default primary-button label, replaced only by processStep for a Finish step.
     */
    val stepAction =
        MutableLiveData<String>(context.getWhiteLabelString(R.string.im_ready))

    val stepGalleryAction =
        MutableLiveData<String>(context.getWhiteLabelString(R.string.upload_from_gallery))

    // Runs after every property above is initialized
    init {
        if (JalteZo.journeyMode == JourneyMode.AUTO) {
            startJourney()
        }
    }

    /**
     * Gallery uploads are marked as manual captures, and the camera-only capture method and
     * bounding box are cleared so stale values are not sent.
     */
    fun onSecondaryStepActionClick() {
        Log.recordMethod()
        findLastProcessingStep()?.let {
            navEvent.value = StepNavEvent(it.stepType, listOf(Step.StepState.Gallery))
            stepMetadata.startTime = System.currentTimeMillis()
            stepMetadata.mediaSource = MetaData.MEDIA_SOURCE_GALLERY.meta
            stepMetadata.captureType = MetaData.CAPTURE_TYPE_MANUAL.meta
            stepMetadata.captureMethod = null
            stepMetadata.boundingBox = null
        }
    }

    fun processDocumentStep(document: StepDocument) {
        Log.recordMethod()

        // Prefers the pinned confirm step over the latest step and returns when neither exists.
        val step = stepConfirm.lastStepConfirm ?: findLastProcessingStep() ?: return

        if (stepConfirm.lastStepConfirm == null) {
            stepConfirm.lastStepConfirm = findLastProcessingStep()
        }

        // Only Document steps are submitted; any other type returns before loading starts, though
        // the pin set above remains.
        if (step.stepType == Step.StepType.Document) {
            if (JalteZo.journeyMode == JourneyMode.AUTO) {
                navEvent.value =
                    StepNavEvent(step.stepType, listOf(Step.StepState.Confirm))
            } else {
                // Outside AUTO the bitmap is handed to the host app and the screen exits, but the
                // upload below still runs.
                JalteZo.stepCallback?.onStepCaptured(
                    step.stepId.toString(),
                    document.bitmap
                )
                navEvent.value = ExitNavEvent()
            }
        } else {
            return
        }
        isLoading.value = true
        TraceLog("navEvent.stepType", "333666 isLoading.value = true processDocumentStep start ")
        stepInfo.value = application.getWhiteLabelString(R.string.submitting)
        stepConfirm.isSubmitting.value = true
        TraceLog("navEvent.stepType", "333666 stepInfo.value ${stepInfo.value} ")
        viewModelScope.launch {
            stepMetadata.endTime = System.currentTimeMillis()
            try {
                // Cleared first so processNextStep keeps waiting while this request is in flight.
                nextStep = null
                var responseVersion: String = Constants.RESPONSE_VERSION_1
                if (JalteZo.journeyMode == JourneyMode.DYNAMIC) {
                    responseVersion = Constants.RESPONSE_VERSION_2
                }
                nextStep = repository.processStep(
                    step.stepId,
                    step.stepType,
                    document.byteArray,
                    stepMetadata.toMapString(), responseVersion
                )
                // Cleared only on success here; the finally block below uses this flag to tell
                // completion apart from interruption.
                stepConfirm.isSubmitting.value = false

                if (JalteZo.journeyMode == JourneyMode.DYNAMIC) {
                    JalteZo.stepCallback?.onStepResult(
                        step.stepId.toString(),
                        nextStep?.stepResult
                    )
                }
            } catch (e: InterruptedException) {
                TraceLog("navEvent.stepType", " processDocumentStep InterruptedException ${e.message} ")
            } catch (e: Exception) {
                stepConfirm.isSubmitting.value = false
                remoteError.value = RemoteError(e, NextCorrectiveAction.RETRY_CURRENT_STEP)
                TraceLog("navEvent.stepType", " processDocumentStep error ${e.message} ")
                JalteZo.journeyCallback?.onError(
                    JalteZoSDKError(
                        JalteZoErrorCode.INTERNAL_ERROR,
                        e.message
                    )
                )
            } finally {
                // For example, after a successful upload isSubmitting is false, so loading ends
                // and a parked callback receives the new step; after an interruption both are
                // skipped.
                if (stepConfirm.isSubmitting.value == false) {
                    isLoading.value = false
                    nextStep?.let { next ->
                        stepReadyCallback?.let {
                            it(next.processingStep)
                        }
                    }
                }
                TraceLog("navEvent.stepType", "333666 isLoading.value = false -- processDocumentStep finish ")
            }
        }
    }

    /**
     * Ready only when a step has arrived and isLoading is exactly false; a null loading value also
     * counts as busy and parks the callback.
     */
    fun processNextStep() {
        if (nextStep != null && isLoading.value == false) {
            // Dropped before applying so a later submit cannot trigger a second processNextStep
            // for this step.
            stepReadyCallback = null
            processStep(nextStep!!.processingStep)
            TraceLog("JourneyViewModel", "executed")
        } else {
            TraceLog("JourneyViewModel", "Waiting???")
            stepReadyCallback = {
                TraceLog("JourneyViewModel", "Executing Waiting???")
                processNextStep()
            }
        }
    }

    fun processSelfieStep(bitmap: Bitmap) {
        Log.recordMethod()

        val step = findLastProcessingStep()

        // A missing step or a non-Selfie step makes the call a no-op.
        if (step?.stepType == Step.StepType.Selfie) {
            if (JalteZo.journeyMode == JourneyMode.AUTO) {
                navEvent.value =
                    StepNavEvent(step.stepType, listOf(Step.StepState.Confirm))
            } else {
                JalteZo.stepCallback?.onStepCaptured(
                    step.stepId.toString(),
                    bitmap
                )
                navEvent.value = ExitNavEvent()
            }
            stepConfirm.isSubmitting.value = true
            isLoading.value = true
            stepInfo.value = application.getWhiteLabelString(R.string.submitting)
            stepPreviewBitmap.value = bitmap
            viewModelScope.launch {
                stepMetadata.endTime = System.currentTimeMillis()
                // Selfie uploads are always marked as automatic captures, overriding what a
                // gallery click may have set.
                stepMetadata.captureType = MetaData.CAPTURE_TYPE_AUTO.meta
                stepMetadata.captureMethod = null
                stepMetadata.boundingBox = null
                try {
                    nextStep = null
                    val stream = ByteArrayOutputStream()
                    // The bitmap is encoded to JPEG in memory at JpegCompress.Quality before
                    // upload.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, JpegCompress.Quality, stream)
                    var responseVersion: String = Constants.RESPONSE_VERSION_1
                    if (JalteZo.journeyMode == JourneyMode.DYNAMIC) {
                        responseVersion = Constants.RESPONSE_VERSION_2
                    }
                    nextStep = repository.processStep(
                        step.stepId,
                        step.stepType,
                        stream.toByteArray(),
                        stepMetadata.toMapString(),
                        responseVersion
                    )
                    if (JalteZo.journeyMode == JourneyMode.DYNAMIC) {
                        JalteZo.stepCallback?.onStepResult(step.stepId.toString(), nextStep?.stepResult)
                    }
                } catch (e: InterruptedException) {
                    println(e)
                } catch (e: Exception) {
                    remoteError.value = RemoteError(e, NextCorrectiveAction.RETRY_CURRENT_STEP)
                    println(e)
                    JalteZo.journeyCallback?.onError(
                        JalteZoSDKError(
                            JalteZoErrorCode.INTERNAL_ERROR,
                            e.message
                        )
                    )
                } finally {
                    // Unlike processDocumentStep, this always clears loading and submitting, even
                    // after an interruption.
                    isLoading.value = false
                    stepConfirm.isSubmitting.value = false
                    nextStep?.let { next ->
                        stepReadyCallback?.let {
                            it(next.processingStep)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends only the step id and type, with no image, metadata or response version, and reports
     * failures through remoteError without calling journeyCallback.
     */
    fun processUserCorrectionStep() {
        Log.recordMethod()

        val step = findLastProcessingStep()

        if (step?.stepType == Step.StepType.UserCorrection) {
            isLoading.value = true
            viewModelScope.launch {
                try {
                    nextStep = null
                    nextStep = repository.processStep(
                        step.stepId,
                        step.stepType
                    )
                } catch (e: Exception) {
                    remoteError.value = RemoteError(e, NextCorrectiveAction.RETRY_CURRENT_STEP)
                    println(e)
                } finally {
                    isLoading.value = false
                    nextStep?.let { next ->
                        stepReadyCallback?.let {
                            it(next.processingStep)
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-applies the latest step, or restarts the journey when no step was ever applied, such as
     * after a failed start.
     */
    fun retryCurrentStep() {
        stepConfirm.isSubmitting.value = false
        if (processingSteps.isNotEmpty()) {
            processStep(processingSteps.last())
        } else {
            startJourney()
        }
    }

    /**
     * Applies the step first so its LiveData is filled before observers react to the navigation
     * event, which carries no state list.
     */
    fun startStep(step: Step.ProcessingStep) {
        processStep(step)
        navEvent.value = StepNavEvent(step.stepType)
    }

    /**
     * Builds this view model with the given application and repository, whatever modelClass is
     * requested.
     */
    class Factory(
        private val applicationContext: Application,
        private val repository: JalteZoRepository
    ) :
        ViewModelProvider.AndroidViewModelFactory(applicationContext) {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return JalteZoSDKJourneyViewModel(
                applicationContext,
                repository
            ) as T
        }
    }
}
