/*
 * Outcomes a selfie processor can report, from positioning problems to capture, completion or
 * failure.
 */
package com.jaltezo.sdk.journey.steps.selfie

enum class SelfieProcessorResponse {
    OBJECT_NOT_FOUND,
    TOO_FAR, TOO_CLOSE,
    NOT_ALIGNED,
    PERFORM_ACTION,  ACTIONS_RETRIES_EXCEEDED,
    COMPLETED,
    FAIL,
    AUTO_CAPTURE;
}
