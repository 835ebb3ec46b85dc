/*
 * Runs ML Kit face detection on camera frames and drives a selfie liveness sequence. It first
 * checks that the face sits inside an on-screen oval, then steps through the configured blink or
 * smile actions, and finally waits for open eyes before reporting auto capture. Frames enter
 * through processFrame, which keeps at most one pending frame and one processing frame under the
 * object lock; each detection result calls processPendingFrame to pull the next frame. start must
 * run before the first frame so the detector exists. Two java.util.Timer tasks, one for the action
 * timeout and one for the post-action countdown, change the same state fields from their own timer
 * threads.
 */
package com.jaltezo.sdk.journey.steps.selfie

import android.graphics.Rect
import android.graphics.RectF
import androidx.annotation.GuardedBy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKTransformToScreen
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The listener may be null; frames are still analysed, but no result is delivered.
 */
class SelfieSmartProcessor(private val listener: ProcessorListener?) {
    interface ProcessorListener {
        /**
         * successfulAction is true only for reports from onActionSucceeded; detectedBoundingBox is
         * null for FAIL and when no face was found.
         */
        fun onFrameProcessed(
            result: SelfieProcessorResponse, currentActionType: Step.SelfieActionType?,
            frame: CameraFrame, detectedBoundingBox: Rect?, successfulAction: Boolean
        )

        /**
         * waitModelDownload is true when the error message contains "Waiting for"; frame
         * processing then continues, otherwise it halts.
         */
        fun onFrameProcessFailed(e: Exception, waitModelDownload: Boolean)
    }

    /**
     * resetState and the timeout task dereference this with !! and read selfieActions[0], so it
     * needs at least one action before a frame without a face arrives or stop runs.
     */
    var stepSelfieActionsDefinition: Step.SelfieActionsDefinition? = null
    /**
     * Maps detector image coordinates to screen coordinates so contours can be compared with
     * ovalRectangle; frames are not analysed while this is null.
     */
    var transform: JalteZoSDKTransformToScreen? = null
    var ovalRectangle: RectF? = null
    /**
     * Starts true; while true, notifyListener drops every result, and processPendingFrame discards
     * frames.
     */
    private var stopped: Boolean = true

    /**
     * processFrame overwrites any frame still waiting, so only the newest frame is analysed next.
     */
    @GuardedBy("this")
    private var pendingFrame: CameraFrame? = null

    @GuardedBy("this")
    private var processingFrame: CameraFrame? = null
    /**
     * Set only by a failure without the "Waiting for" message; after that, the failure callback
     * stops pulling pending frames.
     */
    private var failed: Boolean = false
    private var actionInProgress: Boolean = false
    private var actionIndex: Int = 0
    /**
     * Counts blink stages from 0 to 3; see checkAction.
     */
    private var blinkPhase: Int = 0
    private var noFaceFrames: Int = 0
    private var allActionsDone: Boolean = false
    private var autoCapture: Boolean = false
    private var faceBoundingBox: Rect? = null
    private lateinit var faceDetector: FaceDetector
    private var currentAction: Step.SelfieAction? = null
    /**
     * Counts how many times failedActionsCount reached maxFailedActions; passing retryCount sets
     * retriesExceeded, which no code here clears.
     */
    private var failedRetries: Int = 0
    private var retriesExceeded: Boolean = false
    private var failedActionsCount: Int = 0
    /**
     * These flags record whether each lateinit Timer exists and is running, so the cancel helpers
     * never touch an uninitialised timer.
     */
    private var actionTimerActive: Boolean = false
    private lateinit var actionTimeoutTimer: Timer
    private var postActionsTimerActive: Boolean = false
    private lateinit var postSelfieActionsTimer: Timer
    /**
     * Contours feed the oval check, and classification supplies the eye-open and smiling
     * probabilities; 0.3 is the minimum face width relative to the image width.
     */
    private val detectorOptions = FaceDetectorOptions.Builder()
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setMinFaceSize(0.3f)
        .build()

    internal enum class SelfieRequestStatus {
        WAIT,
        SUCCESS,
        FAIL
    }

    /**
     * A cancelled Timer cannot schedule again, so the start helpers always build a new Timer.
     */
    private fun cancelActionTimeout() {
        if (actionTimerActive) {
            actionTimerActive = false
            actionTimeoutTimer.cancel()
            actionTimeoutTimer.purge()
        }
    }

    private fun cancelPostSelfieActionsTimer() {
        if (postActionsTimerActive) {
            postActionsTimerActive = false
            postSelfieActionsTimer.cancel()
            postSelfieActionsTimer.purge()
        }
    }

    // Intersection over union of two boxes; 0 when they do not overlap or a box is missing.
    private fun iou(bbox1: Rect?, bbox2: Rect?): Float {
        if (bbox1 != null && bbox2 != null) {
            // Normalising the edges lets boxes with swapped left/right or top/bottom still yield a
            // positive area.
            val bbox1Left = min(bbox1.left, bbox1.right)
            val bbox1Right = max(bbox1.left, bbox1.right)
            val bbox2Left = min(bbox2.left, bbox2.right)
            val bbox2Right = max(bbox2.left, bbox2.right)
            val bbox1Top = min(bbox1.top, bbox1.bottom)
            val bbox1Bottom = max(bbox1.top, bbox1.bottom)
            val bbox2Top = min(bbox2.top, bbox2.bottom)
            val bbox2Bottom = max(bbox2.top, bbox2.bottom)
            val xA = max(bbox1Left, bbox2Left)
            val yA = max(bbox1Top, bbox2Top)
            val xB = min(bbox1Right, bbox2Right)
            val yB = min(bbox1Bottom, bbox2Bottom)
            // Boxes that only touch give an intersection of 0; for example, (0,0,10,10) and
            // (5,0,15,10) give 50 / (100 + 100 - 50) ≈ 0.33.
            if (xB >= xA && yB >= yA) {
                val intersection = (xB - xA) * (yB - yA)
                val area1 = (bbox1Right - bbox1Left) * (bbox1Bottom - bbox1Top)
                val area2 = (bbox2Right - bbox2Left) * (bbox2Bottom - bbox2Top)
                return intersection / (area1 + area2 - intersection).toFloat()
            }
        }
        return 0f
    }

    private fun validateFace(ovalBbox: RectF?, contours: List<FaceContour>?): SelfieProcessorResponse? {
        if (contours == null || contours.isEmpty() || ovalBbox == null) return SelfieProcessorResponse.OBJECT_NOT_FOUND

        // Builds the image-space box enclosing every contour point before it is translated to the
        // screen.
        var maxX = 0f
        var minX = Float.MAX_VALUE
        var maxY = 0f
        var minY = Float.MAX_VALUE
        for (faceContour in contours) {
            for (point in faceContour.points) {
                if (point.x > maxX) maxX = point.x
                if (point.x < minX) minX = point.x
                if (point.y > maxY) maxY = point.y
                if (point.y < minY) minY = point.y
            }
        }

        val faceRight = transform!!.translateX(maxX)
        val faceLeft = transform!!.translateX(minX)
        // Scaling y by 0.97 and 1.03 stretches the box vertically in proportion to its distance
        // from the image top; for example, minY 200 becomes 194.
        val faceTop = transform!!.translateY(minY * 0.97f)
        val faceBottom = transform!!.translateY(maxY * 1.03f)

        // A looser threshold while an action runs keeps head movement during a blink or smile from
        // failing the check.
        val minOvalOverFaceIoU = if (actionInProgress) 0.49f else 0.54f
        val faceArea = abs((faceRight - faceLeft) * (faceBottom - faceTop))
        val ovalArea = ovalBbox.width() * ovalBbox.height()
        // For example, a 300x400 face in a 400x500 oval gives 120000 / 200000 = 0.6, which passes
        // 0.54; a ratio above 1.25 means too close.
        if (faceArea / ovalArea < minOvalOverFaceIoU) return SelfieProcessorResponse.TOO_FAR
        if (faceArea / ovalArea > 1.25f) return SelfieProcessorResponse.TOO_CLOSE

        val parsedOvalBbox = Rect()
        // roundOut rounds outward to the smallest integer Rect that contains the oval.
        ovalBbox.roundOut(parsedOvalBbox)
        val faceBbox = Rect(faceLeft.toInt(), faceTop.toInt(), faceRight.toInt(), faceBottom.toInt())

        if (iou(parsedOvalBbox, faceBbox) < minOvalOverFaceIoU) return SelfieProcessorResponse.NOT_ALIGNED

        // null means the face fits the oval, so detectFaces goes on with the action logic.
        return null
    }

    private fun onActionSucceeded(frame: CameraFrame, boundingBox: Rect?) {
        cancelActionTimeout()

        // After the last action, the index wraps to 0 and allActionsDone routes later frames into
        // the post-action countdown in detectFaces.
        actionIndex++
        if (actionIndex >= stepSelfieActionsDefinition!!.selfieActions.size) {
            actionIndex = 0
            allActionsDone = true
            notifyListener(SelfieProcessorResponse.COMPLETED, null, frame, boundingBox, true)
        } else {
            currentAction = stepSelfieActionsDefinition!!.selfieActions[actionIndex]
            notifyListener(SelfieProcessorResponse.PERFORM_ACTION, currentAction!!.type, frame, boundingBox, true)
        }
    }

    private fun onProcessFailure(e: Exception) {
        Log.log("Processor Failed! " + e.message)

        // A message containing "Waiting for" is treated as the detector not being ready yet, so
        // failed stays false and the next frame is still processed.
        if (!e.localizedMessage.isNullOrEmpty() && e.localizedMessage!!.contains("Waiting for")) {
            listener?.onFrameProcessFailed(e, true)
            return
        }

        failed = true
        listener?.onFrameProcessFailed(e, false)
    }

    private fun notifyListener(
        result: SelfieProcessorResponse, currentActionType: Step.SelfieActionType?,
        frame: CameraFrame, detectedBoundingBox: Rect?, successfulAction: Boolean = false
    ) {
        if (stopped) return
        listener?.onFrameProcessed(result, currentActionType, frame, detectedBoundingBox, successfulAction)
    }

    private fun detectFaces(image: InputImage, frame: CameraFrame) {
        // process is asynchronous; the state below is read and changed inside its callbacks, after
        // this method has returned.
        faceDetector.process(image)
            .addOnSuccessListener { faces: List<Face>? ->
                if (faces.isNullOrEmpty()) {
                    // Losing the face throws away all action progress, but failure and retry
                    // counters survive because resetState does not touch them.
                    resetState()
                    notifyListener(SelfieProcessorResponse.OBJECT_NOT_FOUND, null, frame, null)
                } else {
                    faceBoundingBox = faces[0].boundingBox
                    // Oval validation is skipped until currentAction is set; a frame that has a
                    // face but no action only selects the first action in the last branch and
                    // reports nothing.
                    val ovalResponse = if (currentAction != null) {
                        validateFace(
                            ovalRectangle!!,
                            faces[0].allContours
                        )
                    } else null


                    // The branches below are ordered by priority: auto capture, exceeded retries,
                    // oval problems, completed actions, then the current action.
                    if (autoCapture) {
                        notifyListener(SelfieProcessorResponse.AUTO_CAPTURE, null, frame, faceBoundingBox)
                    } else if (retriesExceeded) {
                        notifyListener(SelfieProcessorResponse.ACTIONS_RETRIES_EXCEEDED, null, frame, faceBoundingBox)
                    } else if (ovalResponse != null) {
                        resetState()
                        notifyListener(ovalResponse, null, frame, faceBoundingBox)
                    } else if (allActionsDone) {
                        // startPostActionsTimer does nothing if the timer already runs;
                        // updatePostActionsTimer restarts the 500 ms countdown whenever eyes are
                        // not open, so capture needs half a second of open eyes.
                        actionInProgress = true
                        startPostActionsTimer()
                        for (face in faces) {
                            updatePostActionsTimer(face)
                        }
                        notifyListener(SelfieProcessorResponse.COMPLETED, null, frame, faceBoundingBox)
                    } else if (noFaceFrames < 0) {
                        noFaceFrames++
                        notifyListener(SelfieProcessorResponse.OBJECT_NOT_FOUND, null, frame, faceBoundingBox)
                    } else if (currentAction != null) {
                        actionInProgress = true
                        // The timeout starts only once per action, so it is measured from the
                        // first frame that works on that action.
                        startActionTimeout(currentAction!!.timeout)
                        // Every detected face is checked, so a frame with several faces can notify
                        // more than once and advance several actions.
                        for (face in faces) {
                            checkAction(face, frame)
                        }
                    } else if (stepSelfieActionsDefinition != null && stepSelfieActionsDefinition!!.selfieActions.size > 0) {
                        currentAction = stepSelfieActionsDefinition!!.selfieActions[0]
                    }
                }

                // Pulls the next frame whatever the result was, keeping the single-frame chain
                // going.
                processPendingFrame()
            }
            .addOnFailureListener { e: Exception ->
                onProcessFailure(e)
                // After a failure that is not "Waiting for", processingFrame stays set, so later
                // processFrame calls only replace pendingFrame and no detection runs.
                if (!failed) processPendingFrame()
            }
    }

    private fun processCapturedFrame(frame: CameraFrame) {
        val image = frame.getInputImage()
        // In this branch, processPendingFrame is not called, so processingFrame stays set and
        // later frames are no longer analysed.
        if (retriesExceeded) notifyListener(
            SelfieProcessorResponse.ACTIONS_RETRIES_EXCEEDED, null, frame,
            faceBoundingBox
        )
        else detectFaces(image, frame)
    }

    /**
     * Shares the object lock with processFrame, so the pendingFrame and processingFrame handoff
     * cannot interleave with a new frame.
     */
    @Synchronized
    private fun processPendingFrame() {
        // Clearing processingFrame when nothing is pending, or the frame is not analysed, lets the
        // next processFrame call start detection immediately.
        processingFrame = pendingFrame
        pendingFrame = null
        if (processingFrame != null) {
            if (!stopped && transform != null && ovalRectangle != null) {
                processCapturedFrame(processingFrame!!.deepCopy())
            } else {
                processingFrame = null
            }
        }
    }

    /**
     * Resets only per-sequence progress; failedActionsCount, failedRetries and retriesExceeded
     * persist across resets.
     */
    private fun resetState() {
        actionInProgress = false
        allActionsDone = false
        autoCapture = false
        actionIndex = 0
        currentAction = stepSelfieActionsDefinition!!.selfieActions[actionIndex]
        blinkPhase = 0
        noFaceFrames = 0
        cancelActionTimeout()
        cancelPostSelfieActionsTimer()
    }

    @Synchronized
    fun processFrame(frame: CameraFrame) {
        pendingFrame = frame
        // A non-null processingFrame means a detection is in flight, and its callback will take
        // this frame later.
        if (processingFrame == null) {
            processPendingFrame()
        }
    }

    private fun startActionTimeout(delay: Long) {
        if (actionTimerActive) return

        actionTimeoutTimer = Timer()
        // Runs on the timer thread. Each expiry counts a failed action and restarts the blink.
        // After maxFailedActions expiries, the sequence returns to the first action and uses up
        // one retry. For example, with maxFailedActions 3 and retryCount 2, the ninth expiry makes
        // failedRetries 3 and sets retriesExceeded.
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                if (actionTimerActive) {
                    actionTimeoutTimer.cancel()
                    failedActionsCount++
                    blinkPhase = 0

                    if (failedActionsCount >= stepSelfieActionsDefinition!!.maxFailedActions) {
                        actionIndex = 0
                        failedActionsCount = 0

                        currentAction = stepSelfieActionsDefinition!!.selfieActions[actionIndex]
                        failedRetries++
                        if (failedRetries > stepSelfieActionsDefinition!!.retryCount)
                            retriesExceeded = true
                    }
                    // Clearing the flag lets the next frame that reaches the action branch start a
                    // fresh timeout.
                    actionTimerActive = false
                }
            }
        }
        actionTimeoutTimer.schedule(timerTask, delay)
        actionTimerActive = true
    }

    private fun startPostActionsTimer() {
        if (postActionsTimerActive) return
        postSelfieActionsTimer = Timer()
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                if (postActionsTimerActive) {
                    postSelfieActionsTimer.cancel()
                    autoCapture = true
                    postActionsTimerActive = false
                }
            }
        }
        // Auto capture fires 500 ms after the last restart; the next frame with a face then
        // reports AUTO_CAPTURE.
        postSelfieActionsTimer.schedule(timerTask, 500L)
        postActionsTimerActive = true
    }

    private fun checkAction(face: Face, frame: CameraFrame) {
        val type = currentAction!!.type
        // FAIL remains the result for an action type other than blink or smile, or when the needed
        // probability is missing.
        var result = SelfieRequestStatus.FAIL

        if (type === Step.SelfieActionType.Blink
            && face.leftEyeOpenProbability != null && face.rightEyeOpenProbability != null
        ) {
            // Blink phases: eyes open, then closed, then open again.
            if ((blinkPhase == 0 || blinkPhase >= 2)
                && face.leftEyeOpenProbability!! > 0.7 && face.rightEyeOpenProbability!! > 0.7
            ) {
                blinkPhase++
            }
            if (blinkPhase == 1
                && face.leftEyeOpenProbability!! < 0.3 && face.rightEyeOpenProbability!! < 0.3
            ) {
                blinkPhase++
            }
            if (blinkPhase >= 3) {
                result = SelfieRequestStatus.SUCCESS
                blinkPhase = 0
            } else {
                result = SelfieRequestStatus.WAIT
            }
        } else if (type === Step.SelfieActionType.Smile && face.smilingProbability != null) {
            // Any frame with smiling probability above 0.7 succeeds at once; otherwise the frame
            // reports PERFORM_ACTION again.
            result =
                if (face.smilingProbability!! > 0.7) SelfieRequestStatus.SUCCESS else SelfieRequestStatus.WAIT
        }

        when (result) {
            SelfieRequestStatus.SUCCESS -> onActionSucceeded(frame, face.boundingBox)
            SelfieRequestStatus.WAIT -> notifyListener(
                SelfieProcessorResponse.PERFORM_ACTION, type, frame,
                face.boundingBox
            )

            SelfieRequestStatus.FAIL -> notifyListener(SelfieProcessorResponse.FAIL, null, frame, null)
        }
    }

    fun start() {
        // A new detector client is made on each start; stop closes it, so start must come before
        // stop.
        faceDetector = FaceDetection.getClient(detectorOptions)
        stopped = false
    }

    fun stop() {
        stopped = true
        // Clearing processingFrame lets a later start and processFrame begin detection at once.
        processingFrame = null
        resetState()
        try {
            faceDetector.close()
        } catch (e: IOException) {
            Log.log("Exception while trying to close document processor! " + e.message)
        }
    }

    // Restarts the auto-capture countdown unless both eyes are open.
    private fun updatePostActionsTimer(face: Face) {
        if (face.leftEyeOpenProbability != null && face.rightEyeOpenProbability != null
            && face.leftEyeOpenProbability!! > 0.7 && face.rightEyeOpenProbability!! > 0.7
        )
            return

        // Cancel then start gives a full new 500 ms countdown, because startPostActionsTimer
        // returns early while a timer is active.
        cancelPostSelfieActionsTimer()
        startPostActionsTimer()
    }

    companion object
}
