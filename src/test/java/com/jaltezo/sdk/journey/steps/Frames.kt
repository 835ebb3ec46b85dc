/*
 * Builds NV21 frames from luminance functions over the upright picture, and supplies the pictures:
 * a plain rectangle, a card with text drawn by Java2D, and an oval face. nv21 maps each stored
 * pixel back to its upright position and samples the function there, so callers draw as if the
 * phone were upright. idleUntil is the shared wait loop every test polls with; it advances
 * Robolectric's main looper between checks.
 */
package com.jaltezo.sdk.journey.steps

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.util.Arrays

/**
 * Camera frames drawn by the tests: NV21, 640x480 as the camera stores them, luminance taken from
 * an upright picture turned by the frame's rotation, chroma neutral.
 */
object Frames {
    const val WIDTH = 640
    const val HEIGHT = 480
    /**
     * The dark table luminance; documents are drawn at 220 and faces at 200 against it.
     */
    const val BACKGROUND = 50

    /** Upright size of a frame turned by 90 or 270 degrees. */
    const val UPRIGHT_WIDTH = HEIGHT
    const val UPRIGHT_HEIGHT = WIDTH

    /**
     * into defaults to 640*480*3/2 = 460,800 bytes: 307,200 of luminance, then 153,600 of
     * interleaved chroma. luma should return 0..255, because toByte keeps only the low 8 bits.
     */
    fun nv21(rotation: Int, into: ByteArray = ByteArray(WIDTH * HEIGHT * 3 / 2), luma: (Int, Int) -> Int): ByteArray {
        for (y in 0 until HEIGHT) {
            for (x in 0 until WIDTH) {
                into[y * WIDTH + x] = when (rotation) {
                    // Stored (x, y) samples upright (479-y, x); for example, stored (0,0) takes
                    // the upright top-right pixel (479,0).
                    90 -> luma(HEIGHT - 1 - y, x)
                    // Stored (x, y) samples upright (y, 639-x); stored (0,0) takes the upright
                    // bottom-left pixel (0,639).
                    270 -> luma(y, WIDTH - 1 - x)
                    else -> luma(x, y)
                }.toByte()
            }
        }
        // 128 is the zero point of unsigned chroma, so every frame is grey.
        Arrays.fill(into, WIDTH * HEIGHT, WIDTH * HEIGHT * 3 / 2, 128.toByte())
        return into
    }

    /** A light document on a dark table, its edges as shares of the upright frame. */
    fun document(left: Float, top: Float, right: Float, bottom: Float): (Int, Int) -> Int = { x, y ->
        if (x >= left * UPRIGHT_WIDTH && x < right * UPRIGHT_WIDTH && y >= top * UPRIGHT_HEIGHT && y < bottom * UPRIGHT_HEIGHT) 220 else BACKGROUND
    }

    /**
     * A light card as [document] draws it, with [lines] printed on it in black, upside down when
     * [upsideDown].
     */
    fun card(lines: List<String>, upsideDown: Boolean = false): (Int, Int) -> Int {
        // The card covers 48..432 by 160..480, the same area as document(0.1f, 0.25f, 0.9f,
        // 0.75f), which is the placement the processor tests use.
        val image = BufferedImage(UPRIGHT_WIDTH, UPRIGHT_HEIGHT, BufferedImage.TYPE_BYTE_GRAY)
        val graphics = image.createGraphics()
        graphics.color = Color(BACKGROUND, BACKGROUND, BACKGROUND)
        graphics.fillRect(0, 0, UPRIGHT_WIDTH, UPRIGHT_HEIGHT)
        graphics.color = Color(220, 220, 220)
        graphics.fillRect(48, 160, 384, 320)
        // The turn is applied after the card is filled, so only the text is affected; the card is
        // symmetric about the turning point (240,320) anyway.
        if (upsideDown) graphics.rotate(Math.PI, UPRIGHT_WIDTH / 2.0, UPRIGHT_HEIGHT / 2.0)
        graphics.color = Color.BLACK
        graphics.font = Font(Font.MONOSPACED, Font.BOLD, 18)
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        // Baselines fall every 40 pixels from y=200, so five lines end at 360, inside the card's
        // rows 160..480.
        lines.forEachIndexed { i, line -> graphics.drawString(line, 64, 200 + i * 40) }
        // The function reads the raster, so it must only get upright coordinates, x in 0..479 and
        // y in 0..639.
        return { x, y -> image.raster.getSample(x, y, 0) }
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
            // Outside the unit ellipse, for example 160 pixels right of the centre with rx 150
            // gives dx of about 1.07, which is table.
            dx * dx + dy * dy > 1f -> BACKGROUND
            // With rx 150 and ry 200, the eyes sit 60 pixels either side of the centre on a row 50
            // above it, each under 25 pixels wide. Open eyes are under 30 tall and closed ones
            // under 2. A smiling mouth reaches 90 pixels either side, a neutral one 15.
            eye || mouth -> 30
            else -> 200
        }
    }

    /** Runs the main looper until [done] holds, for at most [timeoutMs] of real time. */
    fun idleUntil(timeoutMs: Long = 3000, done: () -> Boolean): Boolean {
        // Wall-clock time, so background work that the tests wait for gets real time to run.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Runs the tasks already due on the main looper, which delivers results posted to it.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }
}
