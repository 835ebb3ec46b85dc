package com.jaltezo.sdk.journey.common.camera

import android.graphics.Bitmap
import android.graphics.Rect
import com.jaltezo.sdk.journey.common.extensions.cropImage
import com.jaltezo.sdk.journey.common.extensions.rotate
import kotlin.math.max
import kotlin.math.min

class JalteZoSDKTransformToScreen(
    private val parentWidth: Int,
    private val parentHeight: Int,
    private val imageWidth: Int,
    private val imageHeight: Int,
    private val isImageFlipped: Boolean){

    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f

    init {
        // Calculate scale and offsets so the image fills the view while preserving its
        // intrinsic aspect ratio.
        if (imageWidth > 0 && imageHeight > 0) {
            val frameAspectRatio = imageWidth.toFloat() / imageHeight
            offsetX = 0f
            offsetY = 0f

            // Example: parent 1080x1920 and image 480x640 give aspect 0.5625 against 0.75, so the
            // else branch gives scale 1920/640 = 3 and offsetX (1440 - 1080) / 2 = 180.
            if (parentWidth.toFloat() / parentHeight > frameAspectRatio) {
                // The image needs to be vertically cropped to be displayed in this view.
                scale = parentWidth.toFloat() / imageWidth
                offsetY = ((parentWidth / frameAspectRatio) - parentHeight) / 2
            } else {
                // The image needs to be horizontally cropped to be displayed in this view.
                scale = parentHeight.toFloat() / imageHeight
                offsetX = ((parentHeight * frameAspectRatio) - parentWidth) / 2
            }

        }
    }

    fun scale(value: Float) = value * scale

    fun translateX(x: Float) =
        if (isImageFlipped) parentWidth - (scale(x) - offsetX)
        else scale(x) - offsetX

    fun translateY(y: Float): Float = scale(y) - offsetY

    // A flipped image mirrors the rect, so its right edge becomes the left one.
    fun translateRect(sourceRect: Rect) = Rect(
        translateX((if (isImageFlipped) sourceRect.right else sourceRect.left).toFloat()).toInt(),
        translateY(sourceRect.top.toFloat()).toInt(),
        translateX((if (isImageFlipped) sourceRect.left else sourceRect.right).toFloat()).toInt(),
        translateY(sourceRect.bottom.toFloat()).toInt()
    )

    /**
     * Clamps the mapped rect to the view bounds, so parts outside the visible area are cut off.
     */
    fun translateAndTrimRect(sourceRect: Rect) = Rect(
        max(0, translateX((if (isImageFlipped) sourceRect.right else sourceRect.left).toFloat()).toInt()),
        max(0, translateY(sourceRect.top.toFloat()).toInt()),
        min(parentWidth, translateX((if (isImageFlipped) sourceRect.left else sourceRect.right).toFloat()).toInt()),
        min(parentHeight, translateY(sourceRect.bottom.toFloat()).toInt())
    )

    fun cropBitmap(bitmapImage: Bitmap, postRotateDegrees: Float = 0f): Bitmap{
        // A non-positive scale cannot turn view offsets into image offsets, so the image is only
        // rotated.
        return if(scale <= 0){
            bitmapImage.rotate(postRotateDegrees)
        } else {
            // Dividing by scale maps view offsets back to image pixels: 180 / 3 = 60.
            bitmapImage.cropImage((offsetY / scale).toInt(), (offsetX / scale).toInt(), postRotateDegrees)
        }
    }
}
