/*
 * Opens a legacy android.hardware.Camera by facing, sets its preview size, frame rate, NV21
 * format, orientation and focus, and hands preview frames to a callback as CameraFrame objects on
 * a worker thread. The camera fills byte arrays queued with addCallbackBuffer, and
 * PreviewFrameCallback passes each one to FrameProcessor. FrameProcessor keeps only the newest
 * pending frame and returns any older unread buffer to the camera. Its worker thread wraps the
 * buffer in a CameraFrame, invokes the callback under the outer lock, and then re-queues the
 * buffer. Either start overload begins a session; stop joins the worker, releases the camera and
 * forgets the buffers, and takePicture decodes a still capture into a Bitmap.
 */
package com.jaltezo.sdk.journey.common.camera.camera

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import androidx.annotation.RequiresPermission
import com.google.android.gms.common.images.Size
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.data.models.CameraFrame
import java.io.IOException
import java.nio.ByteBuffer
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.ceil

class JalteZoCamera(var activity: Activity) {

    private var camera: Camera? = null
    /**
     * Written by openCamera before any frame can arrive; the worker thread reads it with !! for
     * every frame.
     */
    var previewSize: Size? = null
        private set
    private val frameProcessor = FrameProcessor()
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Tells stop whether to detach a preview texture or a preview display before releasing the
     * camera.
     */
    private var usingSurfaceTexture = false
    private var processingThread: Thread? = null
    private var cameraFrameCallback: ((CameraFrame) -> Unit)? = null
    var cameraFacing = CAMERA_FACING_BACK
        private set
    /**
     * Held by the worker thread while it invokes the frame callback; release takes it after stop
     * has finished.
     */
    private val lock = Any()
    /**
     * Keyed by reference identity, so only the exact arrays created by createPreviewBuffer are
     * recognised as camera frames; frames whose array is missing here are dropped.
     */
    private val bufferByData = IdentityHashMap<ByteArray, ByteBuffer>()
    /**
     * Set by configureDisplayOrientation and attached to every CameraFrame as its rotation.
     */
    private var rotationDegrees = 0

    /**
     * The picture size is null when the camera reports no usable picture size; openCamera then
     * leaves the picture size unchanged.
     */
    class SizePair(
        val preview: Size,
        val picture: Size?
    ) {
        constructor(previewSize: Camera.Size, pictureSize: Camera.Size?) : this(
            Size(previewSize.width, previewSize.height),
            pictureSize?.let { Size(it.width, it.height) }
        )
    }

    @SuppressLint("InlinedApi")
    @Throws(IOException::class)
    private fun openCamera(): Camera {
        val requestedCameraId: Int = findCameraIdByFacing(this.cameraFacing)

        // -1 is the "not found" result of findCameraIdByFacing.
        if (requestedCameraId == -1) {
            throw IOException("Could not find requested camera.")
        }

        val camera = Camera.open(requestedCameraId)

        val sizePair =
            selectSizePair(camera) ?: throw IOException("Could not find suitable preview size.")

        this.previewSize = sizePair.preview
        Log.v("JalteZoCamera", "Camera preview size: $previewSize")

        // Asks for 15 fps; the helper scales this to 15000 because the legacy API reports ranges
        // in thousandths of a frame per second.
        val previewFpsRange = selectPreviewFpsRange(camera, 15.0f)
            ?: throw IOException("Could not find suitable preview frames per second range.")

        val parameters = camera.parameters

        sizePair.picture?.let {
            Log.v("JalteZoCamera", "Camera picture size: $it")
            parameters.setPictureSize(it.width, it.height)
        }

        parameters.setPreviewSize(previewSize!!.width, previewSize!!.height)

        parameters.setPreviewFpsRange(
            previewFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
            previewFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
        )

        // config image format
        parameters.previewFormat = IMAGE_FORMAT

        // config display orientation
        configureDisplayOrientation(camera, parameters, requestedCameraId)

        if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        } else {
            Log.i("JalteZoCamera", "Camera auto focus is not supported on this device.")
        }

        // set parameters and prepare for preview frames
        camera.parameters = parameters

        // With a buffered callback the camera only fills arrays that were queued beforehand, so
        // four buffers let frames keep arriving while one is being processed.
        camera.setPreviewCallbackWithBuffer(PreviewFrameCallback())

        camera.addCallbackBuffer(createPreviewBuffer(previewSize!!))
        camera.addCallbackBuffer(createPreviewBuffer(previewSize!!))
        camera.addCallbackBuffer(createPreviewBuffer(previewSize!!))
        camera.addCallbackBuffer(createPreviewBuffer(previewSize!!))

        return camera
    }

    @SuppressLint("InlinedApi")
    private fun createPreviewBuffer(previewSize: Size): ByteArray {
        val bitsPerPixel = ImageFormat.getBitsPerPixel(IMAGE_FORMAT)
        val sizeInBits =
            previewSize.height.toLong() * previewSize.width.toLong() * bitsPerPixel.toLong()
        // NV21 uses 12 bits per pixel, so 640x480 gives 3,686,400 bits, 460,800 bytes, plus one
        // spare byte, for 460,801.
        val bufferSize = ceil(sizeInBits / 8.0).toInt() + 1

        val byteArray = ByteArray(bufferSize)
        val buffer = ByteBuffer.wrap(byteArray)
        // The worker later calls array() to re-queue the buffer, so the ByteBuffer must be backed
        // by this exact array.
        check(buffer.hasArray() && buffer.array() === byteArray) { "Failed to create valid buffer for camera source." }
        bufferByData[byteArray] = buffer

        return byteArray
    }

    private fun configureDisplayOrientation(
        camera: Camera,
        parameters: Camera.Parameters,
        cameraId: Int
    ) {

        val degrees: Int
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = windowManager.defaultDisplay.rotation

        // Converts the Surface rotation constant into degrees; an unexpected value is logged and
        // treated as 0.
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
            else -> {
                Log.e("JalteZoCamera", "Bad rotation value: $rotation")
                degrees = 0
            }
        }

        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, cameraInfo)

        // the front camera's display orientation is mirrored, the picture rotation is not
        val displayAngle: Int
        // Front camera: orientation 270 with display rotation 0 gives rotationDegrees 270 and
        // displayAngle 90, the mirrored angle. Back camera: orientation 90 with rotation 0 gives
        // 90 for both.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotationDegrees = (cameraInfo.orientation + degrees) % 360
            displayAngle = (360 - rotationDegrees) % 360
        } else {
            displayAngle = (cameraInfo.orientation - degrees + 360) % 360
            rotationDegrees = displayAngle
        }


        TraceLog(
            "JalteZoCamera",
            "Display rotation is: " + rotation
        )
        TraceLog(
            "JalteZoCamera",
            "Camera face is: " + cameraInfo.facing
        )
        TraceLog(
            "JalteZoCamera",
            "Camera rotation is: " + cameraInfo.orientation
        )
        TraceLog(
            "JalteZoCamera",
            "RotationDegrees is: " + rotationDegrees
        )
        // The display angle applies to the camera at once, while the JPEG rotation is only stored
        // in parameters and takes effect when openCamera writes them back.
        camera.setDisplayOrientation(displayAngle)
        parameters.setRotation(rotationDegrees)
    }

    private inner class PreviewFrameCallback : Camera.PreviewCallback {

        override fun onPreviewFrame(data: ByteArray, camera: Camera) {
            frameProcessor.onFrameAvailable(data, camera)
        }
    }

    private inner class FrameProcessor : Runnable {
        /**
         * A separate monitor from the outer lock, so incoming frames never wait for a slow
         * callback.
         */
        private val lock = Object()
        private var running = true

        /**
         * Holds at most one frame; a newer frame replaces it.
         */
        var pendingBuffer: ByteBuffer? = null

        fun setRunning(running: Boolean) {
            synchronized(lock) {
                this.running = running
                lock.notifyAll()
            }
        }

        /**
         * Runs for every preview frame delivered by the camera.
         */
        fun onFrameAvailable(data: ByteArray, camera: Camera) {
            synchronized(lock) {
                // a frame is available before the previous one is
                // processed
                pendingBuffer?.let {
                    // An older frame that was never picked up is dropped, and its buffer goes back
                    // to the camera so it can be refilled.
                    camera.addCallbackBuffer(it.array())
                    pendingBuffer = null
                }

                // After stop clears the map, a late frame is skipped here and its array is not
                // queued again.
                if (!bufferByData.containsKey(data)) {
                    TraceLog(
                        "JalteZoCamera",
                        "Skipping frame. Could not find ByteBuffer associated with the image data from the camera."
                    )
                    return
                }
                pendingBuffer = bufferByData[data]

                // Wakes the worker thread waiting in run.
                lock.notifyAll()
            }
        }

        @SuppressLint("InlinedApi")
        override fun run() {
            while (true) {
                var data: ByteBuffer?

                synchronized(lock) {
                    // Sleeps until a frame arrives or setRunning(false) is called; an interrupt
                    // ends the thread.
                    while (running && pendingBuffer == null) {
                        try {
                            lock.wait()
                        } catch (e: InterruptedException) {
                            TraceLog("JalteZoCamera", "Frame processing loop terminated. $e")
                            return
                        }
                    }

                    // Stopping takes priority over a frame that is still pending.
                    if (!running) {
                        return
                    }

                    data = pendingBuffer
                    // Cleared while still under the lock, so onFrameAvailable cannot hand this
                    // buffer back to the camera while it is in use.
                    pendingBuffer = null
                }

                try {
                    // The callback runs on this worker thread while holding the outer lock.
                    synchronized(this@JalteZoCamera.lock) {
                        data?.let {

                            val cameraFrame = CameraFrame(
                                it,
                                previewSize!!.width,
                                previewSize!!.height,
                                rotationDegrees
                            )

                            TraceLog(
                                "RAW_EVENT",
                                "JalteZoCamera onCameraFrameAvailable rotation $rotationDegrees"
                            )
                            cameraFrameCallback?.invoke(cameraFrame)
                        }
                    }
                } catch (t: Exception) {
                    Log.e("JalteZoCamera", "Exception thrown from receiver.", t)
                } finally {
                    // Re-queues the buffer once it has been used; data is non-null here because
                    // the wait loop only exits with a frame while running. After stop sets camera
                    // to null, the buffer is not re-queued.
                    camera?.addCallbackBuffer(data!!.array())
                }
            }
        }
    }

    fun release() {
        // Stopped outside the lock: stop joins the frame thread, which takes the lock to run the
        // callback.
        stop()
        synchronized(lock) {
            resetState()
        }
    }

    private fun resetState() {

    }

    /**
     * The worker reads this field for every frame, so it may be set before or after start.
     */
    fun setCameraFrameCallback(callback: (CameraFrame) -> Unit) {
        cameraFrameCallback = callback
    }

    /**
     * Only the back and front constants are accepted; the choice is read by openCamera, so it
     * applies from the next start after stop.
     */
    @Synchronized
    fun setFacing(facing: Int) {
        require(facing == CAMERA_FACING_BACK || facing == CAMERA_FACING_FRONT) { "Invalid camera: $facing" }
        this.cameraFacing = facing
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Synchronized
    @Throws(IOException::class)
    fun start(): JalteZoCamera {
        // A second start while a camera is open does nothing and returns the same instance.
        if (camera != null) {
            return this
        }

        camera = openCamera()
        // An offscreen texture receives the preview, so frames are delivered without a visible
        // view.
        surfaceTexture = SurfaceTexture(100)
        camera!!.setPreviewTexture(surfaceTexture)

        usingSurfaceTexture = true
        camera!!.startPreview()

        // running is set back to true before the thread starts, because an earlier stop leaves it
        // false and run would return at once.
        processingThread = Thread(frameProcessor).also {
            frameProcessor.setRunning(true)
            it.start()
        }

        return this
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Synchronized
    @Throws(IOException::class)
    fun start(surfaceHolder: SurfaceHolder?): JalteZoCamera {
        if (camera != null) {
            return this
        }

        camera = openCamera()
        camera!!.setPreviewDisplay(surfaceHolder)
        camera!!.startPreview()

        processingThread = Thread(frameProcessor).also {
            frameProcessor.setRunning(true)
            it.start()
        }

        usingSurfaceTexture = false
        return this
    }

    @Synchronized
    fun stop() {
        // Stopping the worker first means no callback runs while the camera is being torn down.
        frameProcessor.setRunning(false)

        if (processingThread != null) {
            try {
                // join waits for any callback in progress to return.
                processingThread!!.join()
            } catch (e: InterruptedException) {
                TraceLog("JalteZoCamera", "Frame processing thread interrupted on release.")
            }
            processingThread = null
        }

        if (camera != null) {
            camera!!.apply {
                stopPreview()
                // Removing the callback stops further onPreviewFrame calls before the camera is
                // released.
                setPreviewCallbackWithBuffer(null)

                try {
                    if (usingSurfaceTexture) {
                        setPreviewTexture(null)
                    } else {
                        setPreviewDisplay(null)
                    }
                } catch (e: Exception) {
                    Log.e("JalteZoCamera", "Failed to clear camera preview: $e")
                }

                release()
            }
            camera = null
        }
        surfaceTexture?.release()
        surfaceTexture = null

        // Buffers from this session are forgotten, and the next openCamera allocates new ones.
        bufferByData.clear()
    }

    /**
     * Does nothing if no camera is open. The third argument is the JPEG callback; if decoding
     * fails, onPictureTaken is not called.
     */
    fun takePicture(onPictureTaken: (Bitmap) -> Unit) {
        camera?.takePicture(null,
            null,
            Camera.PictureCallback { data, _ ->
                data?.let {
                    BitmapFactory.decodeByteArray(it, 0, it.size)?.let { bitmap ->
                        onPictureTaken(bitmap)

                        TraceLog("navEvent.stepType", " captureEvent.postValue ")
                    }
                }
            }
        )
        // Logged as soon as the capture is requested, before the picture arrives.
        TraceLog("navEvent.stepType", " captureImage ")
    }

    companion object {

        const val IMAGE_FORMAT = ImageFormat.NV21

        @SuppressLint("InlinedApi")
        val CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK

        @SuppressLint("InlinedApi")
        val CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT

        /**
         * Threshold of 2,073,600 pixels, used for both picture and preview sizes.
         */
        private const val MIN_CAMERA_PICTURE_PIXELS = 1920 * 1080

        /**
         * Returns the index of the first camera whose facing matches, or -1 if none does.
         */
        private fun findCameraIdByFacing(facing: Int): Int {
            var cameraId = -1
            val cameraInfo = Camera.CameraInfo()
            val numberOfCameras = Camera.getNumberOfCameras()
            for (i in 0 until numberOfCameras) {
                Camera.getCameraInfo(i, cameraInfo)
                if (cameraInfo.facing == facing) {
                    cameraId = i
                    break
                }
            }
            return cameraId
        }

        /**
         * Picks the range with the smallest summed distance from the target. For a 15000 target,
         * [15000,30000] scores 15000 and [15000,15000] scores 0, so the second wins. Ties keep the
         * earlier range, and an empty list returns null.
         */
        @SuppressLint("InlinedApi")
        private fun selectPreviewFpsRange(
            camera: Camera,
            desiredPreviewFps: Float
        ): IntArray? {
            val desiredPreviewFpsScaled = (desiredPreviewFps * 1000.0f).toInt()
            var selectedFpsRange: IntArray? = null
            var minDiff = Int.MAX_VALUE
            val previewFpsRangeList = camera.parameters.supportedPreviewFpsRange
            for (range in previewFpsRangeList) {
                val deltaMin =
                    desiredPreviewFpsScaled - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]
                val deltaMax =
                    desiredPreviewFpsScaled - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
                val diff = abs(deltaMin) + abs(deltaMax)
                if (diff < minDiff) {
                    selectedFpsRange = range
                    minDiff = diff
                }
            }
            return selectedFpsRange
        }

        /**
         * Returns at most one pair. With previews 1280x720, 1920x1080 and 3264x2448, the smallest
         * size at or above the threshold is 1920x1080. If every size is below the threshold, the
         * largest one is used, and an empty list yields no pair.
         */
        fun generateValidPreviewSizeList(camera: Camera): List<SizePair> {
            val parameters = camera.parameters
            val supportedPreviewSizes = parameters.supportedPreviewSizes
            val supportedPictureSizes = parameters.supportedPictureSizes
            val validPreviewSizes = ArrayList<SizePair>()

            // smallest size with at least the minimum pixels, else the largest one below it
            val optimalPictureSize = supportedPictureSizes.filter {
                it.width * it.height >= MIN_CAMERA_PICTURE_PIXELS
            }.minByOrNull {
                it.width * it.height
            } ?: supportedPictureSizes.filter {
                it.width * it.height <= MIN_CAMERA_PICTURE_PIXELS
            }.maxByOrNull {
                it.width * it.height
            }

            val optimalPreviewSize = supportedPreviewSizes.filter {
                it.width * it.height >= MIN_CAMERA_PICTURE_PIXELS
            }.minByOrNull {
                it.width * it.height
            } ?: supportedPreviewSizes.filter {
                it.width * it.height <= MIN_CAMERA_PICTURE_PIXELS
            }.maxByOrNull {
                it.width * it.height
            }

            optimalPreviewSize?.let {
                validPreviewSizes.add(SizePair(it, optimalPictureSize))
            }
            return validPreviewSizes
        }

        /**
         * Returns null when no preview size was found, which openCamera turns into an IOException.
         */
        fun selectSizePair(
            camera: Camera,
        ): SizePair? {
            return generateValidPreviewSizeList(camera).firstOrNull()
        }

    }

}
