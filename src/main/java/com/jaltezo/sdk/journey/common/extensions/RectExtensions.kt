/*
 * Remaps rectangles between camera and view orientations with rotation, mirror and shift matrices,
 * rounding each result outward to whole pixels.
 */
package com.jaltezo.sdk.journey.common.extensions

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF

fun Rect.normalize(): Rect {
    val rectF = RectF(this)
    val matrix = Matrix()
    matrix.setRotate(270f)
    // Rotating by 270 and then negating y swaps the axes, so Rect(10, 20, 30, 60) becomes Rect(20,
    // 10, 60, 30).
    matrix.postScale(1f, -1f)
    matrix.mapRect(rectF)
    val normalizedRect = Rect()
    rectF.roundOut(normalizedRect)
    return normalizedRect
}

/**
 * Rotate a rectangle, coordinate are from camera stream coordinate system
 *
 * */
fun Rect.rotate(rotationDegrees: Int, referenceWidth: Int, referenceHeight: Int): Rect {
    val rectF = RectF(this)

    val matrix = Matrix()
    matrix.setRotate(rotationDegrees.toFloat())

    // Offsets shift the rotated rect back to positive coordinates: at 90, (x, y) maps to
    // (referenceHeight - y, x). Other angles get no offset.
    val xOffset = when (rotationDegrees) {
        90 -> referenceHeight
        270 -> 0
        180 -> referenceWidth
        else -> 0
    }

    val yOffset = when (rotationDegrees) {
        90 -> 0
        270 -> referenceWidth
        180 -> referenceHeight
        else -> 0
    }

    matrix.postTranslate(xOffset.toFloat(), yOffset.toFloat())

    matrix.mapRect(rectF)

    val normalizedRect = Rect()
    rectF.roundOut(normalizedRect)
    return normalizedRect
}
