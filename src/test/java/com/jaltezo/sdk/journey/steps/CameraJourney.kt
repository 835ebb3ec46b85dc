/*
 * Drives the SDK's journey screen end to end under Robolectric. open starts the test journey
 * server, registers two shadow cameras, initializes the SDK, starts a journey and builds the
 * started activity. Tests then call startCamera to raise the preview surface and get the opened
 * Camera, and showUntil to push drawn NV21 frames through its preview callback while the main
 * looper runs. errors and completions are shared lists that the journey callback fills, and
 * nothing here clears them. The two nested shadows supply the picture-taking and JPEG encoding
 * that Robolectric leaves empty.
 */
package com.jaltezo.sdk.journey.steps

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.view.View
import android.widget.TextView
import androidx.navigation.Navigation
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.JalteZoInitializeCallback
import com.jaltezo.sdk.JalteZoJourneyCallback
import com.jaltezo.sdk.R
import com.jaltezo.sdk.TestJourneyServer
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneyInfo
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.common.camera.camera.JalteZoCamera
import com.jaltezo.sdk.journey.common.camera.camera.JalteZoCameraPreview
import journeyserver.JourneyServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import javax.imageio.ImageIO

/**
 * The journey screen against the journey server, with Robolectric's shadow camera as the device:
 * a back camera turned 90 degrees and a front one turned 270, frames fed through the preview callback.
 */
object CameraJourney {
    /**
     * A getter, so every read fetches the current test's application instead of keeping one from
     * an earlier test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Filled by the journey callback set in open, in arrival order; being object-level, both lists
     * outlive a single test.
     */
    val errors = mutableListOf<Int>()
    val completions = mutableListOf<Boolean>()

    /** Starts the server and a journey as the app would, and opens the journey screen on its home once the first step shows. */
    fun open(grantCamera: Boolean = true): Activity {
        TestJourneyServer.start()
        // Camera ids 0 and 1 are registered before the SDK can query them; the orientations 90 and
        // 270 are the rotations the tests pass to Frames.nv21 for back and front frames.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        // Without the grant the permission stays denied, so the screen has to request it, which is
        // the path CameraPermissionTest follows.
        if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Set by onInitialized and polled below; an initialization error throws from the callback
        // instead of waiting out the 20 s.
        var initialized = false
        JalteZo.initialize(JourneyServer.clientKey(), object : JalteZoInitializeCallback {
            override fun onInitialized() { initialized = true }
            override fun onError(error: JalteZoSDKError) = throw AssertionError(error.message)
        })
        Frames.idleUntil(20_000) { initialized }
        // Set after initialization and before startJourney, so the journey's events reach the
        // shared lists.
        JalteZo.journeyCallback = object : JalteZoJourneyCallback {
            override fun onJourneyStarted(journeyInfo: JourneyInfo) {}
            override fun onJourneyResumed(journeyInfo: JourneyInfo) {}
            override fun onJourneyCompleted(journeyInfo: JourneyInfo, isSuccess: Boolean) { completions += isSuccess }
            override fun onError(error: JalteZoSDKError) { errors += error.errorCode }
        }
        JalteZo.startJourney(app, JourneyServer.definitionId())
        // startJourney only records an intent on the shadow application; peek leaves it queued so
        // that nextStartedActivity below can take it.
        Frames.idleUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
        // setup() drives the activity through create, start, resume and visible, so its fragments
        // are laid out before the test looks at them.
        val activity = Robolectric.buildActivity(JalteZoSDKJourneyActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The step title is filled once the first step arrives from the server, which marks the
        // home screen as ready.
        Frames.idleUntil(20_000) { !text(activity, R.id.stepTitle).isNullOrEmpty() }
        return activity
    }

    /** The preview's surface comes up, which starts the camera; gives the opened device. */
    fun startCamera(activity: Activity): Camera {
        val preview = activity.requireViewById<JalteZoCameraPreview>(R.id.cameraPreview)
        // Robolectric's SurfaceView has no real surface; its fake holder keeps the callbacks the
        // preview registered, and calling surfaceCreated on each starts the camera as a real
        // surface would.
        val holder = shadowOf(preview.surfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // The opened device sits in a private field named camera on the preview's camera wrapper;
        // reflection reads it so that tests can reach its shadow.
        val field = JalteZoCamera::class.java.getDeclaredField("camera").apply { isAccessible = true }
        return field.get(preview.camera) as Camera
    }

    /** The camera keeps delivering the frame [draw] draws, one about every 30 ms, until [done]. */
    fun showUntil(camera: Camera, rotation: Int, draw: (Int, Int) -> Int, timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        // The frame is built once and copied into every buffer, so draw runs over the 640x480
        // pixels only once per call.
        val frame = Frames.nv21(rotation, luma = draw)
        val shadow = Shadow.extract<ShadowCamera>(camera)
        return Frames.idleUntil(timeoutMs) {
            // Takes the last buffer the SDK queued with addCallbackBuffer; at least one must have
            // been queued, or last() throws.
            val buffer = shadow.addedCallbackBuffers.last()
            // Each buffer must hold at least the whole frame, 640*480*3/2 = 460,800 bytes.
            System.arraycopy(frame, 0, buffer, 0, frame.size)
            shadow.invokePreviewCallback(buffer)
            // The 25 ms sleep plus idleUntil's 5 ms pause gives the frame spacing; done is checked
            // after each frame, so at least one frame is always delivered.
            Thread.sleep(25)
            done()
        }
    }

    fun click(activity: Activity, id: Int) {
        activity.requireViewById<View>(id).performClick()
        // Idles the looper for 200 ms with a condition that never holds, so the click's navigation
        // and posted work settle before the caller checks anything.
        Frames.idleUntil(200) { false }
    }

    /**
     * Null when the nav controller has no current destination.
     */
    fun destination(activity: Activity) =
        Navigation.findNavController(activity, R.id.journey_nav_host).currentDestination?.id

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    /** Robolectric's camera takes empty pictures: this one takes a JPEG of a light document. */
    @Implements(Camera::class)
    class PictureCamera : ShadowCamera() {
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            // A 640x480 black image with a rectangle in the default white paint, inset 64 and 48
            // pixels on each side, so the document covers 512/640 = 384/480 = 80% of each
            // dimension.
            val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
            val graphics = image.createGraphics()
            graphics.fillRect(64, 48, 512, 384)
            val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
            // Only the jpeg callback is invoked; shutter and raw are never called, and the camera
            // argument is null.
            jpeg?.onPictureTaken(bytes, null)
        }
    }

    /** Robolectric's YUV images encode no JPEG: this one encodes the frame's luminance. */
    @Implements(YuvImage::class)
    class JpegYuvImage {
        /**
         * Robolectric injects the YuvImage being shadowed, so its data and width can be read.
         */
        @RealObject
        lateinit var real: YuvImage

        @Implementation
        fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
            val image = BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY)
            for (y in 0 until rect.height()) {
                for (x in 0 until rect.width()) {
                    // NV21 stores luminance first, one byte per pixel in rows of width bytes. For
                    // a crop with left 10 and top 2 on a 640-wide frame, pixel (0,0) comes from
                    // byte 2*640+10 = 1290. The and 0xff turns the signed byte back into 0..255,
                    // and the chroma is never read.
                    image.raster.setSample(x, y, 0, real.yuvData[(rect.top + y) * real.width + rect.left + x].toInt() and 0xff)
                }
            }
            // quality is ignored, so ImageIO's default JPEG settings apply; the result is
            // ImageIO's flag for whether a writer was found.
            return ImageIO.write(image, "jpg", stream)
        }
    }
}
