/*
 * Logs at verbose level under the caller's own tag, not the shared one.
 */
package com.jaltezo.common.log

/** A trace line under its own tag. */
fun TraceLog(tag: String, message: String) {
    android.util.Log.v(tag, message)
}
