/*
 * Calls standalone utilities directly, with no journey running. These cover the event bus,
 * orientation banding, file helpers, rect and bitmap geometry, NV21 conversion, the front-camera
 * rect transform and MRZ detection. Each test builds small inputs and checks exact numbers, so the
 * comments below trace how the expected values come out.
 */
package com.jaltezo.sdk

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.google.mlkit.vision.text.Text
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.journey.common.JalteZoEventBus
import com.jaltezo.sdk.journey.common.JalteZoSDKFileUtils
import com.jaltezo.sdk.journey.common.JalteZoSDKOrientationListener
import com.jaltezo.sdk.journey.common.JalteZoSDKOrientationListener.Orientation
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKTransformToScreen
import com.jaltezo.sdk.journey.common.extensions.cropImage
import com.jaltezo.sdk.journey.common.extensions.normalize
import com.jaltezo.sdk.journey.common.extensions.rotate
import com.jaltezo.sdk.journey.common.extensions.scaleDown
import com.jaltezo.sdk.journey.common.extensions.toNV21ByteArray
import com.jaltezo.sdk.journey.steps.document.DocumentProcessorResponse
import com.jaltezo.sdk.journey.steps.document.DocumentQuality
import com.jaltezo.sdk.journey.steps.document.JalteZoSDKDocumentSmartProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The SDK's helpers that nothing in it calls yet. */
@RunWith(RobolectricTestRunner::class)
class JalteZoHelpersTest {

    @Test
    fun eventBusDeliversToTheSubscriberOfTheTypeUntilUnsubscribed() {
        val got = mutableListOf<String>()
        JalteZoEventBus.subscribe<String> { got += it }
        JalteZoEventBus.publish("first")
        // An Int is published, so the String subscriber ignores it. After unSubscribe, "second" is
        // not delivered either, leaving only "first".
        JalteZoEventBus.publish(1)
        JalteZoEventBus.unSubscribe<String>()
        JalteZoEventBus.publish("second")
        assertEquals(listOf("first"), got)
    }

    @Test
    fun orientationListenerReportsOnlyChangesOfBand() {
        val seen = mutableListOf<Orientation>()
        val listener = JalteZoSDKOrientationListener(RuntimeEnvironment.getApplication()) { seen += it }
        // Seven angles produce four reports. A reading that stays in the band last reported is
        // dropped.
        listOf(0, 90, 100, 40, 180, 270, 330).forEach { listener.onOrientationChanged(it) }
        assertEquals(
            listOf(Orientation.REVERSE_LANDSCAPE, Orientation.REVERSE_PORTRAIT, Orientation.LANDSCAPE, Orientation.PORTRAIT),
            seen
        )
    }

    @Test
    fun fileUtilitiesMeasureRenameAndSave() {
        // 2 × 1024 × 1024 bytes give 2.0, so the size is in units of 1024 × 1024 bytes.
        assertEquals(2.0, JalteZoSDKFileUtils.getRawBytesSize(ByteArray(2 * 1024 * 1024)), 0.0)
        val file = JalteZoSDKFileUtils.createTempFile(byteArrayOf(1, 2, 3))
        val renamed = JalteZoSDKFileUtils.changeExtension(file, "png")
        // Only the extension changes; the base name and the 3 bytes of content stay.
        assertEquals(file.name.substringBeforeLast('.') + ".png", renamed.name)
        assertEquals(3L, renamed.length())

        val app = RuntimeEnvironment.getApplication()
        val saved = JalteZoSDKFileUtils.saveBitmap(app, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))!!
        // The images folder sits beside filesDir, directly under the app's data directory.
        assertEquals("${app.filesDir.parentFile!!.absolutePath}/images", saved.parent)
        assertTrue(saved.name.endsWith(".png") && saved.length() > 0)
    }

    @Test
    fun rectAndBitmapHelpersKeepTheirGeometry() {
        // normalize swaps each x with its y. Left 10 and top 20 become 20 and 10; right 30 and
        // bottom 60 become 60 and 30.
        assertEquals(Rect(20, 10, 60, 30), Rect(10, 20, 30, 60).normalize())
        // Rotating by 90 within a 640×480 frame gives left = 480 − 50 = 430, right = 480 − 0 =
        // 480, and top and bottom taken from the old left 0 and right 100.
        assertEquals(Rect(430, 0, 480, 100), Rect(0, 0, 100, 50).rotate(90, 640, 480))

        val bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)
        // 50 is trimmed from each side horizontally and 40 vertically: 1000 − 100 = 900 and 800 −
        // 80 = 720.
        bitmap.cropImage(50, 40).let { assertEquals(900 to 720, it.width to it.height) }
        // Padding of 10% each side, clamped to the bitmap's edges.
        bitmap.cropImage(Rect(0, 100, 200, 200), 0f, 0.1f).let { assertEquals(220 to 120, it.width to it.height) }
        bitmap.rotate(90f).let { assertEquals(800 to 1000, it.width to it.height) }
        // Both sides are scaled by 0.4, which keeps the 4:3 aspect.
        Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).scaleDown().let { assertEquals(1600 to 1200, it.width to it.height) }
        val nv21 = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.toNV21ByteArray()
        // NV21 holds w × h luma bytes plus one V and one U byte per 2×2 block. For 4×2 that is 8 +
        // 4 = 12 bytes.
        assertEquals(12, nv21.size)
        // White maps to luma 235, the top of studio range. Both chroma bytes at index 8 and 9 are
        // the neutral 128.
        assertEquals(listOf(235, 128, 128), listOf(nv21[0], nv21[8], nv21[9]).map { it.toInt() and 0xFF })
        // For odd sizes the chroma blocks round up: 3×3 gives 9 + 2 × 2 × 2 = 17 bytes.
        assertEquals(17, Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).toNV21ByteArray().size)
        // A front camera's mirrored frame: the rect's left edge stays left of its right one.
        assertEquals(Rect(60, 0, 90, 20), JalteZoSDKTransformToScreen(100, 100, 100, 100, true).translateAndTrimRect(Rect(10, 0, 40, 20)))
    }

    @Test
    fun hasValidMrzFindsAMachineReadableLineInTheCollectedText() {
        val processor = JalteZoSDKDocumentSmartProcessor(object : JalteZoSDKDocumentSmartProcessor.ProcessorListener {
            override fun onFrameProcessed(result: DocumentProcessorResponse, frame: CameraFrame, detectedBoundingBox: Rect?, imageRotationDegrees: Int, documentQuality: DocumentQuality) {}
            override fun onFrameProcessFailed(e: Exception, waitModelDownload: Boolean) {}
        })
        // With no collected text there is no MRZ.
        assertFalse(processor.hasValidMrz())
        @Suppress("UNCHECKED_CAST")
        val collected = JalteZoSDKDocumentSmartProcessor::class.java.getDeclaredField("collectedTexts")
            .apply { isAccessible = true }.get(processor) as MutableList<Text>
        fun text(line: String) = Text(line, listOf(Text.TextBlock(listOf(Text.Line(line)))))
        collected += text("REPUBLIC OF UTOPIA")
        assertFalse(processor.hasValidMrz())
        // A 44-character line of capitals, digits and < fillers, the length of one passport
        // machine-readable line. The heading line before it is not enough to make hasValidMrz
        // true.
        collected += text("L898902C36UTO7408122F1204159ZE184226B<<<<<10")
        assertTrue(processor.hasValidMrz())
    }
}
