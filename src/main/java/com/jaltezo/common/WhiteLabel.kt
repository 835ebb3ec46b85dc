/*
 * Fetches white-label settings for a journey from a remote endpoint and holds them in this
 * singleton for the rest of the app. initialize sends one GET request with the journey template id
 * and the optional locale as query parameters and a bearer token. It then suspends until
 * ResultCallback resumes it. On success the callback replaces the shared strings map with the
 * response's key/value pairs and copies four of those keys into the logo, dark logo, intro image
 * and locale properties. idStringMap pairs Android string resource ids with keys of the same name
 * in that map. Callers must let initialize finish before reading strings or the URL properties,
 * which stay empty or null until a response succeeds.
 */
package com.jaltezo.common

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.common.log.Log
import com.jaltezo.common.log.TraceLog
import java.io.Reader
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object WhiteLabel {


    /**
     * Returns at once when isInitialized is already true. Otherwise it builds the query, suspends
     * on the request, and stores the Boolean the callback resumes with in isInitialized.
     */
    suspend fun initialize(journeyTemplateId: String, locale: String? = null, authorizationToken : String) {
        TraceLog("navEvent.stepType", " isInitialized WhiteLabel journeyId333 $journeyTemplateId $locale")
        Log.recordMethod()

        // Once the flag is true, later calls return here without a request, even with a different
        // journey id, locale or token.
        if (isInitialized) return
        TraceLog("navEvent.stepType"," isInitialized 111")

        // For journeyTemplateId "abc" and locale null, the list is [("journeyDefId", "abc")], sent
        // as ?journeyDefId=abc. With locale "en" it also carries &locale=en.
        val whiteLabelKeys = buildList{
            add("journeyDefId" to journeyTemplateId)
            if(locale != null) add("locale" to locale)
        }
        TraceLog("navEvent.stepType"," isInitialized WhiteLabel whiteLabelKeys journeyId333 $whiteLabelKeys")

        TraceLog("navEvent.stepType","isInitialized authorizationToken")
        // suspendCoroutine parks the caller until the continuation is resumed. Both branches of
        // ResultCallback.onResult resume it exactly once, so initialize always returns after the
        // request ends.
        isInitialized = suspendCoroutine { continuation ->
            val gson = Gson()

            // The token goes into the authorization header with a "Bearer " prefix, and the
            // parameter pairs are appended to the URL as the query string.
            Constants.WHITE_LABEL_URL
                .httpGet(whiteLabelKeys)
                .header("authorization", "Bearer $authorizationToken")
                .response(
                    // Parses the response body as a flat key/value string map
                    object : ResponseDeserializable<HashMap<String, String>> {
                        // The anonymous TypeToken subclass keeps the generic HashMap<String,
                        // String> type at runtime, which Gson needs to build the right map type
                        // instead of a raw one.
                        override fun deserialize(reader: Reader): HashMap<String, String>? =
                            gson.fromJson(reader, object : TypeToken<HashMap<String, String>>() {}.type)
                    },
                    ResultCallback(continuation)::onResult
                )
        }
    }

    /**
     * Read by initialize to skip repeat requests. The setter is public, so other code can set it
     * back to false to allow another fetch.
     */
    var isInitialized = false
    /**
     * Set only by ResultCallback on success. It is null until then, or when the response lacks the
     * key.
     */
    var logoUrl: String? = null
        private set
    var darkLogoUrl : String? = null
        private set
    var imgIntroUrl: String? = null
        private set
    var locale : String? = null
        private set
    /**
     * Adapts Fuel's three-argument response callback to the suspended coroutine. Its onResult is
     * passed as a method reference, and it writes the results into WhiteLabel's shared properties.
     */
    internal class ResultCallback(private val continuation: Continuation<Boolean>) {
        fun onResult(request: Request, response: Response, result: Result<HashMap<String, String>, FuelError>) {

            when (result) {
                is Result.Success -> {
                    val hashMap = result.value

                    // Clearing first means keys from an earlier response that are absent from this
                    // one do not linger in strings.
                    strings.apply {
                        TraceLog("navEvent.stepType","isInitialized strings.putAll(hashMap) 1 ${strings.size}")
                        clear()
                        putAll(hashMap)

                    }
                    // Each property is overwritten on every success. A key missing from the
                    // response sets the property to null rather than keeping its old value.
                    logoUrl = hashMap["app_main_logo_url"]
                    darkLogoUrl = hashMap["app_main_logo_dark_url"]
                    imgIntroUrl = hashMap["app_intro_image_url"]
                    locale = hashMap["locale"]
                    TraceLog("navEvent.stepType"," isInitialized WhiteLabel WhiteLabel.locale journeyId333 $locale")
                    TraceLog("navEvent.stepType","isInitialized strings.putAll(hashMap) 2 $hashMap")
                    // Resuming with true is what sets isInitialized in initialize.
                    continuation.resume(true)

                }
                is Result.Failure -> {
                    // On failure the strings map and URL properties keep whatever they held
                    // before, which is empty or null on a first call.
                    // A failed request still marks the white label as initialized
                    continuation.resume(true)
                }
            }

        }
    }

    /**
     * Maps each string resource id to the key of the same name in strings. The set includes colour
     * and logo-display entries as well as UI text, so those values also arrive as strings in the
     * response.
     */
    val idStringMap = HashMap<Int, String>().apply {
        putAll(
                mapOf(
                        R.string.hold_steady to "hold_steady",
                        R.string.step to "step",
                        R.string.im_ready to "im_ready",
                        R.string.next to "next",
                        R.string.recapture_document to "recapture_document",
                        R.string.document_confirm_header to "document_confirm_header",
                        R.string.document_confirm_detail to "document_confirm_detail",
                        R.string.document_confirm_detail_no_preview to "document_confirm_detail_no_preview",
                        R.string.upload_from_gallery to "upload_from_gallery",
                        R.string.image_size_gallery_accepted_msg to "image_size_gallery_accepted_msg",
                        R.string.selfie_confirm_header to "selfie_confirm_header",
                        R.string.selfie_confirm_detail to "selfie_confirm_detail",
                        R.string.backend_error_submitting_step_msg to "backend_error_submitting_step_msg",
                        R.string.error to "error",
                        R.string.confirmation to "confirmation",
                        R.string.yes to "yes",
                        R.string.no to "no",
                        R.string.retry to "retry",
                        R.string.cancel to "cancel",
                        R.string.ok to "ok",
                        R.string.submit to "submit",
                        R.string.start_button_text to "start_button_text",
                        R.string.welcome_header to "welcome_header",
                        R.string.welcome_details to "welcome_details",
                        R.string.journey_cancel to "journey_cancel",
                        R.string.camera_request to "camera_request",
                        R.string.camera_request_message to "camera_request_message",
                        R.string.camera_request_settings_message to "camera_request_settings_message",
                        R.string.submitting to "submitting",
                        R.string.privacy_policy to "privacy_policy",
                        R.string.document_not_detected to "document_not_detected",
                        R.string.document_too_far to "document_too_far",
                        R.string.document_out_of_border to "document_out_of_border",
                        R.string.document_analysing to "document_analysing",
                        R.string.document_auto_capture to "document_auto_capture",
                        R.string.document_manual_capture to "document_manual_capture",
                        R.string.selfie_no_face_detected to "selfie_no_face_detected",
                        R.string.selfie_face_too_far to "selfie_face_too_far",
                        R.string.selfie_face_too_close to "selfie_face_too_close",
                        R.string.selfie_face_not_aligned to "selfie_face_not_aligned",
                        R.string.selfie_blink to "selfie_blink",
                        R.string.selfie_smile to "selfie_smile",
                        R.string.selfie_completed to "selfie_completed",
                        R.string.selfie_failed to "selfie_failed",
                        R.string.header_dark_color to "header_dark_color",
                        R.string.header_light_color to "header_light_color",
                        R.string.detail_dark_color to "detail_dark_color",
                        R.string.detail_light_color to "detail_light_color",
                        R.string.superview_dark_color to "superview_dark_color",
                        R.string.superview_light_color to "superview_light_color",
                        R.string.primary_text_dark_color to "primary_text_dark_color",
                        R.string.primary_text_light_color to "primary_text_light_color",
                        R.string.primary_background_dark_color to "primary_background_dark_color",
                        R.string.primary_background_light_color to "primary_background_light_color",
                        R.string.secondary_text_dark_color to "secondary_text_dark_color",
                        R.string.secondary_text_light_color to "secondary_text_light_color",
                        R.string.secondary_background_dark_color to "secondary_background_dark_color",
                        R.string.secondary_background_light_color to "secondary_background_light_color",
                        R.string.display_jaltezo_logo to "display_jaltezo_logo",
                        R.string.camera_request_denied_partially to "camera_request_denied_partially",
                        R.string.camera_request_denied_fully to "camera_request_denied_fully"
                )
        )
    }

    /**
     * Holds the key/value pairs of the latest successful response. It stays empty until one
     * arrives and is cleared and refilled on each later success.
     */
    val strings = HashMap<String, String>()

}
