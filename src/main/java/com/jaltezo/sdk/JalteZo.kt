/*
 * Public entry to an SDK whose state lives in one object. A start or resume call records mode,
 * definition id, reference number and locale in shared fields and then loads server and
 * white-label config for that definition. AUTO mode then opens the journey activity, while DYNAMIC
 * mode calls the dynamic journey repository and leaves the host to open single steps with
 * startStep or upload files with uploadFileStep. Errors found here go to journeyCallback, so it
 * must be set before the calls it should hear about. All coroutines run in MainScope, so the
 * callbacks this object calls from them run on the main thread.
 */
package com.jaltezo.sdk

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.jaltezo.common.Constants
import com.jaltezo.common.ServerUtils
import com.jaltezo.common.WhiteLabel
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.data.JalteZoDynamicJourneyRepository
import com.jaltezo.sdk.data.RemoteJalteZoRepository
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JalteZoSDKMessages
import com.jaltezo.sdk.data.models.JourneyInfo
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.data.models.StepResult
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.common.JalteZoSDKDeviceMetadataHelper
import com.jaltezo.sdk.journey.common.JalteZoSDKFileUtils
import com.jaltezo.sdk.journey.common.JourneyMode
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Answers [JalteZo.initialize]. */
interface JalteZoInitializeCallback {
    fun onInitialized()
    fun onError(error: JalteZoSDKError)
}

/**
 * Receives journey outcomes; onError also reports this object's own precondition failures, such as
 * a start before initialize or an oversized upload.
 */
interface JalteZoJourneyCallback {
    fun onJourneyStarted(journeyInfo: JourneyInfo)
    fun onJourneyResumed(journeyInfo: JourneyInfo)
    fun onJourneyCompleted(journeyInfo: JourneyInfo, isSuccess: Boolean)
    fun onError(error: JalteZoSDKError)
}

/** DYNAMIC mode only: a step's capture, then the server's result for it. */
interface JalteZoStepCallback {
    fun onStepCaptured(stepId: String, bitmap: Bitmap?)
    fun onStepResult(stepId: String, stepResult: StepResult?)
}

/**
 * The SDK's entry point. AUTO mode runs the whole journey on the journey screen; DYNAMIC mode
 * starts the journey with no screen and the host starts each step by id.
 */
object JalteZo {
    /**
     * While null, every start, resume and step call reports SDK_NOT_INITIALIZED and does nothing
     * else.
     */
    internal var authorizationToken: String? = null
    /**
     * Not assigned in this object; reading it before something assigns it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var journeyInfo: JourneyInfo
    internal var journeySteps: List<Step.ProcessingStep>? = null
    /**
     * Starts as AUTO, so step calls are refused until a DYNAMIC start or resume has passed setUp.
     */
    internal var journeyMode = JourneyMode.AUTO
    internal var journeyDefinitionId = ""
    internal var referenceNo: String? = null
    internal var locale: String? = null
    /**
     * Set only by startStep and cleared by every setUp; journeyIntent passes it as the "stepId"
     * extra, so a whole AUTO journey gets null.
     */
    private var stepId: String? = null

    @JvmStatic
    var journeyCallback: JalteZoJourneyCallback? = null

    @JvmStatic
    var stepCallback: JalteZoStepCallback? = null

    /**
     * Coroutines run on the main dispatcher with a supervisor job, so one failed launch does not
     * cancel the others.
     */
    private val scope = MainScope()

    /** Trades the client key for the token every later request sends. */
    @JvmStatic
    fun initialize(clientKey: String, callback: JalteZoInitializeCallback) {
        Log.recordMethod()
        // Only the empty string is rejected up front; a blank key still goes to the server.
        if (clientKey.isEmpty()) {
            callback.onError(
                JalteZoSDKError(JalteZoErrorCode.INVALID_PARAMETERS, JalteZoSDKMessages.INVALID_PARAMETERS)
            )
            return
        }
        scope.launch {
            try {
                // Only JalteZoSDKError is turned into onError; onInitialized follows only when
                // initializeSDK returns normally.
                RemoteJalteZoRepository().initializeSDK(clientKey)
                callback.onInitialized()
            } catch (e: JalteZoSDKError) {
                callback.onError(e)
            }
        }
    }

    /** AUTO mode: opens the journey screen, whose view model starts the journey. */
    @JvmStatic
    @JvmOverloads
    fun startJourney(context: Context, journeyDefinitionId: String, referenceNo: String? = null, locale: String? = null) {
        // When there is no token, setUp has already reported the error and returns null, so
        // nothing else happens.
        val token = setUp(JourneyMode.AUTO, journeyDefinitionId, referenceNo, locale) ?: return
        scope.launch {
            // The activity is started only after loadConfig returns, so it opens with this
            // definition's API and white-label setup in place.
            loadConfig(token)
            context.startActivity(journeyIntent(context))
        }
    }

    /** DYNAMIC mode: starts a journey with no screen; onJourneyStarted gives its id. */
    @JvmStatic
    @JvmOverloads
    fun startDynamicJourney(context: Context, journeyDefinitionId: String, referenceNo: String? = null, locale: String? = null) {
        val token = setUp(JourneyMode.DYNAMIC, journeyDefinitionId, referenceNo, locale) ?: return
        scope.launch {
            loadConfig(token)
            try {
                // Any exception is wrapped, with its message, as INTERNAL_ERROR on
                // journeyCallback.
                JalteZoDynamicJourneyRepository.invokeStartJourney(JalteZoSDKDeviceMetadataHelper.getJourneyMetadata(context))
            } catch (e: Exception) {
                journeyCallback?.onError(JalteZoSDKError(JalteZoErrorCode.INTERNAL_ERROR, e.message))
            }
        }
    }

    /** DYNAMIC mode: resumes a journey started before; onJourneyResumed answers. */
    @JvmStatic
    @JvmOverloads
    fun resumeDynamicJourney(journeyDefinitionId: String, journeyId: String, locale: String? = null) {
        // referenceNo is stored as null on resume, since setUp keeps whatever it is given.
        val token = setUp(JourneyMode.DYNAMIC, journeyDefinitionId, null, locale) ?: return
        scope.launch {
            loadConfig(token)
            try {
                JalteZoDynamicJourneyRepository.invokeResumeJourney(journeyId)
            } catch (e: Exception) {
                journeyCallback?.onError(JalteZoSDKError(JalteZoErrorCode.INTERNAL_ERROR, e.message))
            }
        }
    }

    /** DYNAMIC mode: opens the journey screen on one step of the journey. */
    @JvmStatic
    fun startStep(context: Context, stepId: String) {
        // Refused with onError when not initialized or not in DYNAMIC mode, and the step id is
        // stored only after that check passes.
        if (!isDynamicJourney()) return
        this.stepId = stepId
        // journeyIntent reads the stepId field just set, so the activity opens on this step.
        context.startActivity(journeyIntent(context))
    }

    /** DYNAMIC mode: submits a file for a step; onStepResult answers. */
    @JvmStatic
    fun uploadFileStep(stepId: String, data: ByteArray) {
        if (!isDynamicJourney()) return
        // The size check runs synchronously before any coroutine, so a file that is too large gets
        // FILE_TOO_LARGE and is never handed to the repository.
        if (JalteZoSDKFileUtils.getRawBytesSize(data) > Constants.MAX_UPLOAD_FILE_SIZE_MB) {
            journeyCallback?.onError(JalteZoSDKError(JalteZoErrorCode.FILE_TOO_LARGE, JalteZoSDKMessages.FILE_TOO_LARGE))
            return
        }
        // Returns at once without awaiting the launch, so any answer arrives later.
        scope.launch { JalteZoDynamicJourneyRepository.uploadFileStep(stepId, data) }
    }

    /** Closes the journey screen and opens a new one (CLEAR_TOP recreates it). */
    internal fun restartJourney(context: Context) {
        // Keeps the current stepId extra, so a restart in DYNAMIC mode reopens the same step.
        context.startActivity(journeyIntent(context).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * NEW_TASK lets the intent start from an application or other non-activity context.
     */
    private fun journeyIntent(context: Context) =
        Intent(context, JalteZoSDKJourneyActivity::class.java)
            .putExtra("stepId", stepId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Returns the token for loadConfig, or null after reporting SDK_NOT_INITIALIZED; the journey
     * fields are overwritten only on success, so a refused start leaves the earlier journey's
     * settings intact.
     */
    private fun setUp(mode: JourneyMode, journeyDefinitionId: String, referenceNo: String?, locale: String?): String? {
        val token = authorizationToken
        if (token == null) {
            journeyCallback?.onError(JalteZoSDKError(JalteZoErrorCode.SDK_NOT_INITIALIZED, JalteZoSDKMessages.SDK_NOT_INITIALIZED))
            return null
        }
        journeyMode = mode
        this.journeyDefinitionId = journeyDefinitionId
        this.referenceNo = referenceNo
        this.locale = locale
        // Clears a step left by an earlier startStep so a new journey does not open on it.
        stepId = null
        return token
    }

    /**
     * The base API for this definition and token is set up before white-label, and both read the
     * fields setUp has just stored.
     */
    private suspend fun loadConfig(token: String) {
        ServerUtils.initializeBaseAPI(journeyDefinitionId, token)
        WhiteLabel.initialize(journeyDefinitionId, locale, token)
    }

    private fun isDynamicJourney(): Boolean {
        // The token is checked first: with no token the error is SDK_NOT_INITIALIZED even in
        // DYNAMIC mode, and with a token in AUTO mode it is ACTION_NOT_SUPPORTED.
        val error = when {
            authorizationToken == null ->
                JalteZoSDKError(JalteZoErrorCode.SDK_NOT_INITIALIZED, JalteZoSDKMessages.SDK_NOT_INITIALIZED)
            journeyMode != JourneyMode.DYNAMIC ->
                JalteZoSDKError(JalteZoErrorCode.ACTION_NOT_SUPPORTED, JalteZoSDKMessages.ACTION_NOT_SUPPORTED)
            else -> return true
        }
        journeyCallback?.onError(error)
        return false
    }
}
