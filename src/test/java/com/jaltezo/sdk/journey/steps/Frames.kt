package com.jaltezo.sdk.journey.steps

import android.os.Looper
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Arrays

/**
 * Camera frames drawn by the tests: NV21, 640x480 as the camera stores them, luminance taken from
 * an upright picture turned by the frame's rotation, chroma neutral.
 */
object Frames {
    const val WIDTH = 640
    const val HEIGHT = 480
    const val BACKGROUND = 50

    /** Upright size of a frame turned by 90 or 270 degrees. */
    const val UPRIGHT_WIDTH = HEIGHT
    const val UPRIGHT_HEIGHT = WIDTH

    fun nv21(rotation: Int, into: ByteArray = ByteArray(WIDTH * HEIGHT * 3 / 2), luma: (Int, Int) -> Int): ByteArray {
        for (y in 0 until HEIGHT) {
            for (x in 0 until WIDTH) {
                into[y * WIDTH + x] = when (rotation) {
                    90 -> luma(HEIGHT - 1 - y, x)
                    270 -> luma(y, WIDTH - 1 - x)
                    else -> luma(x, y)
                }.toByte()
            }
        }
        Arrays.fill(into, WIDTH * HEIGHT, WIDTH * HEIGHT * 3 / 2, 128.toByte())
        return into
    }

    /** A light document on a dark table, its edges as shares of the upright frame. */
    fun document(left: Float, top: Float, right: Float, bottom: Float): (Int, Int) -> Int = { x, y ->
        if (x >= left * UPRIGHT_WIDTH && x < right * UPRIGHT_WIDTH && y >= top * UPRIGHT_HEIGHT && y < bottom * UPRIGHT_HEIGHT) 220 else BACKGROUND
    }

    /**
     * A light oval face with dark eyes and mouth: open eyes are discs, closed ones thin lines; a
     * smile is a wide mouth, a neutral mouth a short one.
     */
    fun face(cx: Int, cy: Int, rx: Int, ry: Int, eyesOpen: Boolean = true, smiling: Boolean = false): (Int, Int) -> Int = { x, y ->
        val dx = (x - cx).toFloat() / rx
        val dy = (y - cy).toFloat() / ry
        val eyeY = cy - ry / 4
        val nearEye = Math.abs(Math.abs(x - cx) - rx * 2 / 5) < rx / 6
        val eye = nearEye && if (eyesOpen) Math.abs(y - eyeY) < ry * 3 / 20 else Math.abs(y - eyeY) < 2
        val mouth = Math.abs(y - (cy + ry / 2)) < 4 && Math.abs(x - cx) < rx * (if (smiling) 6 else 1) / 10
        when {
            dx * dx + dy * dy > 1f -> BACKGROUND
            eye || mouth -> 30
            else -> 200
        }
    }

    /** What the app's start does through ML Kit's init provider, which Robolectric does not create. */
    fun startMlKit() {
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
    }

    /** Runs the main looper until [done] holds, for at most [timeoutMs] of real time. */
    fun idleUntil(timeoutMs: Long = 3000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }
}
