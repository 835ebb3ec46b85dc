/*
 * Sends the SDK's journey calls to the backend as multipart POST requests through Fuel, turning
 * each callback-based request into a suspend function with suspendCoroutine. Results go into
 * global JalteZo state that later calls read: initializeSDK stores the authorization token that
 * every other request sends as a Bearer header, and starting or resuming a journey stores the
 * journeyInfo whose journeyId both processStep overloads send. So initializeSDK must run first,
 * and a journey must be started or resumed before any step is processed. Gson parses response
 * bodies into the model types, and failures resume the caller with an exception.
 */
package com.jaltezo.sdk.data

import android.graphics.Bitmap
import com.github.kittinunf.fuel.core.BlobDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.core.requests.upload
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.common.Constants
import com.jaltezo.common.log.Log
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JalteZoSDKMessages
import com.jaltezo.sdk.data.models.InitializeSDKResponse
import com.jaltezo.sdk.data.models.JourneyInfo
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.journey.common.constant.JpegCompress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Reader
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Apart from currentRequest, it holds no instance state; everything it reads or writes across
 * calls lives on JalteZo.
 */
class RemoteJalteZoRepository : JalteZoRepository {
    /**
     * Only the processStep overload that takes caller image bytes assigns this, so only that
     * request can be cancelled through it. It is never reset to null, so after that request
     * completes it still refers to the finished request.
     */
    override var currentRequest: CancellableRequest? = null

    /**
     * Sends the caller's token unchanged in the authorization header, with no "Bearer " prefix.
     * The token the server returns is the one later requests prefix with "Bearer".
     */
    override suspend fun initializeSDK(authToken: String): InitializeSDKResponse {
        Log.recordMethod()

        // suspendCoroutine is not cancellable. If the calling coroutine is cancelled, the HTTP
        // request still runs, and the callback resumes the continuation exactly once, on success
        // or on failure.
        return suspendCoroutine { cont ->
            Constants.INITIALIZE_SDK_URL
                .httpPost()
                .timeout(Constants.HTTP_REQUEST_TIMEOUT) //  milliseconds
                .timeoutRead(Constants.HTTP_REQUEST_TIMEOUT)
                .upload()
                .header("authorization", authToken)
                .response(object : ResponseDeserializable<InitializeSDKResponse> {
                    // Gson reads the whole body straight from the Reader into
                    // InitializeSDKResponse. The same pattern repeats for Step in every other call
                    // here.
                    override fun deserialize(reader: Reader): InitializeSDKResponse {
                        val gson = Gson()
                        return gson.fromJson(
                            reader,
                            object : TypeToken<InitializeSDKResponse>() {}.type
                        )
                    }
                }) { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            // A 401 becomes JalteZoSDKError code 33 with a credentials message. Any
                            // other failure keeps the HTTP status code and message from the
                            // response.
                            if (result.error.response.statusCode == 401) {
                                cont.resumeWithException(
                                    JalteZoSDKError(
                                        JalteZoErrorCode.WRONG_CREDENTIALS,
                                        JalteZoSDKMessages.WRONG_CREDENTIALS
                                    )
                                )
                            } else {
                                cont.resumeWithException(
                                    JalteZoSDKError(
                                        result.error.response.statusCode,
                                        result.error.response.responseMessage
                                    )
                                )
                            }

                        }

                        is Result.Success -> {
                            // The token is stored before cont.resume. By the time the suspended
                            // call returns, later requests in this class already send it.
                            JalteZo.authorizationToken = result.value.authorizationToken
                            cont.resume(result.value)
                        }
                    }
                }
        }
    }

    /**
     * Sends the journey id as the single form field "journey_id". InlineDataPart takes the value
     * first and the field name second. The response is a full Step, but the method returns only
     * part of it.
     */
    override suspend fun invokeResumeJourney(
        journeyId: String
    ): Step.ProcessingStep {
        Log.recordMethod()

        return suspendCoroutine { cont ->
            Constants.RESUME_JOURNEY_URL
                .httpPost()
                .timeout(Constants.HTTP_REQUEST_TIMEOUT) //  milliseconds
                .timeoutRead(Constants.HTTP_REQUEST_TIMEOUT)
                .upload()
                .add { InlineDataPart(journeyId, "journey_id") }
                .header("authorization", "Bearer ${JalteZo.authorizationToken}")
                .response(object : ResponseDeserializable<Step> {
                    override fun deserialize(reader: Reader): Step {
                        val gson = Gson()
                        return gson.fromJson(reader, object : TypeToken<Step>() {}.type)
                    }
                }) { _, _, result ->
                    when (result) {

                        is Result.Failure -> {
                            // The error is traced and logged, and the original FuelError is
                            // rethrown unchanged, so callers see Fuel's exception type rather than
                            // JalteZoSDKError.
                            TraceLog(
                                "resumeJourney",
                                "resumeJourney error responseObject ${result.error.message} "
                            )
                            Log.log(result.error)
                            cont.resumeWithException(result.error)
                        }

                        is Result.Success -> {
                            TraceLog(
                                "resumeJourney",
                                "resumeJourney responseObject ${result.value.journeyId} "
                            )
                            // journeyInfo is rebuilt from the journeyId in the response, not from
                            // the journeyId argument. This is the id that processStep later sends.
                            JalteZo.journeyInfo =
                                JourneyInfo(result.value.journeyId)

                            // If the response has no journeyState, journeySteps becomes null,
                            // which replaces any steps stored earlier.
                            JalteZo.journeySteps = result.value.journeyState?.steps
                            // The listener runs on Fuel's callback thread before the caller
                            // resumes. The UninitializedPropertyAccessException catch means that
                            // if a property read here has not yet been set, the notification is
                            // silently skipped and the call still succeeds.
                            try {
                                JalteZo.journeyCallback?.onJourneyResumed(JalteZo.journeyInfo)
                            } catch (e: UninitializedPropertyAccessException) { }

                            // Only the processing step goes back to the caller. The rest of the
                            // Step is kept in JalteZo state.
                            cont.resume(result.value.processingStep)
                        }
                    }
                }
        }
    }




    /**
     * Sends the journey definition id, the app metadata serialized by Gson into one JSON string
     * field, and the response version. userId and locale are added only when set. For example,
     * with referenceNo null and locale "en", the form has four fields: journeyDefId, app_metadata,
     * response_version and locale.
     */
    override suspend fun invokeStartJourney(responseVersion: String,appMetadata: HashMap<String,String>): Step.ProcessingStep {
        Log.recordMethod()

        return suspendCoroutine { cont ->
            var request = Constants.START_JOURNEY_URL
                .httpPost()
                .timeout(Constants.HTTP_REQUEST_TIMEOUT) //  milliseconds
                .timeoutRead(Constants.HTTP_REQUEST_TIMEOUT)
                .upload()
                .add { InlineDataPart(JalteZo.journeyDefinitionId, "journeyDefId") }
                .add { InlineDataPart(Gson().toJson(appMetadata), "app_metadata") }
                .add { InlineDataPart(responseVersion, "response_version") }
            // Copying the shared JalteZo property into a local val lets Kotlin smart-cast it to
            // non-null. A mutable property could not be smart-cast this way.
            val referenceNo = JalteZo.referenceNo
            if(referenceNo != null){
                // add returns the request, so the result is reassigned to keep the optional part
                // in the request that is sent.
                request = request.add { InlineDataPart(referenceNo, "userId") }
            }
            val locale = JalteZo.locale
            if(locale != null){
                request = request.add { InlineDataPart(locale, "locale") }
            }
            request.header("authorization", "Bearer ${JalteZo.authorizationToken}")
                .response(object : ResponseDeserializable<Step> {
                    override fun deserialize(reader: Reader): Step {
                        val gson = Gson()
                        return gson.fromJson(reader, object : TypeToken<Step>() {}.type)
                    }
                }) { _, _, result ->
                    when (result) {

                        is Result.Failure -> {
                            TraceLog(
                                "journeyId333",
                                "startJourney error responseObject journeyId333 ${result.error.message} "
                            )
                            Log.log(result.error)
                            cont.resumeWithException(result.error)
                        }

                        is Result.Success -> {
                            TraceLog(
                                "journeyId333",
                                "startJourney responseObject journeyId333 ${result.value.journeyId} "
                            )
                            // This success path updates the same state as resume, but it notifies
                            // onJourneyStarted instead of onJourneyResumed.
                            JalteZo.journeyInfo =
                                JourneyInfo(result.value.journeyId)

                            JalteZo.journeySteps = result.value.journeyState?.steps
                            try {
                                JalteZo.journeyCallback?.onJourneyStarted(JalteZo.journeyInfo)
                            } catch (e: UninitializedPropertyAccessException) { }
                            cont.resume(result.value.processingStep)
                        }
                    }
                }
        }
    }

    /**
     * Uploads the caller's image bytes as the "image" part. The part "imageName" is built from the
     * step type and id; for stepId 3 and a type whose string is X, it is "X_3". stepType.name
     * fills "stepType", while the template uses toString, so the two match unless the enum
     * overrides toString.
     */
    override suspend fun processStep(
        stepId: Int,
        stepType: Step.StepType,
        image: ByteArray,
        additionalData: String,
        responseVersion: String
    ): Step {
        Log.recordMethod()

        return suspendCoroutine { cont ->
            val inputStream = ByteArrayInputStream(image)
            // Storing the request lets other code cancel it through currentRequest. A cancellation
            // reaches the callback as a failure wrapping an InterruptedException.
            currentRequest = Constants.PROCESS_STEP_URL
                .httpPost()
                .timeout(Constants.HTTP_REQUEST_TIMEOUT) //  milliseconds
                .timeoutRead(Constants.HTTP_REQUEST_TIMEOUT)
                .header("authorization", "Bearer ${JalteZo.authorizationToken}")
                .upload()
                .add { InlineDataPart(JalteZo.journeyInfo.journeyId, "journeyId") }
                .add { InlineDataPart(stepId.toString(), "stepId") }
                .add { InlineDataPart(stepType.name, "stepType") }
                .add { InlineDataPart(additionalData, "additionalData") }
                .add { BlobDataPart(inputStream, "image") }
                .add { InlineDataPart("${stepType}_${stepId}", "imageName") }
                .add { InlineDataPart(responseVersion, "response_version") }
                .interrupt {  }
                .response(object : ResponseDeserializable<Step> {
                    override fun deserialize(reader: Reader): Step {
                        val gson = Gson()
                        return gson.fromJson(reader, object : TypeToken<Step>() {}.type)
                    }
                }) { _, _, result ->
                    try {
                        // The stream is closed first on both the success and failure paths. A
                        // failure to close is only logged and does not change the result.
                        inputStream.close()
                    } catch (e: Exception) {
                        Log.log(e)
                    }
                    when (result) {

                        is Result.Failure -> {
                            Log.log(result.error)
                            // On cancellation, the caller gets a fresh InterruptedException with a
                            // fixed message, so it can tell a cancel apart from network or server
                            // errors. The FuelError is only logged.
                            if (result.error.exception is InterruptedException) {
                                cont.resumeWithException(InterruptedException("Request is Cancelled"))
                            } else {
                                cont.resumeWithException(result.error)
                            }
                        }

                        is Result.Success -> {
                            cont.resume(result.value)
                        }
                    }
                }
        }
    }

    /**
     * Builds a 1×1 ARGB bitmap, compresses it to JPEG at JpegCompress.Quality, and sends those
     * bytes as the image part. It sends no additionalData field and always uses
     * RESPONSE_VERSION_2. The request is not stored in currentRequest.
     */
    override suspend fun processStep(
        stepId: Int,
        stepType: Step.StepType
    ): Step {
        Log.recordMethod()

        return suspendCoroutine { cont ->
            val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, JpegCompress.Quality, bos)
            val inputStream = ByteArrayInputStream(bos.toByteArray())
            Constants.PROCESS_STEP_URL
                .httpPost()
                .timeout(Constants.HTTP_REQUEST_TIMEOUT) //  milliseconds
                .timeoutRead(Constants.HTTP_REQUEST_TIMEOUT)
                .header("authorization", "Bearer ${JalteZo.authorizationToken}")
                .upload()
                .add { InlineDataPart(JalteZo.journeyInfo.journeyId, "journeyId") }
                .add { InlineDataPart(stepId.toString(), "stepId") }
                .add { InlineDataPart(stepType.name, "stepType") }
                .add { BlobDataPart(inputStream, "image") }
                .add { InlineDataPart("${stepType}_${stepId}", "imageName") }
                .add { InlineDataPart(Constants.RESPONSE_VERSION_2, "response_version") }
                .response(object : ResponseDeserializable<Step> {
                    override fun deserialize(reader: Reader): Step {
                        val gson = Gson()
                        return gson.fromJson(reader, object : TypeToken<Step>() {}.type)
                    }
                }) { _, _, result ->
                    try {
                        // Both in-memory streams are closed once the response arrives, whatever
                        // the outcome. Any exception from closing is logged and then ignored.
                        bos.close()
                        inputStream.close()
                    } catch (e: Exception) {
                        Log.log(e)
                    }
                    when (result) {

                        is Result.Failure -> {
                            // Unlike the other overload, this one does no special handling for
                            // interruption. Every failure is passed to the caller as the original
                            // FuelError.
                            Log.log(result.error)
                            cont.resumeWithException(result.error)
                        }

                        is Result.Success -> {
                            cont.resume(result.value)
                        }
                    }
                }
        }
    }

    companion object
}
