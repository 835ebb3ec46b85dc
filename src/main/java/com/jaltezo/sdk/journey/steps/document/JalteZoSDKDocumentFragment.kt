/*
 * Runs a document-capture camera screen. Camera frames come from a child camera fragment and go to
 * the view model and the shared smart processor, and processed results return through the
 * ProcessorListener callbacks. The first frame sets up a screen transform and decides whether the
 * device counts as low resolution. When a result is AUTO_CAPTURE, frame processing stops and the
 * image comes either from a new still capture or from the analysed frame. The view model's
 * isCapturing flag stops capture requests from overlapping, and the smart processor runs only
 * between onStart and onStop.
 */
package com.jaltezo.sdk.journey.steps.document

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.jaltezo.common.events.NavEvent
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.data.models.StepRetry
import com.jaltezo.sdk.databinding.FragmentDocumentJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel
import com.jaltezo.sdk.journey.common.JalteZoSDKDeviceMetadataHelper
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKCameraView
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKTransformToScreen

class JalteZoSDKDocumentFragment : Fragment(), JalteZoSDKDocumentSmartProcessor.ProcessorListener {

    private val journeyViewModel: JalteZoSDKJourneyViewModel by activityViewModels()

    /**
     * Created with this fragment as its listener and handed to the view model factory, so the
     * fragment and the view model drive the same processor instance.
     */
    private val smartProcessor = JalteZoSDKDocumentSmartProcessor(this)

    private val documentViewModel: JalteZoSDKDocumentViewModel by viewModels {
        JalteZoSDKDocumentViewModel.Factory(
            requireActivity().application,
            journeyViewModel,
            smartProcessor
        )
    }

    lateinit var binding: FragmentDocumentJaltezoSdkBinding
    private var cameraView: JalteZoSDKCameraView? = null
    /**
     * Added to the frame's pixel count before comparing with 1920 × 1080 = 2,073,600. For example,
     * 1280 × 720 gives 921,600 + 300,000 = 1,221,600, which is low resolution. 1920 × 1024 gives
     * 1,966,080 + 300,000 = 2,266,080, which is not.
     */
    val RESOLUTION_TOLERANCE = 300_000

    /**
     * A null flag counts as not capturing. The flag is cleared only in onCapturedBitmap, so if a
     * capture never delivers a bitmap, later requests are ignored.
     */
    fun captureImage() {
        if (documentViewModel.isCapturing.value == true) return
        documentViewModel.isCapturing.value = true
        cameraView?.captureImage()
    }

    private fun onNavEvent(navEvent: NavEvent) {
        when (navEvent) {
            is PopUpEvent -> {
                findNavController().popBackStack()
            }
        }
    }

    /**
     * A forced retry shows only an info dialog. Otherwise the user can retry, which just dismisses
     * the dialog, or submit, which sends the last bitmap on as it is.
     */
    private fun onStepRetry(stepRetry: StepRetry) {
        // Prefer localized message if available; otherwise fall back to message; otherwise use an empty message
        val text = stepRetry.localizedMessage?.let { requireContext().getWhiteLabelString(it) }
            ?: stepRetry.message?.takeIf { it.isNotBlank() }
            ?: ""

        if (stepRetry.isForced) {
            requireContext().showInfoDialog(
                title = requireContext().getWhiteLabelString(R.string.error),
                message = text,
                actionLabel = requireContext().getWhiteLabelString(R.string.retry)
            )
        } else {
            requireContext().showConfirmationDialog(
                title = requireContext().getWhiteLabelString(R.string.confirmation),
                message = text,
                confirmLabel = requireContext().getWhiteLabelString(R.string.retry),
                cancelLabel = requireContext().getWhiteLabelString(R.string.submit),
                confirmCallback = null,
                cancelCallback = {
                    documentViewModel.submitLastBitmap()
                }
            )
        }
    }

    private fun onErrorMessage(message: String) {
        requireContext().showInfoDialog(
            title = requireContext().getWhiteLabelString(R.string.error),
            message = message
        )
    }

    private fun onCapturedBitmap(bitmap: Bitmap) {
        documentViewModel.processCapturedImage(bitmap)
        // Cleared after the bitmap is handed over, which lets captureImage run again.
        documentViewModel.isCapturing.value = false
        TraceLog("navEvent.stepType", " processCapturedImage ")
    }

    private fun onCameraPermissionChanged(isCameraPermissionDenied: Boolean?) {
        TraceLog("navEvent.stepType", "Document isCameraPermissionDenied ${isCameraPermissionDenied} ")
        // Runs on every emitted value, whether true, false or null.
        cameraView?.stopFrameProcessorThenRestartJourney()
    }

    private fun onCaptureClicked(view: View) {
        captureImage()

        // Reset after the capture request has been made.
        documentViewModel.isManualCapture.value = false
    }

    /**
     * Makes the first-frame setup below run once for each fragment instance.
     */
    private var transformSet = false
    private fun onCameraFrame(frame: CameraFrame) {
        if (!transformSet) {
            // The screen size comes from the system display metrics, and the frame's dimensions
            // are passed in height-then-width order.
            smartProcessor.transform = JalteZoSDKTransformToScreen(
                Resources.getSystem().displayMetrics.widthPixels,
                Resources.getSystem().displayMetrics.heightPixels,
                frame.height,
                frame.width,
                false
            )

            // Stored on a shared helper, so later code, including onFrameProcessed, reads this
            // value.
            JalteZoSDKDeviceMetadataHelper.isLowResDevice = ((frame.width * frame.height) + RESOLUTION_TOLERANCE) < (1920 * 1080)
            transformSet = true
        }

        documentViewModel.processFrame(frame)
    }

    /**
     * The cameraView observers use safe calls, so if cameraView is still null here they are never
     * registered. For that reason this must run after the assignment in onViewCreated.
     */
    fun observeViewModels() {
        documentViewModel.navEvent.observe(viewLifecycleOwner) {
            onNavEvent(it)
        }

        documentViewModel.retry.observe(viewLifecycleOwner) {
            onStepRetry(it)
        }

        documentViewModel.showError.observe(viewLifecycleOwner) {
            onErrorMessage(it)
        }

        cameraView?.captureEvent?.observe(viewLifecycleOwner) {
            onCapturedBitmap(it)
        }

        cameraView?.isCameraPermissionDenied?.observe(viewLifecycleOwner) {
            onCameraPermissionChanged(it)
        }

        binding.capture.setOnClickListener {
            onCaptureClicked(it)
        }

        cameraView?.frameEvent?.observe(viewLifecycleOwner) {
            onCameraFrame(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_document_jaltezo_sdk,
            container,
            false
        )
        binding.apply {
            viewModel = documentViewModel
            lifecycleOwner = viewLifecycleOwner
        }
        // Read only once, when the view is created. Later changes to enableQualityCheck do not
        // reach the processor from here.
        smartProcessor.isQualityCheckEnabled = journeyViewModel.enableQualityCheck.value

        return binding.root
    }

    override fun onFrameProcessFailed(e: Exception, waitModelDownload: Boolean) {
        documentViewModel.onFrameProcessFailed(e, waitModelDownload)
    }

    override fun onFrameProcessed(
        result: DocumentProcessorResponse,
        frame: CameraFrame,
        detectedBoundingBox: Rect?,
        imageRotationDegrees: Int,
        documentQuality: DocumentQuality
    ) {
        // Results are dropped unless stepCancelDialog is exactly false, so a null value also
        // blocks them.
        if (journeyViewModel.stepCancelDialog.value != false) {
            return
        }

        documentViewModel.onFrameProcessed(
            result,
            frame,
            detectedBoundingBox,
            imageRotationDegrees,
            documentQuality
        )

        if (result == DocumentProcessorResponse.AUTO_CAPTURE) {
            TraceLog("navEvent.stepType", " AUTO_CAPTURE ")
            // Both the camera's frame processor and the smart processor are stopped, so no further
            // frames or results arrive after the auto capture.
            cameraView?.stopFrameProcessor()
            smartProcessor.stop()

            // Low-resolution devices take a new full still capture. Other devices reuse the frame
            // that triggered the auto capture.
            if (JalteZoSDKDeviceMetadataHelper.isLowResDevice) {
                captureImage()
            } else {
                documentViewModel.processReturnedImage(frame)
            }
        }
    }

    override fun onStart() {
        smartProcessor.start()

        super.onStart()
    }

    override fun onStop() {
        smartProcessor.stop()

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This is a non-null cast, so the layout must contain an JalteZoSDKCameraView with id
        // camera, otherwise it throws.
        cameraView = childFragmentManager.findFragmentById(R.id.camera) as JalteZoSDKCameraView
        // Frame processing starts before the observers are registered, and the frame observer runs
        // once the view lifecycle reaches the started state.
        cameraView?.startFrameProcessor()

        observeViewModels()
    }

}
