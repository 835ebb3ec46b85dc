/*
 * Runs the document capture step: the smart processor reports each camera frame here, and this
 * turns the result into a guidance message, a frame colour and capture metadata on the journey
 * view model. onFrameProcessed also keeps the last rotation and bounding box. The capture,
 * returned-frame and upload paths later read these to crop a preview and rotate the full image.
 * Each of these paths then shows the confirm state and hands a StepDocument to the journey view
 * model. DocumentConfirm holds the confirm screen's texts and sends its next and try-again actions
 * back to the journey view model.
 */
package com.jaltezo.sdk.journey.steps.document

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
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.data.models.MetaData
import com.jaltezo.sdk.data.models.StepDocument
import com.jaltezo.sdk.data.models.StepMetadata
import com.jaltezo.sdk.data.models.StepRetry
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel
import com.jaltezo.sdk.journey.common.constant.JpegCompress
import com.jaltezo.sdk.journey.common.extensions.cropImage
import com.jaltezo.sdk.journey.common.extensions.normalize
import com.jaltezo.sdk.journey.common.extensions.rotate

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.launch

/**
 * Shared step state such as metadata, MIME type, preview and image source lives on
 * journeyViewModel. documentSmartProcessor may be null: then processFrame does nothing, processor
 * crops yield null, and the metadata records the OCR capture method.
 */
class JalteZoSDKDocumentViewModel(
    application: Application,
    val journeyViewModel: JalteZoSDKJourneyViewModel,
    private var documentSmartProcessor: JalteZoSDKDocumentSmartProcessor? = null
) : LoadingViewModel(application) {


    val navEvent = SingleLiveEvent<NavEvent>()
    /**
     * Nothing in this class writes it, but onFrameProcessed updates message, metadata and colour
     * only while its value is false; a null value also skips them.
     */
    val isCapturing = MutableLiveData<Boolean>(false)
    val showError = SingleLiveEvent<String>()
    /**
     * Posted when submitting a captured bitmap throws; isForced depends on retryCount.
     */
    val retry = SingleLiveEvent<StepRetry>()
    val currentBitmap = MutableLiveData<Bitmap>()
    /**
     * Full, uncropped image rotated by lastRotation; this is what gets submitted, while
     * currentBitmap holds the cropped preview.
     */
    private var lastBitmap: Bitmap? = null
    /**
     * Rotation in degrees of the most recently processed frame, applied to images captured
     * afterwards.
     */
    private var lastRotation = 0f
    var currentStateMessage = MutableLiveData<String>("")
    var currentStateColor = MutableLiveData<Int>(Color.WHITE)
    /**
     * Set to true by the first MANUAL_CAPTURE result and not reset here, so every later frame
     * records the manual capture type.
     */
    var isManualCapture = MutableLiveData<Boolean>(false)
    /**
     * Not reset here, so only the first submission failure produces a forced retry.
     */
    private var retryCount = 0

    /**
     * Raw box from the last processed frame, not normalized; it is null when that frame had no
     * detection, and processReturnedImage then falls back to the processor crop.
     */
    private var lastBoundingBox: android.graphics.Rect? = null
    /**
     * Labels are resolved once, when the object is created, through the white-label string lookup.
     */
    inner class DocumentConfirm {
        val isDocumentConfirm = MutableLiveData<Boolean>(false)
        val nextAction = MutableLiveData<String>(
            getApplication<Application>().getWhiteLabelString(
                R.string.next
            )
        )
        val tryAgainAction = MutableLiveData<String>(
            getApplication<Application>().getWhiteLabelString(
                R.string.recapture_document
            )
        )
        val documentConfirmHeader = MutableLiveData<String>(
            getApplication<Application>().getWhiteLabelString(
                R.string.document_confirm_header
            )
        )
        /**
         * Resolved on every read, so it follows the current MIME type: a PDF upload gets the
         * no-preview text and anything else gets the normal detail.
         */
        val documentConfirmDetail: String
        get() {
            return getApplication<Application>().getWhiteLabelString(
                if (journeyViewModel.stepConfirm.documentMimeType.value == Constants.MIME_TYPE_PDF)
                    R.string.document_confirm_detail_no_preview
                else
                    R.string.document_confirm_detail
            )

        }

        fun onNextActionClick() {
            // Back home first, so a next step that opens its own screen is not popped with this one.
            navEvent.value = PopUpEvent()
            journeyViewModel.processNextStep()
        }

        /**
         * The order is: flag try-again on the shared confirm state, hide the confirm view, ask the
         * journey to retry, then pop this screen.
         */
        fun onTryAgainActionClick() {
            journeyViewModel.stepConfirm.isTryAgain.value = true
            isDocumentConfirm.value = false
            journeyViewModel.retryCurrentStep()
            navEvent.value = PopUpEvent()
        }
    }

    /**
     * Passes the document through without checking it; the journey view model decides what happens
     * next.
     */
    fun submitDocument(document: StepDocument) {
        journeyViewModel.processDocumentStep(document)
        TraceLog("navEvent.stepType", " submitBitmap ")
    }

    /**
     * Marks the source as Camera and JPEG-encodes the bitmap at JpegCompress.Quality, so the
     * StepDocument carries both the bitmap and its encoded bytes. When called from the launch
     * blocks below, this runs on the main dispatcher of viewModelScope.
     */
    fun submitBitmap(bitmap: Bitmap) {
        journeyViewModel.stepImageSource.value =
            com.jaltezo.sdk.data.models.Step.StepState.Camera
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, JpegCompress.Quality, baos)
            submitDocument(
                StepDocument(
                    bitmap,
                    mimeType = Constants.MIME_TYPE_IMAGE,
                    byteArray = baos.toByteArray()
                )
            )
    }

    val documentConfirm = DocumentConfirm()
    /**
     * Called once per analysed frame. Example: QUALITY_ASSESSMENT with DocumentQuality.LOW gives
     * the bad-quality message and the warning colour. The same QUALITY_ASSESSMENT result with
     * ACCEPTABLE instead gives the analysing message and the text-verification colour.
     */
    fun onFrameProcessed(
        result: DocumentProcessorResponse,
        frame: CameraFrame,
        detectedBoundingBox: Rect?,
        imageRotationDegrees: Int,
        documentQuality: DocumentQuality
    ) {

        if (isCapturing.value == false) {
            currentStateMessage.value =
                when (result) {
                    DocumentProcessorResponse.OBJECT_NOT_FOUND -> getApplication<Application>().getWhiteLabelString(
                        R.string.document_not_detected
                    )

                    DocumentProcessorResponse.FAR -> getApplication<Application>().getWhiteLabelString(
                        R.string.document_too_far
                    )

                    DocumentProcessorResponse.OUT_OF_BORDER ->  getApplication<Application>().getWhiteLabelString(
                        R.string.document_out_of_border
                    )
                    DocumentProcessorResponse.TEXT_VERIFICATION -> getApplication<Application>().getWhiteLabelString(
                        R.string.document_analysing
                    )

                    DocumentProcessorResponse.QUALITY_ASSESSMENT -> {
                        when (documentQuality) {
                            DocumentQuality.NONE -> getApplication<Application>().getWhiteLabelString(
                                R.string.document_not_detected
                            )

                            DocumentQuality.LOW -> getApplication<Application>().getWhiteLabelString(
                                R.string.document_quality_bad
                            )

                            DocumentQuality.ACCEPTABLE -> getApplication<Application>().getWhiteLabelString(
                                R.string.document_analysing
                            )
                        }

                    }
                    DocumentProcessorResponse.AUTO_CAPTURE -> getApplication<Application>().getWhiteLabelString(
                        R.string.document_auto_capture
                    )

                    DocumentProcessorResponse.MANUAL_CAPTURE -> getApplication<Application>().getWhiteLabelString(
                        R.string.document_manual_capture
                    )

                }
            // Only switches manual mode on; an AUTO_CAPTURE result afterwards does not switch it
            // back.
            if (result == DocumentProcessorResponse.MANUAL_CAPTURE) {
                isManualCapture.value = true
            }
            val stepMetadata: StepMetadata = journeyViewModel.stepMetadata
            stepMetadata.captureType =
                (if (isManualCapture.value == true) MetaData.CAPTURE_TYPE_MANUAL else MetaData.CAPTURE_TYPE_AUTO).meta

            // With no processor, or with quality checking disabled, the method is recorded as OCR.
            stepMetadata.captureMethod =
                (if (documentSmartProcessor?.isQualityCheckEnabled == true) MetaData.CAPTURE_METHOD_QUALITY else MetaData.CAPTURE_METHOD_OCR).meta

            // The metadata box is normalized, then rotated using the frame's width and height; a
            // null detection leaves the metadata box null.
            stepMetadata.boundingBox =
                detectedBoundingBox?.normalize()?.rotate(
                    imageRotationDegrees, frame.width, frame.height
                )

            // Stored for the capture paths below, so an image captured later is cropped and
            // rotated to match the most recent frame.
            lastRotation = imageRotationDegrees.toFloat()
            lastBoundingBox = detectedBoundingBox

            currentStateColor.value = when (result) {
                DocumentProcessorResponse.OBJECT_NOT_FOUND -> Color.parseColor(Constants.COLOR_SELFIE_ERROR_STATE) //  RED
                DocumentProcessorResponse.FAR -> Color.parseColor(Constants.COLOR_SELFIE_ERROR_STATE) //  RED
                DocumentProcessorResponse.OUT_OF_BORDER -> Color.parseColor(Constants.COLOR_SELFIE_ERROR_STATE) //  RED
                DocumentProcessorResponse.TEXT_VERIFICATION -> Color.parseColor(Constants.COLOR_TEXT_VERIFICATION) //  LIGHT BLUE
                DocumentProcessorResponse.QUALITY_ASSESSMENT -> {
                    when (documentQuality) {
                        DocumentQuality.NONE -> Color.parseColor(Constants.COLOR_SELFIE_ERROR_STATE) //  RED

                        DocumentQuality.LOW -> Color.parseColor(Constants.COLOR_WARNING) //  ORANGE
                        DocumentQuality.ACCEPTABLE -> Color.parseColor(Constants.COLOR_TEXT_VERIFICATION) //  LIGHT BLUE

                    }

                }
                DocumentProcessorResponse.AUTO_CAPTURE -> Color.parseColor(Constants.COLOR_AUTO_CAPTURE) //  GREEN

                // Manual capture uses plain white rather than a parsed constant colour.
                DocumentProcessorResponse.MANUAL_CAPTURE -> Color.WHITE

            }
        }
    }

    /**
     * Does nothing when there is no processor.
     */
    fun processFrame(frame: CameraFrame) {
        documentSmartProcessor?.processFrame(frame)
    }

    /**
     * Only the model-download case changes what the user sees, by replacing the guidance message.
     */
    fun onFrameProcessFailed(e: Exception, waitModelDownload: Boolean = false) {
        // FIXME: Handle failure
        if (waitModelDownload) {
            currentStateMessage.value =
                getApplication<Application>().getWhiteLabelString(
                    R.string.ml_model_downloading
                )
        }
    }

    /**
     * Camera capture path. The preview is the processor's crop at lastRotation, and the full image
     * is rotated separately. Submission happens only when both are non-null, but the confirm state
     * is shown either way.
     */
    fun processCapturedImage(bitmap: Bitmap) {
        viewModelScope.launch {
            TraceLog("RAW_EVENT", "Document viewmodel processCapturedImage ${bitmap.width}x ${bitmap.height}")
            currentBitmap.value = documentSmartProcessor?.transform?.cropBitmap(bitmap, lastRotation)
            lastBitmap = bitmap.rotate(lastRotation)
            documentConfirm.isDocumentConfirm.value = true
            TraceLog("navEvent.stepType", " processCapturedImage")
            try {
                if (lastBitmap != null && currentBitmap.value != null) {
                    journeyViewModel.stepPreviewBitmap.value = currentBitmap.value
                    submitBitmap(lastBitmap!!)
                }
            } catch (e: Exception) {
                // The first failure gives retryCount 1, so isForced is true; the second gives 2,
                // so it is false.
                retryCount++
                retry.value = StepRetry(localizedMessage = null, message = e.message, isForced = retryCount <= 1)
            }
        }
    }

    /**
     * Works on a frame handed back to this view model. If getBitmap returns null, nothing in the
     * block runs, not even the confirm state.
     */
    fun processReturnedImage(frame: CameraFrame) {
        viewModelScope.launch {
            journeyViewModel.stepConfirm.documentMimeType.value = Constants.MIME_TYPE_IMAGE

            frame.getBitmap()?.let { bitmap ->
                if(lastBoundingBox != null){
                    // Crops around the normalized last box at lastRotation, padded by
                    // CAPTURED_BBOX_PADDING_PERCENT.
                    currentBitmap.value = bitmap.cropImage(lastBoundingBox!!.normalize() , lastRotation,Constants.CAPTURED_BBOX_PADDING_PERCENT)
                }else {
                    currentBitmap.value = documentSmartProcessor?.transform?.cropBitmap(bitmap,lastRotation)
                }
                lastBitmap = bitmap.rotate(lastRotation)

                documentConfirm.isDocumentConfirm.value = true
                try {
                    if (lastBitmap != null && currentBitmap.value != null) {
                        journeyViewModel.stepPreviewBitmap.value = currentBitmap.value
                        submitBitmap(lastBitmap!!)
                    }
                } catch (e: Exception) {
                    retryCount++
                    retry.value = StepRetry(localizedMessage = null, message = e.message, isForced = retryCount <= 1)
                }
            }
        }
    }

    /**
     * Upload path: the MIME type comes from the document, so a PDF switches the confirm detail to
     * the no-preview text. No preview bitmap is set here, and the document is submitted as given,
     * without JPEG encoding.
     */
    fun processUploadedImage(stepDocument: StepDocument) {
        viewModelScope.launch {
            journeyViewModel.stepConfirm.documentMimeType.value = stepDocument.mimeType

            documentConfirm.isDocumentConfirm.value = true
            TraceLog("navEvent.stepType", " processUploadedImage")
            journeyViewModel.stepImageSource.value =
                com.jaltezo.sdk.data.models.Step.StepState.Gallery
            submitDocument(stepDocument)
        }
    }

    /**
     * Uses the uncropped rotated image as the preview too. Does nothing if no image has been
     * captured yet.
     */
    fun submitLastBitmap() {

        if (lastBitmap != null) {
            journeyViewModel.stepPreviewBitmap.value = lastBitmap
            submitBitmap(lastBitmap!!)
        }
    }

    companion object

    /**
     * Builds the view model with the given journey view model and optional processor. It ignores
     * modelClass and casts the result to the requested type.
     */
    class Factory(
        private val application: Application,
        private val journeyViewModel: JalteZoSDKJourneyViewModel,
        private val documentProcessor: JalteZoSDKDocumentSmartProcessor?
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return JalteZoSDKDocumentViewModel(
                documentSmartProcessor = documentProcessor,
                journeyViewModel = journeyViewModel,
                application = application
            ) as T
        }
    }

}
