/*
 * Tests DYNAMIC journeys against a local JourneyServer, where steps are started, uploaded and
 * resumed through JalteZo without the SDK's screen. Each test starts from initialisedSdk, whose
 * Calls records callbacks by name along with any errors, and waits on those callbacks with
 * idleUntil. The refusals checked carry codes 11 for an unknown step, 55 for the wrong mode, 66
 * for an oversized file and 22 before initialisation.
 */
package com.jaltezo.sdk

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import com.jaltezo.sdk.data.RemoteJalteZoRepository
import com.jaltezo.sdk.data.models.JourneyInfo
import com.jaltezo.sdk.data.models.StepDocument
import com.jaltezo.sdk.data.models.StepResult
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel
import com.jaltezo.sdk.journey.common.JourneyMode
import java.io.ByteArrayOutputStream
import journeyserver.JourneyServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** DYNAMIC mode, and the error codes of the entry object's calls. */
@RunWith(RobolectricTestRunner::class)
class JalteZoDynamicModeTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun png(): ByteArray {
        // A solid-blue 64 × 48 bitmap encoded as PNG; the quality of 100 has no effect, since PNG
        // is lossless.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun startedJourney(calls: Calls): String {
        JalteZo.startDynamicJourney(app, JourneyServer.definitionId())
        idleUntil("journey") { calls.has("onJourneyStarted") }
        // The id from the first onJourneyStarted is needed later to resume the journey.
        return (calls.first("onJourneyStarted") as JourneyInfo).journeyId
    }

    @Test
    fun dynamicJourneyStartsResumesAndUploadsWithNoScreen() {
        val calls = initialisedSdk()
        val journeyId = startedJourney(calls)
        // No activity is started, because a dynamic journey runs without the SDK's screen.
        assertNull(shadowOf(app).peekNextStartedActivity())

        JalteZo.resumeDynamicJourney(JourneyServer.definitionId(), journeyId)
        idleUntil("resumed") { calls.has("onJourneyResumed") }
        assertEquals(journeyId, (calls.first("onJourneyResumed") as JourneyInfo).journeyId)

        JalteZo.uploadFileStep("1", png())
        idleUntil("step result") { calls.has("onStepResult") }
        // Passing is reported as the string "true", and the step id as a number: upload id "1"
        // comes back as 1.
        assertEquals("true", (calls.first("onStepResult") as StepResult).hasPassedRules)
        assertEquals(1, (calls.first("onStepResult") as StepResult).stepId)
        assertTrue(calls.errors.isEmpty())
    }

    @Test
    fun capturedStepIsHandedToTheHostThenSubmitted() {
        val calls = initialisedSdk()
        startedJourney(calls)
        // Builds the journey view model directly, outside any activity, and drives one step the
        // way a screen would.
        val viewModel = JalteZoSDKJourneyViewModel.Factory(app, RemoteJalteZoRepository())
            .create(JalteZoSDKJourneyViewModel::class.java)
        viewModel.startStep(JalteZo.journeySteps!!.first())
        viewModel.processDocumentStep(StepDocument(null, "image/png", png()))
        // onStepCaptured arrives at once, carrying the step id as a string, before the submitted
        // result.
        assertEquals("1", calls.first("onStepCaptured"))
        idleUntil("step result") { calls.has("onStepResult") }
        assertEquals("true", (calls.first("onStepResult") as StepResult).hasPassedRules)
    }

    @Test
    fun startStepOpensTheScreenOnThatStepAndAnUnknownIdIsRefused() {
        val calls = initialisedSdk()
        startedJourney(calls)
        // Step 9 is not in the journey, yet the screen still opens; once set up, the activity
        // refuses the id with code 11 and finishes.
        JalteZo.startStep(app, "9")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("9", intent.getStringExtra("stepId"))
        val activity = Robolectric.buildActivity(JalteZoSDKJourneyActivity::class.java, intent).setup().get()
        assertEquals(11, calls.errors.single().errorCode)
        assertEquals("Step id is invalid", calls.errors.single().message)
        assertTrue(activity.isFinishing)

        JalteZo.uploadFileStep("9", png())
        assertEquals(11, calls.errors.last().errorCode)
    }

    @Test
    fun callsBeforeInitialisingInTheOtherModeOrWithTooLargeAFileAreRefused() {
        val calls = initialisedSdk()
        // Switching to AUTO after a dynamic setup makes both dynamic-only calls fail with 55.
        JalteZo.journeyMode = JourneyMode.AUTO
        JalteZo.startStep(app, "1")
        JalteZo.uploadFileStep("1", png())
        assertEquals(listOf(55, 55), calls.errors.map { it.errorCode })
        assertEquals("This method is not supported in this Journey Mode", calls.errors[0].message)

        startedJourney(calls)
        calls.all.clear()
        // One byte over 4 MiB, that is 4 × 1024 × 1024 + 1 = 4194305 bytes, is refused with 66.
        JalteZo.uploadFileStep("1", ByteArray(4 * 1024 * 1024 + 1))
        assertEquals(66, calls.errors.single().errorCode)
        assertEquals("Provided file size is exceeding the maximum file size", calls.errors.single().message)

        calls.all.clear()
        // With no token the SDK counts as uninitialised, so both the start and the upload are
        // refused with 22.
        JalteZo.authorizationToken = null
        JalteZo.startDynamicJourney(app, JourneyServer.definitionId())
        JalteZo.uploadFileStep("1", png())
        assertEquals(listOf(22, 22), calls.errors.map { it.errorCode })
        assertEquals("SDK is not initialized. Please Call JalteZo.initialize() first", calls.errors[0].message)
    }
}
