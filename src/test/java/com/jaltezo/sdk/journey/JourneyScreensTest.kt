/*
 * Opens the journey screens through CameraJourney.open and acts as the user would. It clicks
 * views, answers the gallery chooser with files served by the Gallery provider, and reads back
 * navigation destinations and texts. The @Before step registers Gallery and a gallery app for
 * ACTION_GET_CONTENT. pick then registers a file's bytes with the resolver and returns its URI as
 * the chooser's result. Every action idles the main looper afterwards. idleUntil here gives up
 * after 20 s without failing, so each wait is followed by an assertion that reports the timeout.
 */
package com.jaltezo.sdk.journey

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.Navigation
import com.jaltezo.common.WhiteLabel
import com.jaltezo.sdk.R
import com.jaltezo.sdk.TestJourneyServer
import com.jaltezo.sdk.journey.steps.CameraJourney
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random
import javax.imageio.ImageIO

/**
 * The journey screens, opened as the app opens them: JalteZo starts the journey screen against the
 * journey server stand-in; the picker's gallery is a content provider of this test.
 */
@RunWith(RobolectricTestRunner::class)
class JourneyScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This test's server base URL, used to check the web form's page and to post the form.
     */
    private lateinit var base: String

    @Before
    fun startServerAndGallery() {
        base = TestJourneyServer.start()
        WhiteLabel.isInitialized = false // each test starts the app afresh: the white label is fetched again
        Robolectric.setupContentProvider(Gallery::class.java, Gallery.AUTHORITY)
        for (type in listOf("*/*", "image/*")) {
            val picker = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.gallery"; name = "Pick" } }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType(type), picker)
        }
    }

    @Test
    fun homeShowsTheStepImageAndItsButtonsAndReadyOpensTheDocumentCamera() {
        val activity = openJourney()
        val image = activity.requireViewById<ImageView>(R.id.stepImage)
        // idleUntil does not fail on timeout, so the next line asserts the same condition.
        idleUntil { image.drawable is BitmapDrawable }
        assertTrue(image.drawable is BitmapDrawable)
        assertEquals("I'm ready", text(activity, R.id.primaryAction))
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.galleryAction).visibility)

        // Camera permission is granted first; the test expects the ready click to go straight to
        // the document camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(activity, R.id.primaryAction)
        assertEquals(R.id.documentFragment, destination(activity))
        assertTrue(activity.findViewById<View>(R.id.cameraPreview) != null)
    }

    @Test
    fun documentFromTheGalleryIsConfirmedAndNextShowsTheSelfieStep() {
        val activity = openJourney()
        click(activity, R.id.galleryAction)
        assertEquals(R.id.uploadDocumentFragment, destination(activity))
        pick(activity, "id-card.png", png())
        assertEquals(R.id.confirmDocumentFragment, destination(activity))
        assertEquals("Check your document", text(activity, R.id.stepInfoHeader))
        assertEquals(activity.getString(R.string.document_confirm_detail), text(activity, R.id.stepInfo))
        assertEquals("Take it again", text(activity, R.id.tryAgain))

        // Next submits the document. The server's following step, Selfie, is then shown back on
        // the home screen.
        click(activity, R.id.next)
        idleUntil { text(activity, R.id.stepTitle) == "Selfie" }
        assertEquals(R.id.homeFragment, destination(activity))
        assertEquals("Selfie", text(activity, R.id.stepTitle))
    }

    @Test
    fun aFileOver4MbGivesItsDialogAndGoesBackHome() {
        val activity = openJourney()
        click(activity, R.id.galleryAction)
        // 5 shl 20 is 5 MiB, over the 4 MB limit, so the size dialog appears instead of a confirm
        // screen.
        pick(activity, "scan.pdf", ByteArray(5 shl 20), "application/pdf")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.image_size_gallery_accepted_msg), text(dialog, R.id.txt_message))
        dialog.requireViewById<View>(R.id.btn_action).performClick()
        idle()
        assertEquals(R.id.homeFragment, destination(activity))
    }

    @Test
    fun withNoGalleryAppThePickerStillOpensAndAPickThatCannotBeReadGoesBackHome() {
        val activity = openJourney()
        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), "org.example.gallery")
        click(activity, R.id.galleryAction)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, picker.action)

        // The gallery has no such file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://${Gallery.AUTHORITY}/gone.png")))
        idle()
        assertEquals(R.id.homeFragment, destination(activity))
    }

    @Test
    fun selfieFromTheGalleryIsConfirmedAndTryAgainShowsTheSelfieStepAgain() {
        val activity = openJourney()
        // Moves the journey on to the Selfie step, so the gallery action now opens the selfie
        // upload screen.
        uploadDocument(activity)
        click(activity, R.id.galleryAction)
        assertEquals(R.id.uploadSelfieFragment, destination(activity))
        pick(activity, "selfie.png", png())
        assertEquals(R.id.selfieConfirmFragment, destination(activity))
        assertEquals("Check your selfie", text(activity, R.id.stepInfoHeader))
        assertEquals(activity.getString(R.string.selfie_confirm_detail), text(activity, R.id.stepInfo))
        assertEquals("Next", text(activity, R.id.next))

        // Trying again returns to home on the same Selfie step and does not move the journey back.
        click(activity, R.id.tryAgain)
        assertEquals(R.id.homeFragment, destination(activity))
        assertEquals("Selfie", text(activity, R.id.stepTitle))
    }

    @Test
    fun webFormLoadsItsPageAndOnceSubmittedTheFinishStepShowsAndCompletesTheJourney() {
        val activity = openJourney()
        uploadDocument(activity)
        click(activity, R.id.galleryAction)
        pick(activity, "selfie.png", png())
        click(activity, R.id.next)
        // After the selfie, the server's next step is a web form, shown in a WebView.
        idleUntil { destination(activity) == R.id.userCorrectionFragment }
        assertEquals(R.id.userCorrectionFragment, destination(activity))
        val webView = activity.requireViewById<WebView>(R.id.webView)
        val page = shadowOf(webView).lastLoadedUrl
        assertTrue(page, page.startsWith("$base/journey/form?journeyId="))

        // What the user does on the page: the form is sent, the server redirects to the submitted page.
        val journeyId = Uri.parse(page).getQueryParameter("journeyId")!!
        // The form is posted outside the WebView. Redirects are not followed so the Location
        // header can be read; it is a path, so base is prefixed.
        val form = URL("$base/journey/form/submit").openConnection() as HttpURLConnection
        form.instanceFollowRedirects = false
        form.doOutput = true
        // The body is form-encoded, so + stands for a space in the values.
        form.outputStream.use { it.write("journeyId=$journeyId&stepId=3&Full+Name=Ann+Example".toByteArray()) }
        val submitted = base + form.getHeaderField("Location")
        // The submitted page may report itself finished twice: the step ends once.
        repeat(2) { shadowOf(webView).webViewClient.onPageFinished(webView, submitted) }
        idleUntil { text(activity, R.id.stepTitle) == "All done" }
        assertEquals(R.id.homeFragment, destination(activity))
        assertEquals("All done", text(activity, R.id.stepTitle))
        assertEquals("Your identity check is complete.", text(activity, R.id.stepInfo))

        // completions outlives a single test, so it is cleared before the click to count only this
        // journey's completion.
        CameraJourney.completions.clear()
        click(activity, R.id.primaryAction)
        // Exactly one completion, reported as a success.
        assertEquals(listOf(true), CameraJourney.completions)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnACaptureOrConfirmScreenAsksAndYesGoesBackHome() {
        val activity = openJourney()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(activity, R.id.primaryAction)
        // Back on the camera screen asks for confirmation instead of leaving at once.
        activity.onBackPressed()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("Confirmation", text(dialog, R.id.txt_title))
        assertEquals(activity.getString(R.string.restart_step), text(dialog, R.id.txt_message))
        assertEquals("Yes", text(dialog, R.id.btn_confirm))
        assertEquals("No", text(dialog, R.id.btn_cancel))
        dialog.requireViewById<View>(R.id.btn_confirm).performClick()
        idle()
        assertEquals(R.id.homeFragment, destination(activity))

        click(activity, R.id.galleryAction)
        pick(activity, "id-card.png", png())
        assertEquals(R.id.confirmDocumentFragment, destination(activity))
        activity.onBackPressed()
        dialog = ShadowDialog.getLatestDialog()
        dialog.requireViewById<View>(R.id.btn_confirm).performClick()
        idle()
        assertEquals(R.id.homeFragment, destination(activity))
        // Going back from the confirm screen restarts the current step, so its title is still the
        // first step's.
        assertEquals("Identity document", text(activity, R.id.stepTitle))
    }

    // ---- the app's part and the user's ----

    private fun openJourney(): JalteZoSDKJourneyActivity {
        // open returns an Activity; the cast gives access to the journey activity's views.
        val activity = CameraJourney.open() as JalteZoSDKJourneyActivity
        idleUntil { text(activity, R.id.stepTitle) == "Identity document" }
        return activity
    }

    private fun uploadDocument(activity: Activity) {
        click(activity, R.id.galleryAction)
        pick(activity, "id-card.png", png())
        click(activity, R.id.next)
        idleUntil { text(activity, R.id.stepTitle) == "Selfie" }
    }

    /** The user picks [name] in the gallery the picker opened. */
    private fun pick(activity: Activity, name: String, bytes: ByteArray, type: String = "image/png") {
        // URIs are under Gallery's authority, so Gallery answers the type and size queries while
        // the resolver serves the bytes.
        val uri = Uri.parse("content://${Gallery.AUTHORITY}/$name")
        Gallery.files[name] = type to bytes
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        // Lets the click's work finish starting the picker before its intent is read.
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        // Answers the chooser as a gallery app would: RESULT_OK with the picked URI as data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** A photo: a PNG of noise, which the server decodes. */
    private fun png(): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        // The fixed seed 7 makes the same image on every run.
        val random = Random(7)
        // nextInt(0xFFFFFF) gives colours from 0 up to 0xFFFFFE.
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, random.nextInt(0xFFFFFF))
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun click(activity: Activity, id: Int) {
        activity.requireViewById<View>(id).performClick()
        idle()
    }

    /**
     * Null when the navigation controller has no current destination.
     */
    private fun destination(activity: Activity) =
        Navigation.findNavController(activity, R.id.journey_nav_host).currentDestination?.id

    /**
     * Null when the view is not in the current layout, so a wait condition just stays false while
     * the screen changes instead of throwing.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    private fun text(dialog: Dialog, id: Int) = dialog.requireViewById<TextView>(id).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, where the SDK's answers arrive, until [done], for at most 20 s. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Stops at the deadline or once done holds, with 20 ms sleeps for background threads.
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    /** The gallery's files, by name: their type and size (their bytes are registered with the resolver). */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * Looks the type up by the URI's last segment; unknown names give null.
         */
        override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf(files.getValue(uri.lastPathSegment!!).second.size)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            const val AUTHORITY = "org.example.gallery.files"
            /**
             * Kept in the companion so the tests and the provider instance Robolectric creates
             * share it. Entries persist across tests in the same JVM, and a reused name is
             * overwritten.
             */
            val files = HashMap<String, Pair<String, ByteArray>>()
        }
    }
}
