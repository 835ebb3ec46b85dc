/*
 * Contract for the journey backend. Start and resume return the next processing step, and
 * initializeSDK exchanges an auth token for a response holding a token. processStep has two
 * overloads, and only the longer one sends an image, extra data and a response version.
 */
package com.jaltezo.sdk.data

import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.jaltezo.sdk.data.models.InitializeSDKResponse
import com.jaltezo.sdk.data.models.Step

interface JalteZoRepository {
    /**
     * Read-write slot that holds a cancellable request.
     */
    var currentRequest: CancellableRequest?

    suspend fun invokeStartJourney(
        responseVersion: String,
        appMetadata: HashMap<String, String>
    ): Step.ProcessingStep

    suspend fun initializeSDK(
        authToken: String
    ): InitializeSDKResponse

    suspend fun invokeResumeJourney(journeyId: String): Step.ProcessingStep

    suspend fun processStep(
        stepId: Int,
        stepType: Step.StepType,
    ): Step

    suspend fun processStep(
        stepId: Int,
        stepType: Step.StepType,
        image: ByteArray,
        additionalData: String,
        responseVersion: String
    ): Step
}
