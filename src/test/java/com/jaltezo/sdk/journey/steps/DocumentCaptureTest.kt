package com.jaltezo.sdk.journey.steps

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 6: a document by camera, from the journey screen, with frames the test draws. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraJourney.PictureCamera::class])
class DocumentCaptureTest {
    @Test
    fun framesGuideToCaptureWhichIsConfirmedAndSubmittedAndTheSelfieStepFollows() {
        val activity = CameraJourney.open()
        CameraJourney.click(activity, R.id.primaryAction)
        assertEquals(R.id.documentFragment, CameraJourney.destination(activity))
        val camera = CameraJourney.startCamera(activity)
        val message = activity.requireViewById<TextView>(R.id.stateMessage)

        val far = Frames.document(0.35f, 0.4f, 0.65f, 0.6f)
        CameraJourney.showUntil(camera, 90, far) { message.text == activity.getWhiteLabelString(R.string.document_too_far) }
        assertEquals(activity.getWhiteLabelString(R.string.document_too_far), message.text.toString())
        assertEquals(Color.parseColor("#FF4206"), message.currentTextColor)

        // Held still: no text can be read here, so the screen falls back to the capture button.
        val placed = Frames.document(0.1f, 0.25f, 0.9f, 0.75f)
        val capture = activity.requireViewById<View>(R.id.capture)
        CameraJourney.showUntil(camera, 90, placed, 20_000) { capture.visibility == View.VISIBLE }
        assertEquals(activity.getWhiteLabelString(R.string.document_manual_capture), message.text.toString())
        assertEquals(Color.WHITE, message.currentTextColor)

        CameraJourney.click(activity, R.id.capture)
        Frames.idleUntil(20_000) { CameraJourney.destination(activity) == R.id.confirmDocumentFragment }
        assertEquals(R.id.confirmDocumentFragment, CameraJourney.destination(activity))
        CameraJourney.click(activity, R.id.next)
        Frames.idleUntil(20_000) { CameraJourney.text(activity, R.id.stepTitle) == "Selfie" }
        assertEquals("Selfie", CameraJourney.text(activity, R.id.stepTitle))
    }
}
