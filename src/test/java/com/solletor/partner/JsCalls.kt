/*
 * Lets a test stand in for JavaScript: a native method settles an Answer, and await idles
 * Robolectric's main looper until that Answer holds text.
 */
package com.solletor.partner

import android.os.Looper
import com.facebook.react.bridge.Promise
import org.robolectric.Shadows.shadowOf

/** JavaScript's promise for one call of a native module: "resolve:<value>" or "reject:<code>:<message>". */
class Answer : Promise {
    var got: String? = null
    override fun resolve(value: Any?) { got = "resolve:$value" }
    override fun reject(code: String, message: String?) { got = "reject:$code:$message" }
}

/** Runs the main looper (where the SDK answers) until [done], for at most 30 s. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun await(answer: Answer): String {
    idleUntil { answer.got != null }
    // If 30 s pass with no answer, got is still null and the !! throws a NullPointerException.
    return answer.got!!
}
