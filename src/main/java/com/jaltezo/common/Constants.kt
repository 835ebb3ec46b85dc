/*
 * Process-wide endpoint URLs, response version tags, capture geometry, timeouts, upload limits,
 * MIME types and hex colours for the SDK. The URL fields are mutable vars shared by every caller.
 * ServerUtils.initializeBaseAPI may replace API_BASE_URL at run time, and its setter rewrites
 * three derived URLs, so those endpoints should be read after that call.
 */
package com.jaltezo.common

object Constants {
    // Changing the base URL also moves the white-label, start-journey and process-step URLs onto it
    var API_BASE_URL = "https://api.service.example"
        set(value) {
            field = value
            // For a base value B, PROCESS_STEP_URL becomes B/journey/process-journey-step, with
            // the same pattern for the other two.
            WHITE_LABEL_URL = "$value/journey/white-label"
            START_JOURNEY_URL = "$value/journey/start-journey"
            PROCESS_STEP_URL = "$value/journey/process-journey-step"
        }

    var WHITE_LABEL_URL = "https://api.service.example/journey/white-label"
    var START_JOURNEY_URL = "https://api.service.example/journey/start-journey"
    /**
     * The API_BASE_URL setter does not touch this one, so it keeps its default host unless
     * assigned directly.
     */
    var RESUME_JOURNEY_URL = "https://api.service.example/journey/resume-journey"
    var PROCESS_STEP_URL = "https://api.service.example/journey/process-journey-step"

    const val RESPONSE_VERSION_1: String = "1"
    const val RESPONSE_VERSION_2: String = "2"

    /**
     * Written as a fraction: 0.10 is ten percent.
     */
    const val CAPTURED_BBOX_PADDING_PERCENT: Float = 0.10f
    const val SELFIE_OVAL_SCALE: Float = 0.68f
    const val HTTP_REQUEST_TIMEOUT: Int = 60000 // 60 seconds

    const val MAX_UPLOAD_FILE_SIZE_MB: Float = 4f

    const val MIME_TYPE_IMAGE: String = "image/*"
    const val MIME_TYPE_PDF: String = "application/pdf"

    /**
     * Colours are six-digit #RRGGBB hex strings.
     */
    const val COLOR_AUTO_CAPTURE: String = "#85F471"
    const val COLOR_SELFIE_COMPLATED: String = "#4DFA73"
    const val COLOR_SELFIE_ERROR_STATE: String = "#FF4206"
    const val COLOR_SELFIE_IN_PROCESSING: String = "#2F55D4"
    const val COLOR_WARNING: String = "#F46A20"
    const val COLOR_TEXT_VERIFICATION: String = "#3E88EF"
    /**
     * The API_BASE_URL setter leaves these two URLs untouched; they are set on their own.
     */
    var INITIALIZE_SDK_URL = "https://api.service.example/journey/client-sdk/authenticate"
    var INITIALIZE_API_BASE_URL = "https://api.service.example/journey/client-sdk-config"
}
