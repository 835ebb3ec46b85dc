/*
 * Runs the SDK end to end under Robolectric against the test journey server. It covers
 * initialising, reading the client config and white-label texts and colours, and an AUTO journey
 * from its screen to completion. The helpers here are shared with the other test files. idleUntil
 * pumps the main looper, where network answers arrive. Calls records every host callback in order.
 * initialisedSdk clears the SDK's global state, repoints its URLs and only then initialises, so
 * each test starts from the same point.
 */
package com.jaltezo.sdk

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.jaltezo.common.CommonViewModel
import com.jaltezo.common.Constants
import com.jaltezo.common.WhiteLabel
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.headerColor
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JourneyInfo
import com.jaltezo.sdk.data.models.StepResult
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel
import journeyserver.JourneyServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Idles the main looper, where Fuel and the SDK's coroutines answer, until [done] holds. */
internal fun idleUntil(what: String, done: () -> Boolean) {
    // The deadline is 30 s of wall-clock time. When it passes, check throws IllegalStateException
    // naming what was awaited, so the test fails instead of hanging.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Each pass runs everything queued on the main looper, then sleeps 5 ms so background HTTP
        // threads can post their answers before the next pass.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Records every callback the SDK makes to the host app. */
internal class Calls : JalteZoInitializeCallback, JalteZoJourneyCallback, JalteZoStepCallback {
    /**
     * Pairs each callback's name with its payload, in call order; first and has look entries up by
     * that name.
     */
    val all = mutableListOf<Pair<String, Any?>>()
    /**
     * This is recomputed on every read. The cast holds because only onError adds pairs named
     * "onError".
     */
    val errors get() = all.filter { it.first == "onError" }.map { it.second as JalteZoSDKError }

    override fun onInitialized() { all += "onInitialized" to null }
    override fun onJourneyStarted(journeyInfo: JourneyInfo) { all += "onJourneyStarted" to journeyInfo }
    override fun onJourneyResumed(journeyInfo: JourneyInfo) { all += "onJourneyResumed" to journeyInfo }
    /**
     * Only isSuccess is kept, so first("onJourneyCompleted") yields a Boolean.
     */
    override fun onJourneyCompleted(journeyInfo: JourneyInfo, isSuccess: Boolean) { all += "onJourneyCompleted" to isSuccess }
    override fun onError(error: JalteZoSDKError) { all += "onError" to error }
    override fun onStepCaptured(stepId: String, bitmap: Bitmap?) { all += "onStepCaptured" to stepId }
    override fun onStepResult(stepId: String, stepResult: StepResult?) { all += "onStepResult" to stepResult }

    /**
     * Returns the payload of the earliest matching callback. Throws NoSuchElementException if none
     * was recorded.
     */
    fun first(name: String) = all.first { it.first == name }.second
    fun has(name: String) = all.any { it.first == name }
}

/** Resets the SDK's state, points it at the journey server and initialises it with a valid key. */
internal fun initialisedSdk(): Calls {
    TestJourneyServer.start()
    // The token, steps and white-label state are globals, so leftovers from an earlier test would
    // otherwise leak into this one.
    JalteZo.authorizationToken = null
    JalteZo.journeySteps = null
    WhiteLabel.isInitialized = false
    WhiteLabel.strings.clear()
    val calls = Calls()
    // Set before initialising, so journey and step events from any later call reach the same
    // recorder.
    JalteZo.journeyCallback = calls
    JalteZo.stepCallback = calls
    JalteZo.initialize(JourneyServer.clientKey(), calls)
    // Waits for whichever callback comes first, onInitialized or onError. Clearing afterwards
    // leaves only the callbacks caused by the test's own actions.
    idleUntil("initialised") { calls.all.isNotEmpty() }
    calls.all.clear()
    return calls
}

/**
 * Collects text depth-first in child order. Buttons and edit fields are TextViews, so their labels
 * count; other leaf views add nothing.
 */
internal fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Initialising, the config and white label, and an AUTO journey from its first step to its finish, through the SDK's entry object. */
@RunWith(RobolectricTestRunner::class)
class JalteZoEntryTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // This test class also initialises the SDK directly, so URLs and the token are reset
        // before every test.
        TestJourneyServer.start()
        JalteZo.authorizationToken = null
    }

    @Test
    fun initialiseGivesATokenAndReportsAnEmptyOrRefusedKey() {
        val calls = Calls()
        // A valid key must yield exactly one callback, onInitialized, and leave a token stored.
        JalteZo.initialize(JourneyServer.clientKey(), calls)
        idleUntil("token") { calls.all.isNotEmpty() }
        assertEquals("onInitialized", calls.all.single().first)
        assertNotNull(JalteZo.authorizationToken)

        calls.all.clear()
        // The empty key's error, code 11, is expected before the server's refusal of the unknown
        // key, code 33.
        JalteZo.initialize("", calls)
        JalteZo.initialize("not-a-client-key", calls)
        idleUntil("refusal") { calls.errors.size == 2 }
        assertEquals(11, calls.errors[0].errorCode)
        assertEquals("Invalid/Empty Parameter (Client key is empty or Invalid)", calls.errors[0].message)
        assertEquals(33, calls.errors[1].errorCode)
        assertEquals("Wrong API credentials (Client Key) provided", calls.errors[1].message)
    }

    @Test
    fun configAndWhiteLabelOverrideTheBaseUrlStringsAndColours() {
        val calls = initialisedSdk()
        val base = Constants.API_BASE_URL
        // An unreachable base URL is set before the journey starts. The assertion below shows that
        // starting a journey rewrote it from the fetched client config.
        Constants.API_BASE_URL = "http://config-not-read-yet.invalid"
        // The locale "de" is stored in WhiteLabel.locale, and white-label strings come back in
        // German.
        JalteZo.startDynamicJourney(app, JourneyServer.definitionId(), locale = "de")
        idleUntil("journey") { calls.has("onJourneyStarted") || calls.has("onError") }
        assertEquals(base, Constants.API_BASE_URL)
        assertEquals("de", WhiteLabel.locale)
        assertEquals("Bereit", app.getWhiteLabelString(R.string.im_ready))
        // A key the server leaves out keeps the packaged string.
        assertEquals(app.getString(R.string.retry), app.getWhiteLabelString(R.string.retry))

        assertEquals(Color.parseColor("#1B2A4A"), app.headerColor)
        assertTrue(CommonViewModel(app).displayJalteZoLogo.value!!)
        // Adding the night qualifier switches headerColor to its dark-mode value from the white
        // label.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(Color.parseColor("#F2F4F8"), app.headerColor)
        // The flag is read from the white-label strings as text. A new CommonViewModel is built
        // because the value is taken when the model is created.
        WhiteLabel.strings["display_jaltezo_logo"] = "False"
        assertFalse(CommonViewModel(app).displayJalteZoLogo.value!!)
    }

    @Test
    fun autoJourneyShowsTheFirstStepAndFinishes() {
        val calls = initialisedSdk()
        JalteZo.startJourney(app, JourneyServer.definitionId())
        // startJourney launches from the application context. Robolectric only records that
        // intent, so the test builds the activity itself below.
        idleUntil("journey screen") { shadowOf(app).peekNextStartedActivity() != null }
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(JalteZoSDKJourneyActivity::class.java.name, intent.component?.className)

        val activity = Robolectric.buildActivity(JalteZoSDKJourneyActivity::class.java, intent).setup().get()
        // Waits for both the callback and the first step's title on screen, since they arrive
        // separately.
        idleUntil("first step") { calls.has("onJourneyStarted") && texts(activity.window.decorView).contains("Identity document") }
        val journeyId = (calls.first("onJourneyStarted") as JourneyInfo).journeyId
        val shown = texts(activity.window.decorView)
        assertTrue(shown.toString(), shown.contains("Place the front of your ID card or passport inside the frame."))
        val viewModel = ViewModelProvider(activity).get(JalteZoSDKJourneyViewModel::class.java)
        assertTrue(viewModel.stepImageUrl.value!!.endsWith("/journey/step-image/Document.png"))

        // The finish step's action completes the journey and closes the screen.
        viewModel.processStep(JalteZo.journeySteps!!.last())
        // The finish step's action label is the white-label OK string.
        assertEquals(app.getWhiteLabelString(R.string.ok), viewModel.stepAction.value)
        viewModel.onPrimaryStepActionClick()
        // Runs the click's posted work so the completion callback and finish() have happened
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, calls.first("onJourneyCompleted"))
        assertEquals(journeyId, JalteZo.journeyInfo.journeyId)
        assertTrue(activity.isFinishing)
    }
}
