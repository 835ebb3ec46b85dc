package com.jaltezo.common.events

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * Tag defaults to the class's simple name, so two events for one class share a tag unless one is
 * given.
 */
class FragmentEvent(val clazz: Class<*>, val bundle: Bundle?, val tag: String = clazz.simpleName) : NavEvent() {

    /*
     * Utility fun that will build clazz (as a fragment).
     * NOTE : clazz' constructor must be parameterless otherwise this fun will throw exception.
     *
     * @return the built fragment.
     */
    fun buildFragment(): Fragment {
        val fragment = clazz.getConstructor().newInstance() as Fragment
        bundle?.let { fragment.arguments = it }
        return fragment
    }
}
