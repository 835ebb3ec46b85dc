/*
 * Converts NV21 camera frames to bitmaps through an in-memory JPEG, and copies byte buffers into
 * independent heap buffers.
 */
package com.jaltezo.sdk.journey.common.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import com.jaltezo.sdk.journey.common.constant.JpegCompress
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

fun ByteArray.bitmap(width: Int, height: Int): Bitmap? {
    val yuvImage = YuvImage(this, ImageFormat.NV21, width, height, null)
    val out = ByteArrayOutputStream()
    yuvImage.compressToJpeg(Rect(0, 0, width, height), JpegCompress.Quality, out)
    val imageBytes = out.toByteArray()
    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    return bitmap.rotate(-90f).flipHorizontal()
}

fun ByteBuffer.deepCopy(): ByteBuffer {
    val clone = ByteBuffer.allocate(capacity())
    // Rewinding first copies from position 0 whatever earlier reads did; put then advances the
    // source, so the second rewind leaves it at 0 again.
    rewind()
    clone.put(this)
    rewind()
    // flip sets the clone's limit to the bytes copied and its position to 0, so readers see
    // exactly the copied data.
    clone.flip()
    return clone
}
