/*
 * Hosts the camera preview and wires a JalteZoCamera to the observable events declared by
 * JalteZoSDKCameraView. Each onStart asks for the camera permission. On a grant it builds and
 * starts the camera, and on a denial it shows a dialog and then closes the activity. Camera frames
 * go to frameEvent only while the flag set by startFrameProcessor is on, and captured stills go to
 * captureEvent. onStop stops the preview and releases the camera, so the next onStart runs the
 * permission request and camera setup again.
 */
package com.jaltezo.sdk.journey.common.camera.camera

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.araujo.jordan.excuseme.ExcuseMe
import com.jaltezo.common.events.SingleLiveEvent
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.Log
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.databinding.FragmentCameraJaltezoSdkBinding
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKCameraView

class JalteZoSDKCameraFragment : Fragment(), JalteZoSDKCameraView {
    override val captureEvent: SingleLiveEvent<Bitmap> = SingleLiveEvent()
    private val cameraPermissionGranted: SingleLiveEvent<Boolean> = SingleLiveEvent()
    private val cameraPermissionDenied: SingleLiveEvent<Boolean> = SingleLiveEvent()
    override val frameEvent: SingleLiveEvent<CameraFrame> = SingleLiveEvent()
    private var camera: JalteZoCamera? = null
    /**
     * The frame callback reads this flag, so frames that arrive before startFrameProcessor, or
     * after stopFrameProcessor, are dropped.
     */
    private var frameProcessingEnabled = false

    private lateinit var binding: FragmentCameraJaltezoSdkBinding

    @SuppressLint("MissingPermission")
    private fun startCamera(): Boolean {
        try {
            camera = JalteZoCamera(requireActivity()).apply {
                setCameraFrameCallback { frame: CameraFrame ->
                    if (frameProcessingEnabled) {
                        TraceLog("RAW_EVENT", "JalteZoCameraFragment frameEvent.postValue")
                        frameEvent.postValue(frame)
                    }
                }
            }
            // If the view is already gone, the preview is not started, yet the method still
            // returns true.
            view?.findViewById<JalteZoCameraPreview>(R.id.cameraPreview)?.start(camera)
            return true
        } catch (e: Exception) {
            Log.log("Camera could not be started: ${e.message}")
            return false
        }
    }

    private fun requestCameraPermission() {
        // The granted and denied sets are checked separately, so one callback may take either
        // branch for CAMERA.
        ExcuseMe.couldYouGive(this).permissionFor(Manifest.permission.CAMERA) {
            if (it.granted.contains(Manifest.permission.CAMERA)) {
                Log.log("Camera permission granted")
                // Set only once the camera has started, so observers are not told of a camera that
                // failed.
                if (startCamera()) isCameraPermissionGranted.value = true
            }
            if (it.denied.contains(Manifest.permission.CAMERA)) {
                Log.log("Camera permission denied")
                // Android returns false here once the user has chosen not to be asked again, and
                // that choice selects the "fully denied" message.
                val showRational = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                var alertMessage = requireContext().getWhiteLabelString(R.string.camera_request_denied_partially)
                if (!showRational) {
                    alertMessage = requireContext().getWhiteLabelString(R.string.camera_request_denied_fully)
                }
                requireContext().showInfoDialog(
                    requireContext().getWhiteLabelString(R.string.error),
                    alertMessage) {
                    // The denied event is posted only after the user dismisses the dialog, and the
                    // activity is finished right after it.
                    isCameraPermissionDenied.value = true
                    activity?.finish()
                }
                TraceLog("navEvent.stepType", " Camera permission denied 000 $showRational ")
            }
        }
    }

    /**
     * Stops the preview and starts it again with the current camera, so that a facing change made
     * just before takes effect.
     */
    private fun restartPreview() {
        try {
            view?.findViewById<JalteZoCameraPreview>(R.id.cameraPreview)?.stop()
            view?.findViewById<JalteZoCameraPreview>(R.id.cameraPreview)?.start(camera)
        } catch (e: Throwable) {
            throw e
        }
    }

    override fun captureImage() {
        Log.recordMethod()
        // The picture arrives later through the callback, so this trace log can be written before
        // captureEvent is posted. If there is no camera, nothing is captured.
        camera?.takePicture { bitmap ->
            captureEvent.postValue(bitmap)
            TraceLog("navEvent.stepType", " captureEvent.postValue ")
        }
        TraceLog("navEvent.stepType", " captureImage ")
    }

    /**
     * Read-only access to the private events, so only this fragment sets their values.
     */
    override val isCameraPermissionDenied: SingleLiveEvent<Boolean>
        get() = cameraPermissionDenied

    override val isCameraPermissionGranted: SingleLiveEvent<Boolean>
        get() = cameraPermissionGranted

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_camera_jaltezo_sdk,
            container, false
        )
        // Lets bound LiveData in the layout follow this fragment's view lifecycle.
        binding.lifecycleOwner = viewLifecycleOwner

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // The request runs on every start because onStop releases the camera, and the grant branch
        // is what creates it again.
        requestCameraPermission()
    }

    override fun onStop() {
        super.onStop()
        // The preview is stopped before its camera is released.
        view?.findViewById<JalteZoCameraPreview>(R.id.cameraPreview)?.stop()
        camera?.release()
    }

    override fun startFrameProcessor() {
        Log.recordMethod()
        frameProcessingEnabled = true
    }

    override fun stopFrameProcessor() {
        Log.recordMethod()
        frameProcessingEnabled = false
    }

    /**
     * Frames are switched off first, so none are posted while the journey restarts.
     */
    override fun stopFrameProcessorThenRestartJourney() {
        stopFrameProcessor()
        JalteZo.restartJourney(requireActivity().application)
    }

    override fun switchCamera(cameraSide: JalteZoSDKCameraView.CameraSide) {
        Log.recordMethod()
        when (cameraSide) {
            JalteZoSDKCameraView.CameraSide.FRONT -> camera?.setFacing(JalteZoCamera.CAMERA_FACING_FRONT)
            JalteZoSDKCameraView.CameraSide.BACK -> camera?.setFacing(JalteZoCamera.CAMERA_FACING_BACK)
        }
        // The preview is restarted even when the camera is null, so the find-and-start path still
        // runs.
        restartPreview()
    }
}
