package com.jaltezo.sdk.journey.common

import android.content.Context
import android.view.OrientationEventListener

internal class JalteZoSDKOrientationListener(
    context: Context,
    val callback: (Orientation) -> Unit
): OrientationEventListener(context) {

    enum class Orientation {
        PORTRAIT,
        REVERSE_PORTRAIT,
        REVERSE_LANDSCAPE,
        LANDSCAPE
    }

    private var currentOrientation: Orientation = Orientation.PORTRAIT

    /**
     * The callback fires only on change. Angles between bands, such as 40, and an unknown
     * orientation (-1) keep the previous value. The start state is PORTRAIT, so a first portrait
     * reading fires nothing.
     */
    override fun onOrientationChanged(orientation: Int) {
        // could be portrait
        if (orientation in 0..34 || orientation > 325) {
            if (currentOrientation != Orientation.PORTRAIT) {
                currentOrientation = Orientation.PORTRAIT
                return callback.invoke(Orientation.PORTRAIT)
            }
        }

        // could be reverse portrait
        if (orientation in 146..214) {
            if (currentOrientation != Orientation.REVERSE_PORTRAIT) {
                currentOrientation = Orientation.REVERSE_PORTRAIT
                return callback.invoke(Orientation.REVERSE_PORTRAIT)
            }
        }

        // could be reverse landscape
        if (orientation in 56..124) {
            if (currentOrientation != Orientation.REVERSE_LANDSCAPE) {
                currentOrientation = Orientation.REVERSE_LANDSCAPE
                return callback.invoke(Orientation.REVERSE_LANDSCAPE)
            }
        }

        // could be landscape
        if (orientation in 236..304) {
            if (currentOrientation != Orientation.LANDSCAPE) {
                currentOrientation = Orientation.LANDSCAPE
                return callback.invoke(Orientation.LANDSCAPE)
            }
        }
    }
}
