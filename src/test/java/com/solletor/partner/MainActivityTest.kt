/*
 * Checks what building MainActivity sets up: the host holds only JalteZoPackage and finds its
 * module under the name JavaScript uses, the content root carries the main component's name as its
 * tag, and a splash dialog is showing with the app's name as its first text.
 */
package com.solletor.partner

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithItsPackagesRegisteredAndTheSplashShown() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val manager = (activity.application as MainApplication).reactNativeHost.reactInstanceManager
        assertTrue(manager.packages.single() is JalteZoPackage)
        assertTrue(manager.currentReactContext.getNativeModule("JalteZo") is JalteZoModule)
        // The stub ReactActivity sets that root as the content view, tagged with
        // getMainComponentName.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals("partnerapp", root.tag)

        val splash = ShadowDialog.getLatestDialog()
        assertTrue(splash.isShowing)
        val title = (splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals(activity.getString(R.string.app_name), (title as TextView).text.toString())
    }
}
