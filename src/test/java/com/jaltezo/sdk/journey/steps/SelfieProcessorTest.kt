/*
 * Tests the selfie processor directly with front-camera frames turned 270 degrees. setUp gives it
 * a transform onto a view the size of the upright frame, and a fixed oval. Each test then loads an
 * actions definition from JSON and starts the processor. feed returns the listener's next result,
 * or null. Every test spends its first face frame before asserting, and any processing failure is
 * rethrown as an assertion error.
 */
package com.jaltezo.sdk.journey.steps

import android.graphics.Rect
import android.graphics.RectF
import com.google.gson.Gson
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKTransformToScreen
import com.jaltezo.sdk.journey.steps.selfie.SelfieProcessorResponse
import com.jaltezo.sdk.journey.steps.selfie.SelfieProcessorResponse.ACTIONS_RETRIES_EXCEEDED
import com.jaltezo.sdk.journey.steps.selfie.SelfieProcessorResponse.AUTO_CAPTURE
import com.jaltezo.sdk.journey.steps.selfie.SelfieProcessorResponse.COMPLETED
import com.jaltezo.sdk.journey.steps.selfie.SelfieProcessorResponse.NOT_ALIGNED
import com.jaltezo.sdk.journey.steps.selfie.SelfieProcessorResponse.OBJECT_NOT_FOUND
import com.jaltezo.sdk.journey.steps.selfie.SelfieProcessorResponse.PERFORM_ACTION
import com.jaltezo.sdk.journey.steps.selfie.SelfieProcessorResponse.TOO_CLOSE
import com.jaltezo.sdk.journey.steps.selfie.SelfieProcessorResponse.TOO_FAR
import com.jaltezo.sdk.journey.steps.selfie.SelfieSmartProcessor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

/**
 * The selfie processor's oval, blink/smile, timeout and retry rules on drawn front-camera frames.
 * The view is the upright frame's size, so the oval below lies where the centred face is drawn.
 */
@RunWith(RobolectricTestRunner::class)
class SelfieProcessorTest {
    /**
     * action is the action that was current when the frame was judged, or null when there is none.
     */
    private class Result(val response: SelfieProcessorResponse, val action: Step.SelfieActionType?)

    private val results = mutableListOf<Result>()
    private val processor = SelfieSmartProcessor(object : SelfieSmartProcessor.ProcessorListener {
        override fun onFrameProcessed(result: SelfieProcessorResponse, currentActionType: Step.SelfieActionType?, frame: CameraFrame, detectedBoundingBox: Rect?, successfulAction: Boolean) {
            results.add(Result(result, currentActionType))
        }

        override fun onFrameProcessFailed(e: Exception, waitModelDownload: Boolean) = throw AssertionError(e)
    })

    /**
     * With the defaults the face is 300x400 and centred at (240,320) of the 480x640 upright frame,
     * filling the oval exactly.
     */
    private fun face(rx: Int = 150, ry: Int = 200, cx: Int = 240, eyesOpen: Boolean = true, smiling: Boolean = false) =
        Frames.nv21(270, luma = Frames.face(cx, 320, rx, ry, eyesOpen, smiling))

    private fun actions(json: String) {
        // Gson fills the definition from the JSON keys; the tests use timeouts in milliseconds, as
        // the 200 ms case shows.
        processor.stepSelfieActionsDefinition = Gson().fromJson(json, Step.SelfieActionsDefinition::class.java)
        processor.start()
    }

    @Before
    fun setUp() {
        processor.transform = JalteZoSDKTransformToScreen(Frames.UPRIGHT_WIDTH, Frames.UPRIGHT_HEIGHT, Frames.HEIGHT, Frames.WIDTH, true)
        // A 300x400 oval centred at (240,320), the outline of the default face.
        processor.ovalRectangle = RectF(90f, 120f, 390f, 520f)
    }

    @After
    fun tearDown() = processor.stop()

    /** The result of one frame, or null when the frame gives none (the first face only picks the action). */
    private fun feed(nv21: ByteArray, waitMs: Long = 3000): Result? {
        val seen = results.size
        processor.processFrame(CameraFrame(ByteBuffer.wrap(nv21), Frames.WIDTH, Frames.HEIGHT, 270))
        // Null when no result arrives within waitMs.
        return if (Frames.idleUntil(waitMs) { results.size > seen }) results.last() else null
    }

    @Test
    fun theFaceMustFillTheOval() {
        actions("""{"retry_count":1,"max_failed_actions":2,"actions":[{"type":"selfie_blink","timeout":10000}]}""")
        // 500 ms is enough to see that the first face gives no result.
        assertEquals(null, feed(face(), 500))

        // A 180x240 face counts as too far and a 400x520 face as too close.
        assertEquals(TOO_FAR, feed(face(rx = 90, ry = 120))!!.response)
        assertEquals(TOO_CLOSE, feed(face(rx = 200, ry = 260))!!.response)
        // Close to the oval's size but moved 90 pixels off centre.
        assertEquals(NOT_ALIGNED, feed(face(cx = 330, rx = 140))!!.response)
        assertEquals(PERFORM_ACTION, feed(face())!!.response)
        assertEquals(OBJECT_NOT_FOUND, feed(Frames.nv21(270) { _, _ -> Frames.BACKGROUND })!!.response)
    }

    @Test
    fun aFrameBeforeTheOvalIsPlacedDoesNotHoldUpTheNextOnes() {
        // No oval yet: the frame has to be dropped without blocking the ones that follow.
        processor.ovalRectangle = null
        actions("""{"retry_count":1,"max_failed_actions":2,"actions":[{"type":"selfie_blink","timeout":10000}]}""")
        assertEquals(null, feed(face(), 200))

        processor.ovalRectangle = RectF(90f, 120f, 390f, 520f)
        // The first frame after the oval is set picks the action, so its result is not checked.
        feed(face(), 500)
        assertEquals(PERFORM_ACTION, feed(face())!!.response)
    }

    @Test
    fun blinkThenSmileThenOpenEyesCaptureByThemselves() {
        actions("""{"retry_count":1,"max_failed_actions":2,"actions":[{"type":"selfie_blink","timeout":10000},{"type":"selfie_smile","timeout":10000}]}""")
        feed(face(), 500)

        assertEquals(PERFORM_ACTION, feed(face())!!.response)
        // Closed eyes complete the blink; this result still names Blink, and the results after it
        // name Smile.
        assertEquals(Step.SelfieActionType.Blink, feed(face(eyesOpen = false))!!.action)
        // Open eyes with a neutral mouth leave the smile pending.
        assertEquals(Step.SelfieActionType.Smile, feed(face())!!.action)
        assertEquals(Step.SelfieActionType.Smile, feed(face())!!.action)
        assertEquals(COMPLETED, feed(face(smiling = true))!!.response)
        assertEquals(COMPLETED, feed(face())!!.response)
        // After the actions are completed, open eyes held long enough trigger the capture; the 700
        // ms sleep covers that wait.
        Thread.sleep(700)
        assertEquals(AUTO_CAPTURE, feed(face())!!.response)
    }

    @Test
    fun actionsNotDoneInTimeUseUpTheRetries() {
        // No retries and one allowed failure, with a 200 ms timeout for the smile.
        actions("""{"retry_count":0,"max_failed_actions":1,"actions":[{"type":"selfie_smile","timeout":200}]}""")
        feed(face(), 500)

        assertEquals(PERFORM_ACTION, feed(face())!!.response)
        // 400 ms passes the 200 ms timeout with no smile; with retry_count 0, that failure uses up
        // the retries.
        Thread.sleep(400)
        assertEquals(ACTIONS_RETRIES_EXCEEDED, feed(face())!!.response)
    }
}
