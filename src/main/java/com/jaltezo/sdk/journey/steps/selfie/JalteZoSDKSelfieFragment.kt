/*
 * Runs the front-camera selfie step by connecting a child camera fragment, an overlay with an oval
 * graphic, a view model and a SelfieSmartProcessor. Camera frames go to the view model, which is
 * built with the same processor, and the processor reports each result back to this fragment as
 * its listener. On an auto-capture result the fragment stops both the camera frame feed and the
 * processor, then passes the frame's bitmap on. The processor shares two values with this
 * fragment: the overlay's oval and a screen transform built from the first frame. The view model's
 * LiveData drive navigation, retry dialogs and error dialogs.
 */
package com.jaltezo.sdk.journey.steps.selfie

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
import com.jaltezo.common.Constants
import com.jaltezo.common.events.PopUpEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.databinding.FragmentSelfieJaltezoSdkBinding
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKCameraView
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKTransformToScreen

internal class JalteZoSDKSelfieFragment : Fragment(), SelfieSmartProcessor.ProcessorListener {

    lateinit var binding: FragmentSelfieJaltezoSdkBinding
    private val journeyViewModel: JalteZoSDKJourneyViewModel by activityViewModels()

    private var cameraView :JalteZoSDKCameraView? = null

    private lateinit var graphicOverlay: JalteZoSDKGraphicOverlay
    private var selfieGraphic: JalteZoSDKSelfieGraphic? = null
    /**
     * Created with this fragment as listener and also given to the view model factory, so both
     * work on one processor instance.
     */
    private val smartProcessor = SelfieSmartProcessor(this)
    /**
     * Guards the one-time transform setup in the frame observer; it is never reset for this
     * fragment instance.
     */
    private var transformApplied: Boolean = false

    private val selfieViewModel: JalteZoSDKSelfieViewModel by viewModels {
        JalteZoSDKSelfieViewModel.Factory(
            requireActivity().application,
            journeyViewModel,
            smartProcessor
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_selfie_jaltezo_sdk,
            container,
            false
        )

        binding.viewModel = selfieViewModel
        binding.lifecycleOwner = viewLifecycleOwner

        // Copies the LiveData's current value once, at view creation; later changes do not reach
        // the processor here.
        smartProcessor.stepSelfieActionsDefinition = journeyViewModel.stepSelfieActionsDefinition.value

        // Fires on every layout pass, but the oval is copied only while the processor has none.
        // The callback runs on a later pass, after selfieGraphic is assigned below, which the !!
        // relies on.
        binding.selfieOverlay.viewTreeObserver.addOnGlobalLayoutListener {
            if (smartProcessor.ovalRectangle == null)
                smartProcessor.ovalRectangle = selfieGraphic!!.ovalRectangle
        }

        selfieGraphic = JalteZoSDKSelfieGraphic(binding.selfieOverlay, Constants.SELFIE_OVAL_SCALE)
        graphicOverlay = binding.selfieOverlay
        graphicOverlay.add(selfieGraphic!!)

        selfieViewModel.selfieGraphic = selfieGraphic

        return binding.root
    }

    override fun onFrameProcessFailed(e: Exception, waitModelDownload: Boolean) {
        selfieViewModel.onFrameProcessFailed(e, waitModelDownload)
    }

    override fun onFrameProcessed(
        result: SelfieProcessorResponse,
        currentActionType: Step.SelfieActionType?,
        frame: CameraFrame,
        detectedBoundingBox: Rect?,
        successfulAction: Boolean
    ) {

        // Frames are ignored while the cancel-dialog value is true or still null; only an explicit
        // false lets them through.
        if (journeyViewModel.stepCancelDialog.value != false) return

        selfieViewModel.onFrameProcessed(
            result = result,
            currentActionType,
            frame,
            detectedBoundingBox,
            successfulAction
        )

        // Both feeds are stopped before the bitmap is handed off; if getBitmap returns null,
        // nothing is processed.
        if (result == SelfieProcessorResponse.AUTO_CAPTURE) {

            cameraView?.stopFrameProcessor()
            smartProcessor.stop()

            frame.getBitmap()?.let { selfieViewModel.processSelfieBitmap(it) }
        }

    }

    override fun onStart() {
        // The processor is started before the superclass call and stopped in onStop, so it runs
        // only while the fragment is started.
        smartProcessor.start()
        super.onStart()
    }

    override fun onStop() {
        smartProcessor.stop()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The non-null cast throws if the camera container holds no JalteZoSDKCameraView.
        cameraView = childFragmentManager.findFragmentById(R.id.camera) as JalteZoSDKCameraView

        cameraView?.switchCamera(JalteZoSDKCameraView.CameraSide.FRONT)
        cameraView?.startFrameProcessor()

        // Must follow the cameraView assignment, because the observers registered there
        // dereference it.
        observeEvents()
    }

    private fun observeEvents() {
        selfieViewModel.navEvent.observe(viewLifecycleOwner) {

            when (it) {
                is PopUpEvent -> {
                    findNavController().popBackStack()
                }
            }
        }

        selfieViewModel.retry.observe(viewLifecycleOwner) {

            val context = requireContext()

            // Prefer the localized message key, then a non-blank plain message
            val retryMessage = if (it.localizedMessage != null) {
                context.getWhiteLabelString(it.localizedMessage)
            } else if (!it.message.isNullOrBlank()) {
                it.message
            } else {
                ""
            }

            // A forced retry only shows an info dialog. Otherwise the user may retry or choose
            // submit, which sends the last bitmap through submitLastBitmap.
            if (it.isForced) {
                context.showInfoDialog(
                    context.getWhiteLabelString(R.string.error),
                    retryMessage,
                    context.getWhiteLabelString(R.string.retry)
                )
            } else {
                context.showConfirmationDialog(
                    context.getWhiteLabelString(R.string.confirmation),
                    retryMessage,
                    context.getWhiteLabelString(R.string.retry),
                    context.getWhiteLabelString(R.string.submit),
                    null,
                    {
                        selfieViewModel.submitLastBitmap()
                    }
                )
            }
        }

        selfieViewModel.showError.observe(viewLifecycleOwner) {
            val context = requireContext()
            context.showInfoDialog(context.getWhiteLabelString(R.string.error), it)
        }

        cameraView?.captureEvent?.observe(viewLifecycleOwner) { bitmap ->
            selfieViewModel.processSelfieBitmap(bitmap)
            // Clears the capturing flag once the captured bitmap has been handed to the view
            // model.
            selfieViewModel.isCapturing.value = false
        }

        cameraView?.frameEvent?.observe(viewLifecycleOwner) { frame ->

            if (!transformApplied) {
                // The transform maps frame coordinates onto the overlay's parent size, with the
                // frame's height passed before its width. For example, a 640x480 frame is passed
                // as 480 then 640. It is built from the first frame only.
                smartProcessor.transform =
                    JalteZoSDKTransformToScreen(
                        graphicOverlay.parentWidth,
                        graphicOverlay.parentHeight,
                        frame.height,
                        frame.width,
                        true
                    )
                transformApplied = true
            }

            selfieViewModel.processFrame(frame)
        }

        // Re-selects the front camera once permission is granted.
        cameraView?.isCameraPermissionGranted?.observe(viewLifecycleOwner) {
            cameraView?.switchCamera(JalteZoSDKCameraView.CameraSide.FRONT)
        }

        cameraView?.isCameraPermissionDenied?.observe(viewLifecycleOwner) {
            TraceLog(
                "navEvent.stepType",
                "Camera isCameraPermissionDenied $it "
            )

            // Permission denial is logged, then the camera stops its frame processor and restarts
            // the journey.
            cameraView?.stopFrameProcessorThenRestartJourney()
        }
    }

}
