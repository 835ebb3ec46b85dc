/*
 * Holds the timing, source and capture box of one capture step, and turns them into a JSON object
 * with snake_case keys.
 */
package com.jaltezo.sdk.data.models

import android.graphics.Rect
import com.google.gson.Gson

data class StepMetadata(
    var startTime: Long = 0,
    var endTime: Long = 0,
    var captureType: String = "",
    var mediaSource: String = "",
    var captureMethod: String? = null,
    var boundingBox: Rect? = null
) {
    fun toMapString(): String {
        // Times become decimal strings and the box becomes [left, top, width, height], e.g.
        // Rect(10, 20, 110, 70) gives [10, 20, 100, 50].
        val map =  mapOf(
            "capture_start_time" to startTime.toString(),
            "capture_end_time" to endTime.toString(),
            "capture_type" to captureType,
            "media_source" to mediaSource,
            "capture_method" to captureMethod,
            "bounding_box" to boundingBox?.let { listOf(it.left, it.top, it.width(), it.height()) }
        )
        return Gson().toJson(map)
    }
}
