package com.jaltezo.sdk.journey.common.camera

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview). The creator can add graphics objects and remove them, triggering
 * the appropriate drawing and invalidation within the view.
 *
 * The measured size of this view is exposed through [parentWidth] and [parentHeight].
 */
class JalteZoSDKGraphicOverlay(context: Context?, attrs: AttributeSet?) : View(context, attrs){
    /**
     * Guards graphics, because add, remove and clear may be called off the UI thread while onDraw
     * iterates the list.
     */
    private val lock = Object()
    private var graphics = mutableListOf<Graphic>()
    var parentWidth: Int = 0
    var parentHeight: Int = 0

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
     * this and implement the [Graphic.draw] method to define the
     * graphics element. Add instances to the overlay using [JalteZoSDKGraphicOverlay.add].
     */
    abstract class Graphic (protected val overlay: JalteZoSDKGraphicOverlay) {
        abstract fun draw(canvas: Canvas?)

        /**
         * Uses postInvalidate rather than invalidate, so a graphic can request a redraw from a
         * non-UI thread.
         */
        fun postInvalidate() {
            overlay.postInvalidate()
        }

        fun applicationContext(): Context {
            return overlay.context.applicationContext
        }
    }

    /** Removes all graphics from the overlay. */
    fun clear() {
        synchronized(lock) { graphics.clear() }
        postInvalidate()
    }

    /** Adds a graphic to the overlay. */
    fun add(graphic: Graphic) {
        synchronized(lock) { graphics.add(graphic) }
    }

    /** Removes a graphic from the overlay.  */
    fun remove(graphic: Graphic) {
        synchronized(lock) { graphics.remove(graphic) }
        postInvalidate()
    }

    /** Returns the number of graphics currently in the overlay.  */
    fun graphicsCount(): Int = graphics.size

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The lock is held for the whole draw pass, so a concurrent add or remove waits until the
        // frame finishes instead of changing the list mid-iteration.
        synchronized(lock) {
            graphics.forEach {
                it.draw(canvas)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Records the size offered by the parent spec before measuring. Transforms built from
        // these values see zero until the first measure.
        parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

}
