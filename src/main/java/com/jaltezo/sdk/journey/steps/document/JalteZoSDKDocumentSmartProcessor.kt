/*
 * Decides, frame by frame, when a camera view holds a document placed well enough to capture,
 * using ML Kit object detection, a custom image labeler for quality and Latin text recognition.
 * processFrame keeps only the newest frame, and each detector callback calls consumePendingFrame
 * to pull the next one, so one frame is in detection at a time. A detection result goes through
 * tracking (same tracking id and overlap), then placement checks, and after ten well-placed frames
 * either a timed quality assessment or text recognition at changing rotations. Mutable flags and
 * one-shot timers are shared between these callbacks and pick the response sent to the listener.
 * start must run before any frame arrives, transform must be set, and stop closes the three
 * clients.
 */
package com.jaltezo.sdk.journey.steps.document

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock

import androidx.annotation.GuardedBy

import com.google.mlkit.common.model.LocalModel
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.ObjectDetector
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.jaltezo.common.log.Log
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKTransformToScreen
import com.jaltezo.sdk.journey.common.extensions.toNV21ByteArray

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Reports one DocumentProcessorResponse per detected frame through the listener, unless the
 * processor is stopped.
 */
class JalteZoSDKDocumentSmartProcessor(private val processorListener: ProcessorListener) {

    /**
     * Callback target for every result and every ML Kit failure raised by the detectors.
     */
    interface ProcessorListener {
        /**
         * imageRotationDegrees is the capture angle chosen in notifyResult, and documentQuality is
         * only filled for QUALITY_ASSESSMENT responses.
         */
        fun onFrameProcessed(
            result: DocumentProcessorResponse,
            frame: CameraFrame,
            detectedBoundingBox: Rect?,
            imageRotationDegrees: Int,
            documentQuality: DocumentQuality
        )

        /**
         * waitModelDownload is true when the exception message contains "Waiting for".
         */
        fun onFrameProcessFailed(e: Exception, waitModelDownload: Boolean)
    }

    // Frames are only processed once a transform is set
    var transform: JalteZoSDKTransformToScreen? = null

    /**
     * Screen size from the system display metrics, read once at construction; placement and
     * centring checks compare transformed boxes against it.
     */
    private val viewWidth = Resources.getSystem().displayMetrics.widthPixels
    private val viewHeight = Resources.getSystem().displayMetrics.heightPixels

    /**
     * Created in start; calling processFrame or stop before start would touch an uninitialised
     * client.
     */
    private lateinit var objectDetector: ObjectDetector
    private lateinit var textRecognizer: TextRecognizer
    private lateinit var documentQualityChecker: ImageLabeler
    /**
     * Built once, at the size of the first frame that needs a tracker reset, then copied for each
     * later reset.
     */
    private var trackerResetBuffer: ByteArray? = null

    // Timestamps/state flags
    private var frameStartMs: Long = 0
    /**
     * Starts true, so notifyResult drops everything until start has run.
     */
    private var processorStopped = true

    // Tracking state
    private var trackingId: Int? = -1
    /**
     * Box stored when tracking (re)starts or when placement fails; well-placed frames do not
     * update it, so later boxes are compared with this anchor.
     */
    private var trackedBoundingBox: Rect? = null
    /**
     * Capped at 10; reaching 10 is what unlocks quality assessment or text recognition.
     */
    private var wellPlacedFrameCount = 0

    // Text recognition state
    private var collectingTextResults = false
    /**
     * True while a text recognition request is in flight; it also stops frameStartMs from being
     * reset, so the timing covers the whole request.
     */
    private var textVerificationActive = false
    /**
     * Set by a second text result while collecting, or by a quality period with more than 80%
     * acceptable labels; it leads to AUTO_CAPTURE.
     */
    private var autoCaptureReady = false
    /**
     * Set by the manual capture timer 3 seconds after it starts.
     */
    private var manualCaptureReady = false
    /**
     * While true, text recognition results are ignored; the timeout and resetState set it, and
     * starting a new recognition clears it.
     */
    private var textRecognitionPaused = false
    /**
     * Set when recognition gives no answer within 2.5 seconds; with ten well-placed frames it
     * allows AUTO_CAPTURE.
     */
    private var textRecognitionTimedOut = false

    // Quality assessment state
    private var qualityCheckInProgress = false
    /**
     * Only the value true turns quality assessment on; false and null both lead to text
     * recognition.
     */
    var isQualityCheckEnabled: Boolean? = false
    /**
     * Set after four 1.5-second periods fail the 80% acceptable rule; with the check enabled it
     * leads to MANUAL_CAPTURE.
     */
    private var qualityAssessmentExhausted = false
    private var documentQuality = DocumentQuality.NONE
    private var qualityLabelCount = 0
    private var acceptableLabelCount = 0
    private var qualityPeriodCount = 0

    // Timing parameters
    private var minTextLines = 5
    /**
     * Number of consecutive text results with enough lines needed before collecting starts,
     * recomputed from recognition latency.
     */
    private var requiredTextFrames = 1
    private var consecutiveTextFrames = 0

    // Rotation state
    private var rotationDegrees = 90
    private var rotationStepCount = 0
    /**
     * Cleared while consecutive good text frames are being counted, so they are all read at the
     * same angle.
     */
    private var rotationEnabled = true

    /**
     * Holds at most the two readings taken while collecting, at one angle and at that angle plus
     * 180; detectRotation and hasValidMrz read it.
     */
    private var collectedTexts = mutableListOf<Text>()

    // Frame hand-off / back-pressure
    @GuardedBy("this")
    private var pendingFrame: CameraFrame? = null
    /**
     * Non-null while a frame is in detection; processFrame starts work itself only when this is
     * null.
     */
    @GuardedBy("this")
    private var processingFrame: CameraFrame? = null

    // Timers
    private lateinit var manualCaptureTimer: Timer
    private var manualCaptureScheduled = false

    private lateinit var trackerResetTimer: Timer
    private var trackerResetScheduled = false
    /**
     * Set by the tracker reset timer; the next frame goes to resetTracker in place of detection.
     */
    private var trackerResetPending = false

    private lateinit var textLinesDecayTimer: Timer
    private var textLinesDecayScheduled = false

    private lateinit var textRecognitionTimeoutTimer: Timer
    private var textRecognitionTimeoutScheduled = false

    private lateinit var qualityAssessmentPeriodTimer: Timer
    private var qualityAssessmentScheduled = false

    /**
     * STREAM_MODE makes ML Kit keep tracking ids across frames, which the tracking check relies
     * on.
     */
    private val objectDetectorOptions = ObjectDetectorOptions.Builder()
        .setDetectorMode(ObjectDetectorOptions.STREAM_MODE)
        .enableMultipleObjects()
        .build()

    private val documentQualityModel = LocalModel.Builder()
        .setAssetFilePath("ml_models/document_quality_model_v1.0.tflite")
        .build()

    /**
     * A zero threshold with up to three results returns every class the model scores, so the best
     * one can always be picked.
     */
    private val documentQualityCheckerOptions =
        CustomImageLabelerOptions.Builder(documentQualityModel)
            .setConfidenceThreshold(0f)
            .setMaxResultCount(3)
            .build()

    /**
     * Lower-case words matched case-insensitively in detectRotation to tell which of the two
     * readings is upright.
     */
    private val documentKeywords = listOf(
        "name", "full", "birth", "father", "mother", "sex",
        "passport", "date", "nation", "licence", "license",
        "identity", "permit", "issue", "number", "card", "republic", "<<<"
    )

    /**
     * A newer frame replaces one still pending, so frames that come in during detection are
     * dropped and only the newest one waits.
     */
    fun processFrame(frame: CameraFrame) {
        synchronized(this) {
            pendingFrame = frame
            if (processingFrame == null) {
                consumePendingFrame()
            }
        }
    }

    /**
     * Clients are created fresh each time, which allows start after stop.
     */
    fun start() {
        objectDetector = ObjectDetection.getClient(objectDetectorOptions)
        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        documentQualityChecker = ImageLabeling.getClient(documentQualityCheckerOptions)
        processorStopped = false
    }

    /**
     * Clears progress and the tracker reset timer before closing the clients; callbacks still in
     * flight then find processorStopped set and send nothing.
     */
    fun stop() {
        processorStopped = true
        processingFrame = null
        resetState()
        cancelTrackerResetTimer()
        try {
            objectDetector.close()
            textRecognizer.close()
            documentQualityChecker.close()
        } catch (e: IOException) {
            Log.log("Exception while trying to close document processor! ${e.message}")
        }
    }

    /**
     * A pending tracker reset uses up this frame: it is not detected, and its callbacks just
     * continue the chain.
     */
    private fun detectFrame(frame: CameraFrame) {
        if (trackerResetPending) {
            trackerResetPending = false
            resetTracker(frame)
        } else {
            runObjectDetection(frame.getInputImage(), frame)
        }
    }

    /**
     * The detection callback picks the response with a priority chain, from manual capture down to
     * not found, and ends by pulling the next pending frame.
     */
    private fun runObjectDetection(image: InputImage, frame: CameraFrame) {
        if (!textVerificationActive) {
            frameStartMs = SystemClock.elapsedRealtime()
        }
        TraceLog("RAW_EVENT", "Document Processor processDetection")

        objectDetector.process(image)
            .addOnSuccessListener { detectedObjects ->
                TraceLog(
                    "RAW_EVENT",
                    "Document Processor processDetection OnSuccess ${detectedObjects.size}"
                )
                // Only a centred object that is not too large can be chosen; an empty list gives
                // null.
                val detectedObject = selectBestObject(detectedObjects)
                // Example: first sighting with stored id -1 fails, so the object is stored and
                // OBJECT_NOT_FOUND sent; the next frame matches, so ten well-placed frames need at
                // least eleven frames in all.
                val isTracking = detectedObject != null
                        && detectedObject.trackingId == trackingId
                        && isSameRegion(trackedBoundingBox, detectedObject.boundingBox)

                // Losing the object resets all progress and arms the 1-second tracker reset.
                if (!isTracking) {
                    updateTracking(detectedObject)
                    sendResponse(DocumentProcessorResponse.OBJECT_NOT_FOUND, frame, null)
                } else {
                    TraceLog("RAW_EVENT", "Document Processor processDetection OnSuccess detectedObject")
                    // Placement trouble also resets progress, but stores the current box as the
                    // new anchor.
                    val boundingBoxIssue = checkBoundingBoxIssue(detectedObject!!.boundingBox)
                    if (boundingBoxIssue != null) {
                        updateTracking(detectedObject)
                        sendResponse(boundingBoxIssue, frame, null)
                    } else {
                        TraceLog("RAW_EVENT", "Document Processor processDetection OnSuccess boundingBoxIssue = null")
                        // A well-placed frame stops the tracker reset from firing.
                        cancelTrackerResetTimer()
                        if (wellPlacedFrameCount < 10) wellPlacedFrameCount++

                        if (manualCaptureReady) {
                            // Manual capture comes first, once the 3-second timer has fired.
                            sendResponse(
                                DocumentProcessorResponse.MANUAL_CAPTURE,
                                frame,
                                detectedObject.boundingBox
                            )
                        } else if (isQualityCheckEnabled == true && qualityAssessmentExhausted && wellPlacedFrameCount >= 10) {
                            // Quality assessment ran out of periods, so capture is left to the
                            // user once ten well-placed frames are counted.
                            sendResponse(
                                DocumentProcessorResponse.MANUAL_CAPTURE,
                                frame,
                                detectedObject.boundingBox
                            )
                        } else if (autoCaptureReady || textRecognitionTimedOut && wellPlacedFrameCount >= 10) {
                            // The && binds tighter than ||, so autoCaptureReady alone is enough,
                            // while a timeout also needs ten well-placed frames.
                            sendResponse(
                                DocumentProcessorResponse.AUTO_CAPTURE,
                                frame,
                                detectedObject.boundingBox
                            )
                        } else if (qualityCheckInProgress) {
                            // A labeling request is still in flight, so the last known quality is
                            // reported again.
                            notifyResult(
                                DocumentProcessorResponse.QUALITY_ASSESSMENT,
                                frame,
                                null,
                                documentQuality
                            )
                        } else if (textVerificationActive) {
                            // Text recognition has not answered yet.
                            sendResponse(DocumentProcessorResponse.TEXT_VERIFICATION, frame, null)
                        } else if (wellPlacedFrameCount >= 10) {
                            // Each well-placed frame after a label result starts another labeling
                            // request, so labels pile up during the 1.5-second period.
                            if (isQualityCheckEnabled == true && !qualityAssessmentExhausted) {
                                qualityCheckInProgress = true
                                runQualityCheck(frame)
                                notifyResult(
                                    DocumentProcessorResponse.QUALITY_ASSESSMENT,
                                    frame,
                                    null,
                                    documentQuality
                                )
                            } else {
                                // Text recognition only reaches this branch when the quality check
                                // is not enabled, since the enabled and exhausted case is caught
                                // above.
                                textVerificationActive = true
                                textRecognitionPaused = false
                                // The detector's own input image is not reused; prepareInputImage
                                // builds a rotated one from the frame.
                                runTextRecognition(image, frame)
                                sendResponse(DocumentProcessorResponse.TEXT_VERIFICATION, frame, null)
                            }
                        } else {
                            // Fewer than ten well-placed frames so far.
                            sendResponse(DocumentProcessorResponse.OBJECT_NOT_FOUND, frame, null)
                        }
                    }
                }
                // Called after any recognition or labeling request has been started, so the next
                // frame's detection runs alongside them.
                consumePendingFrame()
            }
            .addOnFailureListener { e ->
                notifyFailure(e)
                consumePendingFrame()
            }
    }

    /**
     * Scores a 400x400 copy of the frame bitmap; the period timer, not this result, decides the
     * outcome of the assessment.
     */
    private fun runQualityCheck(frame: CameraFrame) {
        startQualityAssessmentTimer()
        // Needs the frame to supply a bitmap; a null here throws.
        val bitmap = Bitmap.createScaledBitmap(frame.getBitmap()!!, 400, 400, true)
        documentQualityChecker.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { labels ->
                qualityLabelCount++
                val best = labels.maxByOrNull { it.confidence }
                // With no labels the previous quality value stays, but the label still counts
                // toward the period total.
                if (best != null) {
                    // Label index 0 counts as acceptable, index 2 as low, any other index as none.
                    when (best.index) {
                        0 -> { documentQuality = DocumentQuality.ACCEPTABLE; acceptableLabelCount++ }
                        2 -> documentQuality = DocumentQuality.LOW
                        else -> documentQuality = DocumentQuality.NONE
                    }
                }
                // Clearing this lets the next well-placed frame start another labeling request.
                qualityCheckInProgress = false
            }
            .addOnFailureListener { e ->
                notifyFailure(e)
                qualityCheckInProgress = false
            }
    }

    /**
     * Arms the 2.5-second timeout; a success cancels it, and a paused state makes the result count
     * for nothing.
     */
    private fun runTextRecognition(image: InputImage, frame: CameraFrame) {
        startTextRecognitionTimeout()
        val textImage = prepareInputImage(image, frame)
        textRecognizer.process(textImage)
            .addOnSuccessListener { text ->
                cancelTextRecognitionTimeout()
                // Results that come after a timeout or a reset are ignored, but the flag below is
                // still cleared.
                if (!textRecognitionPaused) {
                    when {
                        // The second reading of the pair: this result was taken at the opposite
                        // angle, so the angle is turned back and capture is armed.
                        collectingTextResults -> {
                            if (text != null) collectedTexts.add(text)
                            // Undoes the 180-degree turn made in prepareInputImage, so
                            // rotationDegrees is again the angle of the first reading.
                            rotationDegrees = (rotationDegrees + 180) % 360
                            autoCaptureReady = true
                        }
                        // Enough lines of at least four characters, with the limit in
                        // minTextLines.
                        hasEnoughTextLines(text) -> {
                            cancelTextLinesDecayTimer()
                            // Rotation is frozen while good frames are counted, so the next reads
                            // use the same angle.
                            consecutiveTextFrames++
                            rotationEnabled = false
                            // Example: recognition done 125 ms after detection started gives
                            // 500/125 = 4 required frames.
                            updateRequiredTextFrames()
                            // The pair starts here: the first reading is stored, and rotation is
                            // turned back on so the next request is made at plus 180.
                            if (consecutiveTextFrames >= requiredTextFrames) {
                                cancelManualCaptureTimer()
                                collectedTexts.add(text!!)
                                collectingTextResults = true
                                rotationEnabled = true
                            }
                        }
                        else -> {
                            // A miss breaks the run and lets the angle keep turning by 90 degrees
                            // per request.
                            consecutiveTextFrames = 0
                            rotationEnabled = true
                            // From 5, misses at least 300 ms apart lower the limit to 4 and then
                            // 3; at 3 or fewer the 3-second manual capture timer starts.
                            if (minTextLines <= 3) startManualCaptureTimer()
                            else startTextLinesDecayTimer()
                        }
                    }
                }
                // A result or a failure clears this flag, so the detection loop reports
                // TEXT_VERIFICATION until recognition has answered.
                textVerificationActive = false
            }
            .addOnFailureListener { e ->
                notifyFailure(e)
                textVerificationActive = false
            }
    }

    // Rotates the frame for the next text recognition attempt
    private fun prepareInputImage(image: InputImage, frame: CameraFrame): InputImage {
        // When not collecting, each call turns the angle by 90 degrees (90, 180, 270, 0); when
        // collecting, it turns by 180 to read the document the other way up.
        if (rotationEnabled) {
            when {
                collectingTextResults -> {
                    rotationDegrees = (rotationDegrees + 180) % 360
                }
                !collectingTextResults && rotationStepCount >= 0 -> {
                    rotationDegrees = (rotationDegrees + 90) % 360
                }
            }
            // rotationStepCount goes back to 0 after every increment, so the branch above always
            // runs when not collecting.
            if (++rotationStepCount >= 0) rotationStepCount = 0
        }
        // The frame is rebuilt at the chosen angle, so the detector's orientation does not carry
        // over.
        return frame.getInputImage(rotationDegrees)
    }

    /**
     * Drops all capture progress, and adopts the new tracking id and box when an object is
     * present.
     */
    private fun updateTracking(detectedObject: DetectedObject?) {
        resetState()
        if (detectedObject != null) {
            trackingId = detectedObject.trackingId
            trackedBoundingBox = detectedObject.boundingBox
        }
        // Only one reset timer runs; repeated calls within the second do not push it back.
        startTrackerResetTimer()
    }

    /**
     * The detector gets a new, unfilled bitmap of the frame's size, turned to NV21 with rotation
     * 90, in place of the frame; the result is dropped.
     */
    private fun resetTracker(frame: CameraFrame) {
        TraceLog("RAW_EVENT", "Document Processor resetTracker")
        if (trackerResetBuffer == null) {
            val bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
            trackerResetBuffer = bitmap.toNV21ByteArray()
        }
        // A copy is handed to the detector so the stored buffer is never passed out itself.
        val buffer = trackerResetBuffer!!.copyOf()

        objectDetector.process(
            InputImage.fromByteArray(
                buffer,
                frame.width,
                frame.height,
                90,
                InputImage.IMAGE_FORMAT_NV21
            )
        )
            .addOnSuccessListener {
                consumePendingFrame()
            }
            .addOnFailureListener { e ->
                notifyFailure(e)
                consumePendingFrame()
            }
    }

    /**
     * Brings every capture stage back to its starting values and cancels the stage timers;
     * tracking id, anchor box and tracker reset are left alone.
     */
    private fun resetState() {
        autoCaptureReady = false
        manualCaptureReady = false
        textRecognitionPaused = true
        textRecognitionTimedOut = false
        collectingTextResults = false
        qualityCheckInProgress = false
        documentQuality = DocumentQuality.NONE
        qualityLabelCount = 0
        acceptableLabelCount = 0
        qualityPeriodCount = 0
        qualityAssessmentExhausted = false
        minTextLines = 5
        cancelTextLinesDecayTimer()
        cancelTextRecognitionTimeout()
        cancelQualityAssessmentTimer()
        rotationDegrees = 90
        cancelManualCaptureTimer()
        wellPlacedFrameCount = 0
        rotationStepCount = 0
        requiredTextFrames = 1
        consecutiveTextFrames = 0
        collectedTexts.clear()
    }

    /**
     * All responses pass through here; the rotation sent depends on the response.
     */
    private fun notifyResult(
        result: DocumentProcessorResponse,
        frame: CameraFrame,
        detectedBoundingBox: Rect?,
        documentQuality: DocumentQuality
    ) {
        // Drops results from callbacks that finish after stop.
        if (processorStopped) return

        val imageRotation = when (result) {
            DocumentProcessorResponse.MANUAL_CAPTURE -> {
                // A box wider than tall gives 90 degrees, any other box or a null box gives 180.
                if (detectedBoundingBox != null && detectedBoundingBox.width() > detectedBoundingBox.height()) 90 else 180
            }
            DocumentProcessorResponse.AUTO_CAPTURE -> {
                if (collectingTextResults) {
                    // After a pair of readings, the keyword check picks between the two angles
                    // read.
                    detectRotation()
                } else {
                    if (detectedBoundingBox != null && detectedBoundingBox.width() > detectedBoundingBox.height()) 90 else 180
                }
            }
            else -> rotationDegrees
        }
        processorListener.onFrameProcessed(
            result = result,
            frame = frame,
            detectedBoundingBox = detectedBoundingBox,
            imageRotationDegrees = imageRotation,
            documentQuality = documentQuality
        )
    }

    /**
     * Synchronized on the instance, like processFrame, so the pending and processing slots change
     * together.
     */
    @Synchronized
    private fun consumePendingFrame() {
        val frame = pendingFrame
        // processingFrame becomes null when nothing was pending or the frame is not processed,
        // which lets the next processFrame call start work at once; otherwise the listeners call
        // back here to continue the chain.
        processingFrame = pendingFrame
        pendingFrame = null

        // A copy is detected, so the caller may reuse or release its frame.
        if (frame != null && !processorStopped && transform != null) {
            // Process a copy of the frame
            detectFrame(frame.deepCopy())
        } else {
            // A frame that is not processed must not hold up the next one.
            processingFrame = null
        }
    }

    /**
     * One-shot; further calls do nothing until cancelManualCaptureTimer clears the flag.
     */
    private fun startManualCaptureTimer() {
        if (!manualCaptureScheduled) {
            manualCaptureTimer = Timer()
            manualCaptureTimer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the timer's thread; the detection callback reads the flag on the
                    // next well-placed frame.
                    manualCaptureReady = true
                }
            }, 3_000)
            manualCaptureScheduled = true
        }
    }

    /**
     * Fires 1 second after tracking is lost or placement fails, unless a well-placed frame cancels
     * it first.
     */
    private fun startTrackerResetTimer() {
        if (!trackerResetScheduled) {
            trackerResetTimer = Timer()
            trackerResetTimer.schedule(object : TimerTask() {
                override fun run() {
                    trackerResetTimer.cancel()
                    // Acted on by detectFrame when the next frame is consumed.
                    trackerResetPending = true
                    trackerResetScheduled = false
                }
            }, 1_000)
            trackerResetScheduled = true
        }
    }

    /**
     * Checks the labels gathered over 1.5 seconds and starts itself again for up to four periods.
     */
    private fun startQualityAssessmentTimer() {
        if (!qualityAssessmentScheduled) {
            qualityAssessmentScheduled = true
            qualityAssessmentPeriodTimer = Timer()
            qualityAssessmentPeriodTimer.schedule(object : TimerTask() {
                override fun run() {
                    // The share must be above 0.8: 4 acceptable out of 5 is exactly 0.8 and fails.
                    if (qualityLabelCount > 0 && acceptableLabelCount.toFloat() / qualityLabelCount > 0.8f) {
                        autoCaptureReady = true
                    } else {
                        qualityPeriodCount++
                        acceptableLabelCount = 0
                        qualityLabelCount = 0
                        // After four failed periods, the timer is not restarted and its scheduled
                        // flag stays set until resetState cancels it.
                        if (qualityPeriodCount >= 4) {
                            qualityAssessmentExhausted = true
                        } else {
                            qualityAssessmentPeriodTimer.cancel()
                            qualityAssessmentScheduled = false
                            // Clearing the flag first is what lets this call schedule the next
                            // period.
                            startQualityAssessmentTimer()
                        }
                    }
                }
            }, 1_500)
        }
    }

    /**
     * One-shot: each schedule lowers minTextLines by one, and only another failed text result
     * schedules it again.
     */
    private fun startTextLinesDecayTimer() {
        if (!textLinesDecayScheduled) {
            textLinesDecayTimer = Timer()
            textLinesDecayTimer.schedule(object : TimerTask() {
                override fun run() {
                    textLinesDecayTimer.cancel()
                    // Lowers the number of lines a result needs, so later results pass more
                    // easily.
                    minTextLines--
                    textLinesDecayScheduled = false
                }
            }, 300)
            textLinesDecayScheduled = true
        }
    }

    /**
     * If no result comes within 2.5 seconds, results are ignored from then on and the timeout case
     * in the detection chain can trigger auto capture.
     */
    private fun startTextRecognitionTimeout() {
        if (!textRecognitionTimeoutScheduled) {
            textRecognitionTimeoutTimer = Timer()
            textRecognitionTimeoutTimer.schedule(object : TimerTask() {
                override fun run() {
                    textRecognitionPaused = true
                    textRecognitionTimedOut = true
                }
            }, 2_500)
            textRecognitionTimeoutScheduled = true
        }
    }

    /**
     * Fast recognition asks for more consecutive frames, slow recognition for fewer, so the wait
     * lasts about 500 ms.
     */
    private fun updateRequiredTextFrames() {
        val imageDelay = SystemClock.elapsedRealtime() - frameStartMs
        // Example: 40 ms gives 12.5, rounded to 13 and capped at 10; 2000 ms gives 0.25, rounded
        // to 0 and raised to 1.
        requiredTextFrames = max(1, min((500 / imageDelay.toDouble()).roundToInt(), 10))
    }

    /**
     * Each cancel clears its scheduled flag so the matching start can create a new Timer;
     * cancelling when nothing is scheduled does nothing.
     */
    private fun cancelManualCaptureTimer() {
        if (manualCaptureScheduled) {
            manualCaptureScheduled = false
            manualCaptureTimer.cancel()
            manualCaptureTimer.purge()
        }
    }

    private fun cancelQualityAssessmentTimer() {
        if (qualityAssessmentScheduled) {
            qualityAssessmentPeriodTimer.cancel()
            qualityAssessmentPeriodTimer.purge()
            qualityAssessmentScheduled = false
        }
    }

    private fun cancelTextLinesDecayTimer() {
        if (textLinesDecayScheduled) {
            textLinesDecayScheduled = false
            textLinesDecayTimer.cancel()
            textLinesDecayTimer.purge()
        }
    }

    private fun cancelTextRecognitionTimeout() {
        if (textRecognitionTimeoutScheduled) {
            textRecognitionTimeoutScheduled = false
            textRecognitionTimeoutTimer.cancel()
            textRecognitionTimeoutTimer.purge()
        }
    }

    /**
     * Also clears a reset that has fired but not yet been used, so a well-placed frame cancels it
     * fully.
     */
    private fun cancelTrackerResetTimer() {
        trackerResetPending = false
        if (trackerResetScheduled) {
            trackerResetScheduled = false
            trackerResetTimer.cancel()
            trackerResetTimer.purge()
        }
    }

    /**
     * Counts lines of four or more characters across all blocks and stops at minTextLines; null or
     * blank text fails.
     */
    private fun hasEnoughTextLines(text: Text?): Boolean {
        if (text != null && !text.text.isBlank()) {
            var count = 0
            for (block in text.textBlocks) {
                for (line in block.lines) {
                    if (line.text.length >= 4 && ++count >= minTextLines) return true
                }
            }
        }
        return false
    }

    /**
     * Works in screen coordinates after the transform; the size check is made before the edge
     * check, so FAR wins over OUT_OF_BORDER.
     */
    private fun checkBoundingBoxIssue(boundingBox: Rect): DocumentProcessorResponse? {
        val transformedBox = transform!!.translateAndTrimRect(boundingBox)
        val verticalMargin = viewHeight * 0f
        val horizontalMargin = viewWidth * 0f
        val issueCount =
            (if (transformedBox.top <= verticalMargin) 1 else 0) +
                    (if (transformedBox.bottom >= viewHeight - verticalMargin) 1 else 0) +
                    (if (transformedBox.left <= horizontalMargin) 1 else 0) +
                    (if (transformedBox.right >= viewWidth - horizontalMargin) 1 else 0)

        // Example on a 1080x2400 screen: an 800x900 box covers 720000/2592000 = 0.28 of the
        // screen, below 0.31, so FAR.
        if (((transformedBox.width() * transformedBox.height()).toFloat() / (viewWidth * viewHeight)).toDouble() < 0.31) {
            return DocumentProcessorResponse.FAR
        }
        // One touched edge is allowed; two or more give OUT_OF_BORDER.
        if (issueCount > 1) return DocumentProcessorResponse.OUT_OF_BORDER
        return null
    }

    private fun sendResponse(
        result: DocumentProcessorResponse,
        frame: CameraFrame,
        detectedBoundingBox: Rect?,
        documentQuality: DocumentQuality = DocumentQuality.NONE
    ) {
        notifyResult(
            result = result,
            frame = frame,
            detectedBoundingBox = detectedBoundingBox,
            documentQuality = documentQuality
        )
    }

    /**
     * Intersection over union of two boxes after ordering their edges, true at 0.8 or more.
     */
    private fun isSameRegion(bbox1: Rect?, bbox2: Rect?): Boolean {
        if (bbox1 == null || bbox2 == null) return false
        val bbox1Left = min(bbox1.left, bbox1.right)
        val bbox1Right = max(bbox1.left, bbox1.right)
        val bbox2Left = min(bbox2.left, bbox2.right)
        val bbox2Right = max(bbox2.left, bbox2.right)
        val bbox1Top = min(bbox1.top, bbox1.bottom)
        val bbox1Bottom = max(bbox1.top, bbox1.bottom)
        val bbox2Top = min(bbox2.top, bbox2.bottom)
        val bbox2Bottom = max(bbox2.top, bbox2.bottom)
        val interLeft = max(bbox1Left, bbox2Left)
        val interRight = min(bbox1Right, bbox2Right)
        val interTop = max(bbox1Top, bbox2Top)
        val interBottom = min(bbox1Bottom, bbox2Bottom)
        // Boxes that do not overlap never match; boxes that only touch give a zero area and fail
        // too.
        if (interRight < interLeft || interBottom < interTop) return false
        val interArea = (interRight - interLeft) * (interBottom - interTop)
        val union = (bbox1Right - bbox1Left) * (bbox1Bottom - bbox1Top) +
                (bbox2Right - bbox2Left) * (bbox2Bottom - bbox2Top) - interArea
        // Example: (0,0,100,100) and (10,0,110,100) share 9000 of 11000, which is 0.82, so they
        // match.
        return interArea.toFloat() / union >= 0.8
    }

    /**
     * Picks the largest object whose centre lies near the screen centre and whose box covers at
     * most 90% of the screen; no match gives null.
     */
    private fun selectBestObject(detectedObjects: List<DetectedObject?>): DetectedObject? {
        if (detectedObjects.isEmpty()) return null

        val screenCenterX = viewWidth * 0.5f
        val screenCenterY = viewHeight * 0.5f
        // Example on a 1080x2400 screen: the centre x must lie in 432..648 and the centre y in
        // 840..1560.
        val epsilonX = viewWidth * 0.1f
        val epsilonY = viewHeight * 0.15f
        val screenArea = viewWidth * viewHeight

        var bestObject: DetectedObject? = null
        var maxArea = 0f

        for (obj in detectedObjects) {
            val transformedBox = transform!!.translateAndTrimRect(obj!!.boundingBox)
            val area = transformedBox.height().toFloat() * transformedBox.width()

            val isCenterX = transformedBox.exactCenterX() in
                    (screenCenterX - epsilonX)..(screenCenterX + epsilonX)
            val isCenterY = transformedBox.exactCenterY() in
                    (screenCenterY - epsilonY)..(screenCenterY + epsilonY)

            // The strict > keeps the first of two objects of equal area.
            if (isCenterX && isCenterY && area / screenArea <= 0.9 && area > maxArea) {
                maxArea = area
                bestObject = obj
            }
        }
        return bestObject
    }

    /**
     * Public check over the stored readings: one line that passes any test is enough.
     */
    fun hasValidMrz(): Boolean {
        if (collectedTexts.isEmpty()) return false
        for (text in collectedTexts) {
            for (block in text.textBlocks) {
                for (line in block.lines) {
                    val normalized = normalizeMrzText(line.text)
                    if (normalized.contains("<<<<") ||
                        idCardMrzRegex.matches(normalized) ||
                        mrzDataLineRegex.matches(normalized) ||
                        mrzOptionalLineRegex.matches(normalized) ||
                        passportMrzRegex.matches(normalized) ||
                        mrzLine2Regex.matches(normalized)
                    ) return true
                }
            }
        }
        return false
    }

    /**
     * All whitespace is removed first, so patterns are checked against a line with no spaces.
     */
    private fun normalizeMrzText(text: String) =
        text.replace("\\s".toRegex(), "")
            .replace("«", "<<")
            .replace("e", "<")
            .replace("c", "<")
            .replace("<K<", "<<<", ignoreCase = true)
            .replace("<K\\\\$".toRegex(), "<<")

    /**
     * Uses the first reading that contains a keyword: the first one keeps rotationDegrees, the
     * second adds 180; fewer than two readings or no keyword keeps rotationDegrees.
     */
    private fun detectRotation(): Int {
        if (collectedTexts.size < 2) return rotationDegrees
        collectedTexts.forEachIndexed { index, text ->
            if (documentKeywords.any { text.text.contains(it, ignoreCase = true) }) {
                // return from inside forEachIndexed leaves detectRotation itself, because the
                // lambda is inline.
                return if (index == 0) rotationDegrees else (rotationDegrees + 180) % 360
            }
        }
        return rotationDegrees
    }

    /**
     * Logs the error and passes it on; the frame chain is continued by the caller, not here.
     */
    private fun notifyFailure(e: Exception) {
        // A "Waiting for" message means the model is not ready yet.
        val waitModelDownload = if (e.message.isNullOrEmpty()) {
            false
        } else {
            e.message!!.contains("Waiting for")
        }
        Log.log("Processor Failed! ${e.message}")
        processorListener.onFrameProcessFailed(e, waitModelDownload)
    }

    /**
     * Shared patterns, compiled once for hasValidMrz.
     */
    companion object {
        val idCardMrzRegex = "([A|C|I][A-Z0-9<])([A-Z]{3})([A-Z0-9<]{31})".toRegex()
        val mrzDataLineRegex = "([0-9]{6})([0-9])([M|F|X|<])([0-9]{6})([0-9])([A-Z]{3})([A-Z0-9<]{11})([0-9])".toRegex()
        val mrzOptionalLineRegex = "([A-Z0-9<]{30})".toRegex()
        val passportMrzRegex = "(P[A-Z0-9<])([A-Z]{3})([A-Z0-9<]{39})".toRegex()
        val mrzLine2Regex = "([A-Z0-9<]{9})([0-9])([A-Z]{3})([0-9]{6})([0-9])([M|F|X|<])([0-9]{6})([0-9])([A-Z0-9<]{14})([0-9])([0-9])".toRegex()
    }
}
