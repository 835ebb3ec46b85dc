/*
 * Fetches the client SDK configuration for a journey template and, if it names a base service URL,
 * makes that the new API_BASE_URL, which also rewrites the derived journey URLs. The
 * callback-based HTTP GET is bridged into a suspend call, so the caller resumes only after the
 * response has been handled, whether it succeeded or failed.
 */
package com.jaltezo.common

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.common.log.Log
import java.io.Reader
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object ServerUtils {

    suspend fun initializeBaseAPI(
        journeyTemplateId: String,
        authorizationToken: String,
    ) {

        Log.recordMethod()

        // Sent as the journeyDefId query parameter.
        val params = listOf("journeyDefId" to journeyTemplateId)

        // The Boolean result is discarded; suspending only makes the caller wait for the request.
        suspendCoroutine<Boolean> { continuation ->
            Constants.INITIALIZE_API_BASE_URL.httpGet(params)
                .header("authorization", "Bearer $authorizationToken")
                .response(object : ResponseDeserializable<HashMap<String, String>> {
                    // Parses the JSON body into a string-to-string map.
                    override fun deserialize(reader: Reader): HashMap<String, String>? {
                        return Gson().fromJson(
                            reader,
                            object : TypeToken<HashMap<String, String>>() {
                            }.type
                        )
                    }
                }) { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val baseApiUrl = result.value.get("base_service_url")
                            // A missing or empty value keeps the current base URL.
                            if (baseApiUrl != null && baseApiUrl.isNotEmpty()) {
                                Constants.API_BASE_URL = baseApiUrl
                            }
                            continuation.resume(true)
                        }
                        is Result.Failure -> {
                            // Failures resume the same way, so a network error leaves every URL at
                            // its previous value and the caller carries on.
                            continuation.resume(true)
                        }
                    }
                }
        }
    }
}
