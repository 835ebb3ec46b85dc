/*
 * Covers helpers in the common module. Navigation events build a Fragment or an Intent from a
 * class and a Bundle, RemoveUnderlines swaps link spans, and extension functions on Context show
 * dialogs. Dialogs are created under the JalteZoSDKTheme wrapper so their themed views resolve,
 * and they are read back through ShadowDialog.
 */
package com.jaltezo.common

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.view.ContextThemeWrapper
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jaltezo.common.events.ActivityEvent
import com.jaltezo.common.events.FragmentEvent
import com.jaltezo.common.extensions.showConfirmationDialog
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.extensions.showInfoLoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The common helpers nothing in the SDK calls yet. */
@RunWith(RobolectricTestRunner::class)
class CommonHelpersTest {
    /**
     * A bare Fragment subclass gives FragmentEvent a concrete class to instantiate and name.
     */
    class Screen : Fragment()

    /**
     * Being a getter, this wraps the application afresh with the SDK theme on each use.
     */
    private val context get() = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.JalteZoSDKTheme)

    @Test
    fun navigationEventsBuildTheirFragmentAndIntent() {
        val args = Bundle().apply { putString("formUrl", "http://127.0.0.1/form") }
        val event = FragmentEvent(Screen::class.java, args)
        /**
         * The tag is the class's simple name, without its package.
         */
        assertEquals("Screen", event.tag)
        val fragment = event.buildFragment()
        assertTrue(fragment is Screen)
        assertEquals("http://127.0.0.1/form", fragment.requireArguments().getString("formUrl"))

        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val intent = ActivityEvent(Activity::class.java, args).buildIntent(activity)
        assertEquals(Activity::class.java.name, intent.component?.className)
        assertEquals("http://127.0.0.1/form", intent.getStringExtra("formUrl"))
        /**
         * A null Bundle leaves the intent with no extras at all, rather than an empty set.
         */
        assertTrue(ActivityEvent(Activity::class.java, null).buildIntent(activity).extras == null)
    }

    @Test
    fun removeUnderlinesKeepsEachLinkWithoutItsUnderline() {
        val text = SpannableString("see the terms")
        // The span covers indices 8 to 13, the word terms; the replacement must keep that start
        // and the URL.
        text.setSpan(URLSpan("https://terms.example"), 8, 13, 0)
        // Replaces the spans inside this same text object, which the lines below then inspect.
        RemoveUnderlines(text)
        val span = text.getSpans(0, text.length, URLSpan::class.java).single()
        assertTrue(span is URLSpanNoUnderline)
        assertEquals("https://terms.example", span.url)
        assertEquals(8, text.getSpanStart(span))
        val paint = TextPaint().apply { isUnderlineText = true }
        // updateDrawState turns the underline off: a paint that starts underlined comes out plain.
        span.updateDrawState(paint)
        assertFalse(paint.isUnderlineText)
    }

    @Test
    fun dialogsShowTheirTextsAndAnswerTheirButtons() {
        val answers = mutableListOf<String>()
        context.showInfoDialog("Title", "Message", "Go") { answers += "action" }
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("Message", dialog.findViewById<TextView>(R.id.txt_message)!!.text.toString())
        dialog.findViewById<TextView>(R.id.btn_action)!!.performClick()
        // Pressing the action button runs its lambda and dismisses the dialog.
        assertFalse(dialog.isShowing)

        context.showConfirmationDialog("Sure?", "Really", "Yes", "No", { answers += "yes" }, { answers += "no" }, { answers += "dismissed" })
        dialog = ShadowDialog.getLatestDialog()
        assertEquals("No", dialog.findViewById<TextView>(R.id.btn_cancel)!!.text.toString())
        dialog.findViewById<TextView>(R.id.btn_cancel)!!.performClick()
        // The dismiss listener fires through the main looper, so idling is needed before dismissed
        // is recorded after no.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("action", "no", "dismissed"), answers)

        // The ok label comes from WhiteLabel.strings, and the map is empty again once the dialog
        // is shown.
        WhiteLabel.strings["ok"] = "Fine"
        context.showInfoLoginDialog("Signed out", "Sign in again")
        dialog = ShadowDialog.getLatestDialog()
        assertEquals("Fine", dialog.findViewById<TextView>(R.id.btn_action)!!.text.toString())
        assertTrue(WhiteLabel.strings.isEmpty())
    }
}
