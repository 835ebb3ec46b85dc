/*
 * Checks what happens when the camera permission is refused. The home screen's primary action asks
 * only for the camera, and the denial brings up a dialog with the fully-denied message. The
 * dialog's action closes the screen and starts the journey activity again.
 */
package com.jaltezo.sdk.journey.steps

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The camera permission refused on the document camera screen. */
@RunWith(RobolectricTestRunner::class)
class CameraPermissionTest {
    @Test
    fun refusingTheCameraShowsTheDialogThenTheJourneyRestartsAndTheScreenCloses() {
        val activity = CameraJourney.open(grantCamera = false)
        // The camera was not granted in open, so the primary action has to request it before the
        // camera can open.
        CameraJourney.click(activity, R.id.primaryAction)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // Delivers the denial straight to the activity, as the system would after the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Frames.idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getWhiteLabelString(R.string.camera_request_denied_fully), dialog.requireViewById<TextView>(R.id.txt_message).text.toString())
        dialog.requireViewById<View>(R.id.btn_action).performClick()
        Frames.idleUntil { activity.isFinishing }

        assertTrue(activity.isFinishing)
        // The next started activity has the same component as the one that is finishing, which is
        // how the restart shows.
        assertEquals(activity.componentName, shadowOf(CameraJourney.app).nextStartedActivity.component)
    }
}
