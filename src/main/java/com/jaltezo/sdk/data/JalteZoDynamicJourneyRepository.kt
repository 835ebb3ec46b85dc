/*
 * Sends journey start, resume and file-upload calls to whichever RemoteJalteZoRepository is
 * currently assigned, and fixes the response version to Constants.RESPONSE_VERSION_2 for start and
 * upload. Start and resume pass straight through and let failures propagate. uploadFileStep
 * returns nothing and reports through JalteZo callbacks instead: the step result goes to
 * stepCallback, and a bad step id or other failure goes to journeyCallback as a JalteZoSDKError.
 */
package com.jaltezo.sdk.data

import com.google.gson.Gson
import com.jaltezo.common.Constants
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.data.models.JalteZoSDKMessages

internal object JalteZoDynamicJourneyRepository {

    /**
     * Mutable, so another RemoteJalteZoRepository instance can be assigned.
     */
    var remoteJalteZoRepository: RemoteJalteZoRepository = RemoteJalteZoRepository()

    suspend fun invokeStartJourney(metaData: HashMap<String, String>) {
        remoteJalteZoRepository.invokeStartJourney(
            responseVersion = Constants.RESPONSE_VERSION_2,
            metaData
        )
    }

    suspend fun invokeResumeJourney(journeyId: String) {
        remoteJalteZoRepository.invokeResumeJourney(journeyId)
    }

    suspend fun uploadFileStep(
        stepId: String,
        data: ByteArray,
    ) {
        // The id arrives as text and is parsed to a number, so "3" finds step 3, while "3a" or an
        // unset journeySteps finds nothing.
        val step = JalteZo.journeySteps?.firstOrNull { it.stepId == stepId.toIntOrNull() }
        if (step == null) {
            JalteZo.journeyCallback?.onError(
                JalteZoSDKError(
                    errorCode = JalteZoErrorCode.INVALID_PARAMETERS,
                    message = JalteZoSDKMessages.INVALID_STEP_ID
                )
            )
            return
        }
        try {
            // This is always the empty JSON object "{}".
            val metaData = Gson().toJson(mapOf<String, String>())
            // A null stepType throws at the !! inside this try, so it is reported as
            // INTERNAL_ERROR.
            val result = remoteJalteZoRepository.processStep(
                stepId = step.stepId,
                stepType = step.stepType!!,
                image = data,
                additionalData = metaData,
                responseVersion = Constants.RESPONSE_VERSION_2
            )
            JalteZo.stepCallback?.onStepResult(
                step.stepId.toString(),
                result.stepResult
            )
        } catch (ex: InterruptedException) {
            // do nothing
        } catch (ex: Exception) {
            JalteZo.journeyCallback?.onError(
                JalteZoSDKError(
                    errorCode = JalteZoErrorCode.INTERNAL_ERROR,
                    message = ex.message
                )
            )
        }
    }
}
