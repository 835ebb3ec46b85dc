/*
 * Runs the selfie step end to end. It completes the document step through the view model and opens
 * the selfie camera. It then works out where the overlay's oval falls in front-camera frame
 * pixels, and shows faces that blink, smile and stay open until the screen captures by itself.
 * Confirming must then reach the user correction screen. The oval arithmetic below repeats the
 * screen's layout rules, so a layout change there needs the same change here.
 */
package com.jaltezo.sdk.journey.steps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.StepDocument
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * A selfie by camera, from the journey screen, with front-camera frames the test draws. The
 * captured frame becomes a JPEG through YuvImage, which the test's shadow encodes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraJourney.JpegYuvImage::class])
class SelfieCaptureTest {
    @Test
    fun faceInTheOvalBlinksAndSmilesIsCapturedConfirmedAndTheNextStepFollows() {
        val activity = CameraJourney.open()
        // The document step, sent as the document screens send it, then confirmed.
        val journey = ViewModelProvider(activity as ComponentActivity)[JalteZoSDKJourneyViewModel::class.java]
        // A small all-black JPEG is enough for the document step to be sent.
        val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // Sent through the view model directly, so the document camera never opens.
        journey.processDocumentStep(StepDocument(null, "image/jpeg", photo))
        Frames.idleUntil(20_000) { CameraJourney.destination(activity) == R.id.confirmDocumentFragment }
        CameraJourney.click(activity, R.id.next)
        Frames.idleUntil(20_000) { CameraJourney.text(activity, R.id.stepTitle) == "Selfie" }
        CameraJourney.click(activity, R.id.primaryAction)
        assertEquals(R.id.selfieFragment, CameraJourney.destination(activity))

        // The screen draws its oval; the face is drawn where the oval shows on the mirrored view.
        val overlay = activity.requireViewById<JalteZoSDKGraphicOverlay>(R.id.selfieOverlay)
        // Both calls run before the camera starts, so the oval is laid out before the first frame
        // arrives.
        overlay.draw(Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)))
        overlay.viewTreeObserver.dispatchOnGlobalLayout()
        val camera = CameraJourney.startCamera(activity)
        // Centre-crop scale from the 480x640 upright frame to the view, taking the larger ratio so
        // that the frame covers the view; for example, a 1080x1920 view gives max(2.25, 3.0) =
        // 3.0.
        val scale = maxOf(overlay.width / 480f, overlay.height / 640f)
        val offsetX = (640 * scale - overlay.width) / 2
        val offsetY = (640 * scale - overlay.height) / 2
        // 68% of the view width; for a 1080x1920 view that is 734.4, and the height below becomes
        // 979.2 + 192 = 1171.2.
        val ovalWidth = overlay.width * 0.68f
        val ovalHeight = ovalWidth * 4 / 3 + overlay.height * 0.1f
        // Radii in frame pixels are the view sizes divided by the scale and halved; ry is also
        // divided by 1.03, which draws the face slightly shorter than the oval.
        val rx = (ovalWidth / scale / 2).toInt()
        val ry = (ovalHeight / scale / 2 / 1.03f).toInt()
        // Centre in frame pixels, lowered by 5% of the view height, with only positive crop
        // offsets added before dividing by the scale.
        val cx = ((overlay.width / 2f + offsetX.coerceAtLeast(0f)) / scale).toInt()
        val cy = ((overlay.height / 2f + overlay.height * 0.05f + offsetY.coerceAtLeast(0f)) / scale).toInt()
        val message = activity.requireViewById<TextView>(R.id.stateMessage)
        // Keeps sending the face until the message reads the expected text and then asserts it, so
        // a timeout fails showing the last message seen.
        fun show(expected: Int, eyesOpen: Boolean = true, smiling: Boolean = false) {
            CameraJourney.showUntil(camera, 270, Frames.face(cx, cy, rx, ry, eyesOpen, smiling)) { message.text == activity.getWhiteLabelString(expected) }
            assertEquals(activity.getWhiteLabelString(expected), message.text.toString())
        }

        // The order matters: open eyes prompt the blink, closed eyes still show the blink prompt,
        // reopening moves on to the smile, and a smile completes the actions.
        show(R.string.selfie_blink)
        show(R.string.selfie_blink, eyesOpen = false)
        show(R.string.selfie_smile)
        show(R.string.selfie_completed, smiling = true)
        // Eyes kept open for half a second after the actions: the screen captures by itself.
        CameraJourney.showUntil(camera, 270, Frames.face(cx, cy, rx, ry)) { CameraJourney.destination(activity) == R.id.selfieConfirmFragment }
        assertEquals(R.id.selfieConfirmFragment, CameraJourney.destination(activity))
        val shown = mutableListOf<Int>()
        // Added before the click, so a destination is recorded even when navigation passes through
        // it at once.
        Navigation.findNavController(activity, R.id.journey_nav_host).addOnDestinationChangedListener { _, destination, _ -> shown += destination.id }
        CameraJourney.click(activity, R.id.next)
        Frames.idleUntil(20_000) { R.id.userCorrectionFragment in shown }
        assertTrue(R.id.userCorrectionFragment in shown)
    }
}
