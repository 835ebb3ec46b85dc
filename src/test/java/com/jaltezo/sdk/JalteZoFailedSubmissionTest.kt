/*
 * Forces two server-side failures and checks the error dialog each time. One is a step submission
 * made with a token the server refuses, which must report error 44 and let the user retry the same
 * step. The other is a journey start for an unknown definition, whose dialog action restarts the
 * journey screen. journeyScreen starts a journey and builds the activity Robolectric recorded.
 * errorDialogAction checks the latest dialog's texts and returns its action button.
 */
package com.jaltezo.sdk

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.data.models.StepDocument
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel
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
import org.robolectric.shadows.ShadowDialog

/** A failed submission shows the error dialog, reports 44, and retries or restarts. */
@RunWith(RobolectricTestRunner::class)
class JalteZoFailedSubmissionTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Reading nextStartedActivity also removes that intent, so a later read in the same test
     * returns the next launch, such as the restart.
     */
    private fun journeyScreen(definitionId: String): JalteZoSDKJourneyActivity {
        JalteZo.startJourney(app, definitionId)
        idleUntil("journey screen") { shadowOf(app).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(JalteZoSDKJourneyActivity::class.java, shadowOf(app).nextStartedActivity)
            .setup().get()
    }

    private fun errorDialogAction(): View {
        // Takes the most recent dialog shown anywhere. The text checks fail if it is not the
        // submission error dialog.
        val dialog = ShadowDialog.getLatestDialog()
        val shown = texts(dialog.window!!.decorView)
        assertTrue(shown.toString(), shown.contains(app.getWhiteLabelString(R.string.error)))
        assertTrue(shown.contains(app.getWhiteLabelString(R.string.backend_error_submitting_step_msg)))
        return dialog.findViewById<View>(R.id.btn_action)!!
    }

    @Test
    fun failedSubmissionReports44AndRetriesTheStep() {
        val calls = initialisedSdk()
        val activity = journeyScreen(JourneyServer.definitionId())
        idleUntil("first step") { calls.has("onJourneyStarted") }
        val viewModel = ViewModelProvider(activity).get(JalteZoSDKJourneyViewModel::class.java)

        // The token is replaced only after the journey has started, so only the step submission is
        // refused.
        JalteZo.authorizationToken = "expired-token"
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // A 64×48 grey bitmap is PNG-encoded; the step gets both the bitmap and its bytes.
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        viewModel.processDocumentStep(StepDocument(bitmap, "image/png", bytes))
        idleUntil("error") { calls.has("onError") }
        assertEquals(44, calls.errors.single().errorCode)
        // Both loading flags must be reset after the failure, or the screen would stay busy.
        assertEquals(false, viewModel.isLoading.value)
        assertEquals(false, viewModel.stepConfirm.isSubmitting.value)

        errorDialogAction().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Retrying clears the remote error and shows the first step's prompt again, meaning the
        // journey stayed on that step.
        assertNull(viewModel.remoteError.value)
        assertEquals(JalteZo.journeySteps!!.first().userPrompt, viewModel.stepInfo.value)
    }

    @Test
    fun failedJourneyStartRestartsTheJourneyScreen() {
        initialisedSdk()
        // The server has no such definition, so starting the journey fails and the error dialog
        // appears.
        journeyScreen("no-such-definition")
        idleUntil("error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }

        errorDialogAction().performClick()
        val restart: Intent = shadowOf(app).nextStartedActivity
        assertEquals(JalteZoSDKJourneyActivity::class.java.name, restart.component?.className)
        // The restart intent must carry FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }
}
