/*
 * Tests the document processor directly, with no screen. Each test feeds NV21 frames drawn by
 * Frames into processFrame and reads what the listener reports into results or failures. feed
 * waits on the main looper for a new entry and sends the frame at most twice. start and stop
 * bracket every test. transform relates the camera frame, turned 90 degrees, to the device
 * display.
 */
package com.jaltezo.sdk.journey.steps

import android.content.res.Resources
import android.graphics.Rect
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKTransformToScreen
import com.jaltezo.sdk.journey.steps.document.DocumentProcessorResponse
import com.jaltezo.sdk.journey.steps.document.DocumentProcessorResponse.AUTO_CAPTURE
import com.jaltezo.sdk.journey.steps.document.DocumentProcessorResponse.FAR
import com.jaltezo.sdk.journey.steps.document.DocumentProcessorResponse.MANUAL_CAPTURE
import com.jaltezo.sdk.journey.steps.document.DocumentProcessorResponse.OBJECT_NOT_FOUND
import com.jaltezo.sdk.journey.steps.document.DocumentProcessorResponse.OUT_OF_BORDER
import com.jaltezo.sdk.journey.steps.document.DocumentProcessorResponse.TEXT_VERIFICATION
import com.jaltezo.sdk.journey.steps.document.DocumentQuality
import com.jaltezo.sdk.journey.steps.document.JalteZoSDKDocumentSmartProcessor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

/** The document processor's box, tracking, capture and MRZ rules on drawn frames. */
@RunWith(RobolectricTestRunner::class)
class DocumentProcessorTest {
    /**
     * Keeps only what the assertions use: the response, the detected box (null when none) and the
     * rotation reported with it.
     */
    private class Result(val response: DocumentProcessorResponse, val box: Rect?, val rotation: Int)

    private val results = mutableListOf<Result>()
    /**
     * Each failure together with its waitModelDownload flag, in the order reported.
     */
    private val failures = mutableListOf<Pair<Exception, Boolean>>()
    private val processor = JalteZoSDKDocumentSmartProcessor(object : JalteZoSDKDocumentSmartProcessor.ProcessorListener {
        override fun onFrameProcessed(result: DocumentProcessorResponse, frame: CameraFrame, detectedBoundingBox: Rect?, imageRotationDegrees: Int, documentQuality: DocumentQuality) {
            results.add(Result(result, detectedBoundingBox, imageRotationDegrees))
        }

        override fun onFrameProcessFailed(e: Exception, waitModelDownload: Boolean) {
            failures.add(e to waitModelDownload)
        }
    })
    /**
     * Upright this spans 48..432 of 480 pixels across and 160..480 of 640 down: a well-placed box
     * 384 wide and 320 tall.
     */
    private val placed = Frames.nv21(90, luma = Frames.document(0.1f, 0.25f, 0.9f, 0.75f))

    @Before
    fun start() {
        val display = Resources.getSystem().displayMetrics
        // The camera size is passed height first, 480 by 640, which is the upright size of a frame
        // turned 90 degrees.
        processor.transform = JalteZoSDKTransformToScreen(display.widthPixels, display.heightPixels, Frames.HEIGHT, Frames.WIDTH, false)
        processor.start()
    }

    @After
    fun stop() = processor.stop()

    /** A frame the processor spends on resetting its tracker gives no result: the camera's next one does. */
    private fun feed(nv21: ByteArray): Result {
        // The count is taken before sending, so an older result is never mistaken for this frame's
        // answer.
        val seen = results.size
        for (attempt in 1..2) {
            // ByteBuffer.wrap shares the array without copying; 90 is passed as the frame's
            // rotation.
            processor.processFrame(CameraFrame(ByteBuffer.wrap(nv21), Frames.WIDTH, Frames.HEIGHT, 90))
            // Each attempt waits 1.5 s; if both attempts stay silent, the test fails.
            if (Frames.idleUntil(1500) { results.size > seen }) return results.last()
        }
        throw AssertionError("no result")
    }

    @Test
    fun boxRules() {
        // A uniform background has nothing to detect.
        assertEquals(OBJECT_NOT_FOUND, feed(Frames.nv21(90) { _, _ -> Frames.BACKGROUND }).response)
        // A box is judged only once it is tracked, from its second frame on.
        val far = Frames.nv21(90, luma = Frames.document(0.35f, 0.4f, 0.65f, 0.6f))
        // This first sighting only starts tracking, so its result is dropped.
        feed(far)
        assertEquals(FAR, feed(far).response)
        // Spans the full upright width, 0 to 480 pixels, so the box touches both side edges.
        val edgeToEdge = Frames.nv21(90, luma = Frames.document(0f, 0.2f, 1f, 0.8f))
        feed(edgeToEdge)
        assertEquals(OUT_OF_BORDER, feed(edgeToEdge).response)
    }

    @Test
    fun tenTrackedFramesStartTheTextCheckAndADriftStartsTheCountOver() {
        // Five frames of the placed document, then eleven of the moved one, give 16 responses.
        val responses = (1..5).map { feed(placed).response }.toMutableList()
        // Moved down so that its box overlaps the tracked one by less than 0.8, still well placed.
        val moved = Frames.nv21(90, luma = Frames.document(0.1f, 0.36f, 0.9f, 0.86f))
        responses += (1..11).map { feed(moved).response }

        // Only the sixteenth response, the eleventh moved frame, is TEXT_VERIFICATION, so the five
        // earlier frames did not carry over into the count after the drift.
        assertEquals(List(15) { OBJECT_NOT_FOUND } + TEXT_VERIFICATION, responses)
    }

    @Test
    fun aFrameWhileStoppedDoesNotHoldUpTheFramesAfterTheRestart() {
        // A frame sent while the processor is stopped must not leave it busy after start.
        processor.stop()
        processor.processFrame(CameraFrame(ByteBuffer.wrap(placed), Frames.WIDTH, Frames.HEIGHT, 90))
        processor.start()
        assertEquals(OBJECT_NOT_FOUND, feed(placed).response)
    }

    /** Feeds [nv21] until the processor answers [response], for at most 10 s. */
    private fun feedUntil(response: DocumentProcessorResponse, nv21: ByteArray): Result {
        // Feeds until the response matches or 10 s pass; the last result is returned either way,
        // so the caller's assert reports what was actually seen.
        var last = feed(nv21)
        val end = System.currentTimeMillis() + 10_000
        while (last.response != response && System.currentTimeMillis() < end) last = feed(nv21)
        return last
    }

    @Test
    fun withoutReadableTextAWideDocumentEndsInManualCaptureTurned90() {
        // The placed document carries no text, so the text check can never succeed.
        val last = feedUntil(MANUAL_CAPTURE, placed)

        assertEquals(MANUAL_CAPTURE, last.response)
        assertEquals(90, last.rotation)
        // Drawn 384x320 upright, the box stays wider than tall.
        assertTrue(last.box!!.width() > last.box!!.height())
        assertFalse(processor.hasValidMrz())

        // The document is taken away: once it is back, it is tracked and judged afresh.
        feed(Frames.nv21(90) { _, _ -> Frames.BACKGROUND })
        // Right after the document returns, the first two responses come while it is being tracked
        // again, and neither is MANUAL_CAPTURE.
        assertFalse((1..2).map { feed(placed).response }.contains(MANUAL_CAPTURE))
    }

    @Test
    fun aCardsTextGivesAutoCaptureUprightWithItsMrzAndAKeywordTurnsACardUpsideDown() {
        val lines = listOf("IDENTITY CARD", "REPUBLIC OF UTOPIA", "NAME ANNA MARIA", "BORN 12.08.1974")
        // With this last line the capture records a valid MRZ, which is asserted below.
        var last = feedUntil(AUTO_CAPTURE, Frames.nv21(90, luma = Frames.card(lines + "IDUTOD231458907<<<<<<<<<<<<<<<")))
        assertEquals(AUTO_CAPTURE, last.response)
        assertEquals(90, last.rotation)
        assertTrue(processor.hasValidMrz())

        feed(Frames.nv21(90) { _, _ -> Frames.BACKGROUND }) // the card is taken away: its texts are dropped
        // The same lines, drawn turned by 180 degrees and with no MRZ line. The reported rotation
        // becomes 270, a half turn past the 90 of the upright card.
        last = feedUntil(AUTO_CAPTURE, Frames.nv21(90, luma = Frames.card(lines + "VALID UNTIL 2031", upsideDown = true)))
        assertEquals(AUTO_CAPTURE, last.response)
        assertEquals(270, last.rotation)
        assertFalse(processor.hasValidMrz())
    }

    @Test
    fun qualityCheckWaitsForTheLabellingModule() {
        // Set before the frames; eleven tracked frames of the placed document reach the quality
        // check, which reports a failure while it waits for its model.
        processor.isQualityCheckEnabled = true
        repeat(11) { feed(placed) }

        assertTrue(Frames.idleUntil { failures.isNotEmpty() })
        assertTrue(failures[0].first.message!!.startsWith("Waiting for"))
        assertTrue(failures[0].second)
    }

    @Test
    fun mrzLines() {
        // The last assertion shows that the second-line pattern refuses the same line with one
        // character fewer.
        assertTrue(JalteZoSDKDocumentSmartProcessor.passportMrzRegex.matches("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<"))
        assertTrue(JalteZoSDKDocumentSmartProcessor.mrzLine2Regex.matches("L898902C36UTO7408122F1204159ZE184226B<<<<<10"))
        assertFalse(JalteZoSDKDocumentSmartProcessor.mrzLine2Regex.matches("L898902C36UTO7408122F1204159ZE184226B<<<<<1"))
    }
}
