/*
 * Draws the selfie camera overlay: a translucent black layer over the whole canvas with a
 * transparent oval hole, outlined by a coloured ring. The first draw works out the oval geometry
 * and keeps it. Each draw paints the background, the ring and the hole onto a fresh offscreen
 * bitmap, then copies that bitmap onto the overlay canvas. updateStateColor changes the ring
 * colour between draws.
 */
package com.jaltezo.sdk.journey.steps.selfie

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

import com.jaltezo.common.Constants
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay

internal class JalteZoSDKSelfieGraphic(
    overlay: JalteZoSDKGraphicOverlay,
    private val ovalScale: Float,
    initialStateColor: Int = Color.parseColor(Constants.COLOR_SELFIE_ERROR_STATE)
) : JalteZoSDKGraphicOverlay.Graphic(overlay) {
    private var ovalWidth = 0
    private var ovalHeight = 0
    private var ovalLeft = 0f
    private var ovalTop = 0f
    private val overlayPaint: Paint = Paint()
    /**
     * Set on the first draw and never recomputed while non-null, so a later change of canvas size
     * does not move or resize the oval.
     */
    var ovalRectangle: RectF? = null
    private var drawEnabled: Boolean = true
    private var backgroundPaint: Paint? = null
    private var clearPaint: Paint? = null
    private var strokePaint: Paint? = null

    init {
        backgroundPaint = Paint()
        backgroundPaint!!.color = Color.BLACK
        // Alpha 190 out of 255 dims the camera preview outside the oval while leaving it visible.
        backgroundPaint!!.alpha = 190
        backgroundPaint!!.style = Paint.Style.FILL

        strokePaint = Paint()
        strokePaint!!.color = initialStateColor
        strokePaint!!.isAntiAlias = true
        strokePaint!!.strokeWidth = 25f
        strokePaint!!.style = Paint.Style.STROKE

        clearPaint = Paint()
        clearPaint!!.color = Color.TRANSPARENT
        strokePaint!!.isAntiAlias = true
        clearPaint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    override fun draw(canvas: Canvas?) {
        if (!drawEnabled || canvas == null) {
            return
        }

        val width = canvas.width
        // With a 1000x2000 canvas and ovalScale 0.7 this gives ovalWidth 700, ovalHeight 933,
        // ovalLeft 150 and ovalTop 533.5.
        this.ovalWidth = (width * ovalScale).toInt()
        ovalHeight = (ovalWidth * 4) / 3
        if (ovalLeft == 0f) {
            ovalLeft = (canvas.width - ovalWidth).toFloat() / 2
        }
        if (ovalTop == 0f) {
            ovalTop = (canvas.height - ovalHeight).toFloat() / 2
        }
        // The rectangle is horizontally symmetric, but its bottom adds 10% of the canvas height.
        // In the example above it spans 150..850 by 533.5..1666.5, so the drawn oval is taller
        // than ovalHeight.
        if (ovalRectangle == null) {
            ovalRectangle = RectF(
                ovalLeft, ovalTop, canvas.width - ovalLeft,
                canvas.height - ovalTop + canvas.height * 0.1f
            )
        }

        // Create an offscreen bitmap (this way we can clear part of it using PorterDuff.Mode.CLEAR for transparent pixels)
        val offscreenBitmap =
            Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888)

        val offscreenCanvas = Canvas(offscreenBitmap)

        // Order matters here: the ring is drawn before the hole, and the hole uses the same
        // rectangle. The hole therefore erases the inner half of the 25px stroke, leaving only the
        // outer half visible around the cutout.
        val backgroundRectBounds =
            Rect(0, 0, canvas.width, canvas.height)


        // Draw overlay background on the offscreen canvas
        offscreenCanvas.drawRect(backgroundRectBounds, backgroundPaint!!)

        // Draw the arc on the offscreen canvas
        offscreenCanvas.drawArc(ovalRectangle!!, 0f, 360f, true, strokePaint!!)

        // Now clear the selected part of the offscreen canvas
        offscreenCanvas.drawArc(ovalRectangle!!, 0f, 360f, true, clearPaint!!)

        // Draw offscreen bitmap onto the original canvas
        canvas.drawBitmap(offscreenBitmap, 0f, 0f, overlayPaint)
    }

    /**
     * Only the ring colour changes; postInvalidate is then called so that the next draw uses the
     * new colour.
     */
    fun updateStateColor(stateColor: Int) {
        strokePaint!!.color = stateColor
        postInvalidate()
    }
}
