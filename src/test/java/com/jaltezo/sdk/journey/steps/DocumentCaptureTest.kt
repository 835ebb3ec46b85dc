/*
 * Runs the document step end to end on the journey screen. The primary action opens the document
 * camera. Drawn back-camera frames first produce the too-far warning, and then a card with text is
 * captured by itself. Confirming sends the step and brings up the selfie step. The two shadows
 * make picture-taking and frame encoding give real JPEGs for the capture path, and the metadata
 * that was sent is read back from the journey view model.
 */
package com.jaltezo.sdk.journey.steps

import android.graphics.Color
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A document by camera, from the journey screen, with frames the test draws. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraJourney.PictureCamera::class, CameraJourney.JpegYuvImage::class])
class DocumentCaptureTest {
    @Test
    fun framesGuideToCaptureWhichIsConfirmedAndSubmittedAndTheSelfieStepFollows() {
        val activity = CameraJourney.open()
        CameraJourney.click(activity, R.id.primaryAction)
        // The primary action goes straight to the document fragment; the camera still needs its
        // surface, which startCamera raises next.
        assertEquals(R.id.documentFragment, CameraJourney.destination(activity))
        val camera = CameraJourney.startCamera(activity)
        val message = activity.requireViewById<TextView>(R.id.stateMessage)

        val far = Frames.document(0.35f, 0.4f, 0.65f, 0.6f)
        // Rotation 90 matches the back camera's orientation registered in open, so the document
        // reaches the processor upright.
        CameraJourney.showUntil(camera, 90, far) { message.text == activity.getWhiteLabelString(R.string.document_too_far) }
        assertEquals(activity.getWhiteLabelString(R.string.document_too_far), message.text.toString())
        assertEquals(Color.parseColor("#FF4206"), message.currentTextColor)

        // Held still, a card with printed lines: its text is read and the frame taken by itself.
        val card = Frames.card(listOf("IDENTITY CARD", "REPUBLIC OF UTOPIA", "NAME ANNA MARIA", "BORN 12.08.1974", "VALID UNTIL 2031"))
        // The 20 s timeout gives the text check time to finish before the automatic capture moves
        // to the confirm screen.
        CameraJourney.showUntil(camera, 90, card, 20_000) { CameraJourney.destination(activity) == R.id.confirmDocumentFragment }
        assertEquals(R.id.confirmDocumentFragment, CameraJourney.destination(activity))
        CameraJourney.click(activity, R.id.next)
        Frames.idleUntil(20_000) { CameraJourney.text(activity, R.id.stepTitle) == "Selfie" }
        assertEquals("Selfie", CameraJourney.text(activity, R.id.stepTitle))
        // The step metadata's map string is parsed as JSON; the two fields record that the capture
        // was automatic and that it went through the text check.
        val sent = JSONObject(ViewModelProvider(activity as ComponentActivity)[JalteZoSDKJourneyViewModel::class.java].stepMetadata.toMapString())
        assertEquals("auto", sent["capture_type"])
        assertEquals("ocr", sent["capture_method"])
    }
}
