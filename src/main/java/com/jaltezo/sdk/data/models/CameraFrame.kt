/*
 * Holds one camera frame as raw bytes with its size and rotation, and turns it into a Bitmap or
 * into an ML Kit InputImage that reads the bytes as NV21. close does nothing, and deepCopy
 * duplicates the buffer through the deepCopy extension.
 */
package com.jaltezo.sdk.data.models

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.jaltezo.sdk.journey.common.extensions.deepCopy
import com.jaltezo.sdk.journey.common.extensions.getBitmap
import java.nio.ByteBuffer

data class CameraFrame(
    val byteBuffer: ByteBuffer,
    var width: Int = 0,
    var height: Int = 0,
    var rotationDegrees: Int = 0,
) {
    fun close() {
        // do nothing
    }

    fun deepCopy(): CameraFrame {
        return CameraFrame(
            byteBuffer.deepCopy(),
            width,
            height,
            rotationDegrees
        )
    }

    fun getBitmap(): Bitmap? {
        // The rotation passed here is 0, so rotationDegrees is not applied to the Bitmap.
        return byteBuffer.getBitmap(width, height, 0)
    }

    /**
     * A given preferredRotation replaces the stored one, so 90 overrides a stored 270.
     */
    fun getInputImage(preferredRotation: Int? = null): InputImage {
        return InputImage.fromByteBuffer(
            byteBuffer,
            width,
            height,
            preferredRotation ?: rotationDegrees,
            InputImage.IMAGE_FORMAT_NV21
        )
    }
}
