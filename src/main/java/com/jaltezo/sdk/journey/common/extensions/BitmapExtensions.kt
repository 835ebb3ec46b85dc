/*
 * Bitmap helpers for rotating, mirroring, cropping by margins or by a padded box, and scaling,
 * plus conversion between NV21 bytes and Bitmap. getBitmap decodes NV21 data through an in-memory
 * JPEG and then calls rotateBitmap. rotateBitmap and toNV21ByteArray recycle the bitmap they are
 * given, so callers must not touch that bitmap afterwards. The other helpers leave their input
 * untouched.
 */
package com.jaltezo.sdk.journey.common.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import com.jaltezo.common.Constants
import com.jaltezo.common.log.TraceLog
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * A rotation of 0 returns the input as it is, so flipX and flipY only apply when the rotation is
 * non-zero.
 */
fun rotateBitmap(
    bitmap: Bitmap,
    rotationDegrees: Int,
    flipX: Boolean,
    flipY: Boolean
): Bitmap {
    if (rotationDegrees == 0) {
        return bitmap
    }

    // Rotate the image back to straight.
    val matrix = Matrix()
    matrix.postRotate(rotationDegrees.toFloat())

    // Mirror the image along the X or Y axis.
    matrix.postScale(if (flipX) -1.0f else 1.0f, if (flipY) -1.0f else 1.0f)
    val rotatedBitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

    // Recycle the old bitmap if it has changed.
    if (rotatedBitmap != bitmap) {
        bitmap.recycle()
    }
    return rotatedBitmap
}

/**
 * Trims cropX from the left and right and cropY from the top and bottom. For example, a 100x80
 * bitmap with cropX 10 and cropY 5 gives 80x70 taken from (10,5). Twice a margin must stay below
 * the matching dimension, or createBitmap rejects the size.
 */
fun Bitmap.cropImage(cropX: Int, cropY: Int, postRotateDegrees: Float = 0.0f) =
    if (postRotateDegrees == 0.0f) {
        Bitmap.createBitmap(
            this,
            cropX, cropY,
            this.width - cropX * 2,
            this.height - cropY * 2
        )
    } else {
        val matrix: Matrix = Matrix().apply {
            postRotate(postRotateDegrees)
        }
        Bitmap.createBitmap(
            this,
            cropX, cropY,
            this.width - cropX * 2,
            this.height - cropY * 2,
            matrix, true
        )
    }

/**
 * preScale(-1, 1) mirrors left to right. The result is a new bitmap and the source is kept.
 */
fun Bitmap.flipHorizontal(): Bitmap {
    val matrix = Matrix().apply { preScale(-1f, 1f) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

fun Bitmap.flipVertical(): Bitmap {
    val matrix = Matrix().apply { preScale(1f, -1f) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

fun ByteBuffer.getBitmap(width: Int, height: Int, rotation: Int): Bitmap? {
    // Rewinding makes the copy cover everything from 0 to limit, whatever the buffer's position
    // was.
    this.rewind()
    val imageInBuffer = this.limit()
    val imageInByteArray = ByteArray(imageInBuffer)
    get(imageInByteArray, 0, imageInBuffer)
    try {
        val image = YuvImage(
            imageInByteArray,
            ImageFormat.NV21,
            width,
            height,
            null
        )
        val stream = ByteArrayOutputStream()
        // This intermediate JPEG uses quality 80, not JpegCompress.Quality.
        image.compressToJpeg(Rect(0, 0, width, height), 80, stream)
        val bmp = BitmapFactory.decodeByteArray(
            stream.toByteArray(), 0, stream.size()
        )
        stream.close()
        return rotateBitmap(bmp, rotation, false, false)
    } catch (e: Exception) {
        TraceLog("VisionProcessorBase", "Error: " + e.message)
        return null
    }
}

/**
 * Unlike rotateBitmap, this keeps the source and returns the same instance for 0 degrees.
 */
fun Bitmap.rotate(degrees: Float): Bitmap {
    if (degrees == 0f) return this
    return Matrix().apply { postRotate(degrees) }.let {
        Bitmap.createBitmap(this, 0, 0, width, height, it, true)
    }
}

/**
 * Sets the longer side to seedMax and scales the other side with integer division, so 4000x3000
 * becomes 1600x1200 and 3000x4000 becomes 1200x1600. Smaller images are enlarged the same way, so
 * 800x600 becomes 1600x1200, and a square becomes seedMax by seedMax.
 */
fun Bitmap.scaleDown(seedMax: Int = 1600): Bitmap {
    val newWidth: Int
    val newHeight: Int
    if (width > height) {
        // landscape
        newWidth = seedMax
        newHeight = height * seedMax / width
    } else {
        // portrait or square
        newWidth = width * seedMax / height
        newHeight = seedMax
    }
    return Bitmap.createScaledBitmap(this, newWidth, newHeight, false)
}

fun Bitmap.toNV21ByteArray(): ByteArray {
    val imageWidth = this.width
    val imageHeight = this.height
    val pixels = IntArray(imageWidth * imageHeight)
    this.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight)
    // NV21 holds w*h luma bytes followed by a V and U byte for each 2x2 block, rounded up: a 4x2
    // image needs 8 + 4 = 12 bytes, a 3x3 one 9 + 8 = 17.
    val yuv = ByteArray(imageWidth * imageHeight + (imageWidth + 1) / 2 * ((imageHeight + 1) / 2) * 2)
    var y_index = 0
    // The chroma bytes are written right after the full luma plane.
    var uv_index = imageWidth * imageHeight
    var a: Int
    var R: Int
    var G: Int
    var B: Int
    var Y: Int
    var U: Int
    var V: Int
    var index = 0
    for (j in 0 until imageHeight) {
        for (i in 0 until imageWidth) {
            a = pixels[index] and -0x1000000 shr 24 // a is not used obviously
            R = pixels[index] and 0xff0000 shr 16
            G = pixels[index] and 0xff00 shr 8
            B = pixels[index] and 0xff shr 0

            // well known RGB to YUV algorithm
            Y = (66 * R + 129 * G + 25 * B + 128 shr 8) + 16
            U = (-38 * R - 74 * G + 112 * B + 128 shr 8) + 128
            V = (112 * R - 94 * G - 18 * B + 128 shr 8) + 128

            // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
            //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
            //    pixel AND every other scanline.
            yuv[y_index++] = (if (Y < 0) 0 else if (Y > 255) 255 else Y).toByte()
            // Only pixels at an even row and even column write a V then a U. With an odd width or
            // height, the last column or row still counts, which matches the rounded-up buffer
            // size.
            if (j % 2 == 0 && i % 2 == 0) {
                yuv[uv_index++] = (if (V < 0) 0 else if (V > 255) 255 else V).toByte()
                yuv[uv_index++] = (if (U < 0) 0 else if (U > 255) 255 else U).toByte()
            }
            index++
        }
    }
    // The receiver is recycled after its pixels are read.
    this.recycle()
    return yuv
}

fun Bitmap.cropImage(
    boundingBox: Rect,
    postRotateDegrees: Float = 0.0f,
    paddingPercentage: Float = Constants.CAPTURED_BBOX_PADDING_PERCENT
): Bitmap {
    // Calculate padding in pixels
    val paddingWidth = (boundingBox.width() * paddingPercentage).toInt()
    val paddingHeight = (boundingBox.height() * paddingPercentage).toInt()

    // Calculate the new crop rectangle with padding
    val left = maxOf(0, boundingBox.left - paddingWidth)
    val top = maxOf(0, boundingBox.top - paddingHeight)
    val right = minOf(this.width, boundingBox.right + paddingWidth)
    val bottom = minOf(this.height, boundingBox.bottom + paddingHeight)
    return if (postRotateDegrees == 0.0f) {
        Bitmap.createBitmap(
            this,
            left, top,
            right - left,
            bottom - top
        )
    } else {
        // When rotated, the output's width and height are those of the rotated crop.
        val matrix: Matrix = Matrix().apply {
            postRotate(postRotateDegrees)
        }
        Bitmap.createBitmap(
            this,
            left, top,
            right - left,
            bottom - top,
            matrix, true
        )
    }
}
