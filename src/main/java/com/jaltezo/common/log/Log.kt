/*
 * Writes SDK logs to android.util.Log under one fixed tag: messages at debug level, throwables at
 * error level with their stack trace.
 */
package com.jaltezo.common.log

/**
 * The SDK's logging, plain on android.util.Log under one tag.
 */
object Log {
    private const val TAG = "JalteZo"

    /** Logs the name of the method that calls it. */
    fun recordMethod() {
        // Index 0 is recordMethod itself, so 1 is its caller; on a shorter trace getOrNull gives
        // null, printed as "null.null".
        val caller = Throwable().stackTrace.getOrNull(1)
        android.util.Log.d(TAG, "${caller?.className}.${caller?.methodName}")
    }

    fun log(message: String) {
        android.util.Log.d(TAG, message)
    }

    fun log(throwable: Throwable) {
        android.util.Log.e(TAG, throwable.message, throwable)
    }
}
