/*
 * Resolves theme colors for the current day or night mode from string resources that the
 * WhiteLabel maps can override, and builds themed dialogs from them. Each color property passes a
 * dark and a light string id to getColor, which checks the night bits of uiMode. getWLColor then
 * reads the string through getWhiteLabelString and parses it. The dialog helpers inflate a layout
 * with no title and a transparent window, fill in the texts and color the buttons from these
 * properties. Every button dismisses its dialog before running its callback.
 */
package com.jaltezo.common.extensions

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.button.MaterialButton
import com.jaltezo.common.R
import com.jaltezo.common.WhiteLabel
import com.jaltezo.common.log.Log
import com.jaltezo.common.log.TraceLog

val Context.primaryBackgroundColor: Int
    get() = getColor(R.string.primary_background_dark_color, R.string.primary_background_light_color)

val Context.primaryTextColor: Int
    get() = getColor(R.string.primary_text_dark_color, R.string.primary_text_light_color)

val Context.secondaryBackgroundColor: Int
    get() = getColor(R.string.secondary_background_dark_color, R.string.secondary_background_light_color)

val Context.secondaryTextColor: Int
    get() {
        TraceLog("navEvent.stepType", " getWLColor0  getSecondaryTextColor ");

        return getColor(R.string.secondary_text_dark_color, R.string.secondary_text_light_color)
    }

val Context.disabledBackgroundColor: Int
    get() {
        TraceLog("navEvent.stepType", " getWLColor0  getSecondaryTextColor ");

        // The same id is passed for both modes, so this color does not change between night and
        // day.
        return getColor(R.string.disabled_background_color, R.string.disabled_background_color)

    }

val Context.detailColor: Int
    get() = getColor(R.string.detail_dark_color, R.string.detail_light_color)

val Context.headerColor: Int
    get() = getColor(R.string.header_dark_color, R.string.header_light_color)

val Context.superviewColor: Int
    get() = getColor(R.string.superview_dark_color, R.string.superview_light_color)

/**
 * This overload takes two ids, so it does not clash with the platform's one-argument getColor.
 * Dark mode is chosen only when the night bits equal UI_MODE_NIGHT_YES, so an undefined night mode
 * uses the light id.
 */
fun Context.getColor(@StringRes darkColorID: Int, @StringRes lightColorID: Int): Int {
    val isDarkMode: Boolean = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    return if (isDarkMode) {
        TraceLog("navEvent.stepType", " getWLColor000 dark ${darkColorID} ${lightColorID}");

        getWLColor(darkColorID)
    } else {
        TraceLog("navEvent.stepType", " getWLColor000 light ${darkColorID} ${lightColorID}");

        getWLColor(lightColorID)
    }
}

/**
 * An empty string or one that Color.parseColor rejects yields 0, which is transparent black in
 * ARGB. For example, "#FF0000" gives 0xFFFF0000, and "red" also parses because it is a known color
 * name.
 */
fun Context.getWLColor(@StringRes colorKey: Int): Int {
    var outputColor = 0
    try {
        val colorStr = getWhiteLabelString(colorKey)
        if (colorStr != "") {
            TraceLog("navEvent.stepType", " getWLColor 1 ${colorStr}");

            outputColor = Color.parseColor(colorStr)
        }

    } catch (e: Exception) {
        // an unparsable color falls back to 0
    }
    return outputColor
}

/**
 * Maps the resource id to a key through idStringMap and reads that key in WhiteLabel.strings. When
 * the lookup yields null, the app's own resource string is returned instead.
 */
fun Context.getWhiteLabelString(@StringRes stringId: Int): String {
    Log.recordMethod()
    return WhiteLabel.strings[WhiteLabel.idStringMap[stringId]] ?: getString(stringId)
}

fun Context.hideKeyboard(view: View) {
    Log.recordMethod()

    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The view is needed only for its window token, and flags 0 requests no special hide behavior.
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * The default labels are evaluated at call time, so they reflect the WhiteLabel strings loaded at
 * that moment.
 */
fun Context.showConfirmationDialog(title: String, message: String, confirmLabel: String = getWhiteLabelString(R.string.ok), cancelLabel: String = getWhiteLabelString(R.string.cancel), confirmCallback: (() -> Unit)? = null, cancelCallback: (() -> Unit)? = null, dismissCallback: (() -> Unit)? = null) {
    Log.recordMethod()

    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_confirmation)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

    // The !! operator makes a layout that lacks these ids throw a NullPointerException here,
    // unlike showInfoDialog, which skips missing views.
    dialog.findViewById<TextView>(R.id.txt_title)!!.text = title
    dialog.findViewById<TextView>(R.id.txt_message)!!.text = message

    val confirmButton = dialog.findViewById<MaterialButton>(R.id.btn_confirm)!!
    // The confirm button uses the secondary palette and the cancel button uses the primary one.
    // Each stroke matches its fill, so no separate border color shows.
    confirmButton.setTextColor(secondaryTextColor)
    confirmButton.setBackgroundColor(secondaryBackgroundColor)
    confirmButton.strokeColor = ColorStateList.valueOf(secondaryBackgroundColor)
    confirmButton.text = confirmLabel
    confirmButton.setOnClickListener {
        dialog.dismiss()
        confirmCallback?.invoke()
    }

    val cancelButton = dialog.findViewById<MaterialButton>(R.id.btn_cancel)!!
    cancelButton.setTextColor(primaryTextColor)
    cancelButton.setBackgroundColor(primaryBackgroundColor)
    cancelButton.strokeColor = ColorStateList.valueOf(primaryBackgroundColor)
    cancelButton.text = cancelLabel
    cancelButton.setOnClickListener {
        dialog.dismiss()
        cancelCallback?.invoke()
    }

    // The dismiss listener also fires after either button's own dismiss, so a tap can trigger both
    // that button's callback and dismissCallback.
    dialog.setOnDismissListener { dismissCallback?.invoke() }
    dialog.show()
}

/**
 * No dismiss listener is set, so closing the dialog without tapping the button does not run the
 * callback.
 */
fun Context.showInfoDialog(title: String, message: String, actionLabel: String = getWhiteLabelString(R.string.ok), callback: (() -> Unit)? = null) {
    Log.recordMethod()

    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_info)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

    dialog.findViewById<TextView>(R.id.txt_title)?.text = title
    dialog.findViewById<TextView>(R.id.txt_message)?.text = message

    val actionButton = dialog.findViewById<MaterialButton>(R.id.btn_action)
    actionButton?.setTextColor(primaryTextColor)
    actionButton?.setBackgroundColor(primaryBackgroundColor)
    actionButton?.strokeColor = ColorStateList.valueOf(primaryBackgroundColor)
    actionButton?.text = actionLabel
    actionButton?.setOnClickListener {
        dialog.dismiss()
        callback?.invoke()
    }

    dialog.show()
}

fun Context.showInfoLoginDialog(
    title: String,
    message: String,
    actionLabel: String = getWhiteLabelString(R.string.ok),
    callback: (() -> Unit)? = null
) {
    Log.recordMethod()

    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_info_login)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

    dialog.findViewById<TextView>(R.id.txt_title)!!.text = title
    dialog.findViewById<TextView>(R.id.txt_message)!!.text = message
    // The clear happens after the title and message are set but before the button colors are read.
    // Those colors therefore come from the app's resource strings, while a default actionLabel was
    // already resolved from WhiteLabel when the call began. Later lookups anywhere also fall back
    // to resources until the map is filled again.
    WhiteLabel.strings.clear()

    val actionButton = dialog.findViewById<MaterialButton>(R.id.btn_action)!!
    actionButton.setTextColor(primaryTextColor)
    actionButton.setBackgroundColor(primaryBackgroundColor)
    actionButton.strokeColor = ColorStateList.valueOf(primaryBackgroundColor)
    actionButton.text = actionLabel
    actionButton.setOnClickListener {
        dialog.dismiss()
        callback?.invoke()
    }

    dialog.show()
}
