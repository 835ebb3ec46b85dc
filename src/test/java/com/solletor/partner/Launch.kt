/*
 * Plays JavaScript's part by hand: after MainActivity is built, JalteZoModule is called directly,
 * and each promise or activity launch is waited for by idling the main looper. Robolectric only
 * records the journey activity's launch intent, so the test builds that activity itself from the
 * intent.
 */
package com.solletor.partner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jaltezo.sdk.TestJourneyServer
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import journeyserver.JourneyServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command: starts the app under Robolectric with the journey server stand-in running, then does
 * JavaScript's part through JalteZoModule. Each screen is saved as a PNG in target/screenshots and its texts printed.
 * Not named *Test, so the test suite does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @Test
    fun start() {
        println("journey server: " + TestJourneyServer.start())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // The splash is a dialog in its own window, so its decor view is listed after the
        // activity's and is drawn on top.
        show("1-app-start", "MainActivity" to main.window.decorView, "splash" to ShadowDialog.getLatestDialog().window!!.decorView)

        // JavaScript's part: NativeModules.JalteZo.initialize(clientKey), then startJourney(definitionId).
        val app = main.application as MainApplication
        // The stub host made its context and modules when MainActivity was created, so the context
        // is already there.
        val context = app.reactNativeHost.reactInstanceManager.currentReactContext
        val module = context.getNativeModule("JalteZo") as JalteZoModule
        val initialized = Answer()
        module.initialize(JourneyServer.clientKey(), initialized)
        println("JalteZo.initialize -> " + await(initialized))
        val started = Answer()
        module.startJourney(JourneyServer.definitionId(), started)
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity below still
        // takes the same one.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val journey = Robolectric.buildActivity(JalteZoSDKJourneyActivity::class.java, shadowOf(app).nextStartedActivity)
            .setup().visible().get()
        println("JalteZo.startJourney -> " + await(started))
        val end = System.currentTimeMillis() + 2_000 // the step's image comes from the server
        // The condition only turns true after 2 s, so the looper is idled every 20 ms for the
        // whole time.
        idleUntil { System.currentTimeMillis() > end }
        show("2-journey-home", "journey" to journey.window.decorView)
    }

    /** Draws the windows one over the other into target/screenshots/<name>.png and prints the texts they show. */
    private fun show(name: String, vararg windows: Pair<String, View>) {
        // The first window sets the bitmap's size; a width or height of 0, as for a window not yet
        // laid out, makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(windows[0].second.width, windows[0].second.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { it.second.draw(canvas) }
        // With no screenshot.dir property set, the path is relative to the JVM's working
        // directory.
        val file = File(System.getProperty("screenshot.dir", "target/screenshots"), "$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
        windows.forEach { (window, view) -> println("$window window:"); printTexts(view) }
    }

    private fun printTexts(view: View) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  text: " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
