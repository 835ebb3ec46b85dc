package com.jaltezo.common.events

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Navigation request for an activity; a null bundle means the started activity receives no extras.
 */
class ActivityEvent(val clazz: Class<*>, val bundle: Bundle?) : NavEvent() {

    /*
     * Utility fun that will build an intent for clazz, adding bundle as extras when it is not null.
     *
     * @param activity - the activity that is trying to navigate to clazz.
     *
     * @return the built intent.
     */
    fun buildIntent(activity: Activity): Intent {
        val intent = Intent(activity, clazz)
        // With no bundle, the built intent carries no extras at all.
        bundle?.let { intent.putExtras(it) }
        return intent
    }
}
