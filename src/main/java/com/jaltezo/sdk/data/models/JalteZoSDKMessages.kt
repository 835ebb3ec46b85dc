/*
 * Fixed texts for SDK errors, each named like the JalteZoErrorCode constant it goes with.
 * INVALID_STEP_ID has no code of its own, and uploadFileStep sends it with INVALID_PARAMETERS.
 */
package com.jaltezo.sdk.data.models

internal object JalteZoSDKMessages {
    const val INVALID_PARAMETERS = "Invalid/Empty Parameter (Client key is empty or Invalid)"
    const val SDK_NOT_INITIALIZED = "SDK is not initialized. Please Call JalteZo.initialize() first"
    const val WRONG_CREDENTIALS = "Wrong API credentials (Client Key) provided"
    /**
     * The two literals are joined at compile time, so this still counts as a const.
     */
    const val INTERNAL_ERROR =
        "An unexpected error occurred at server side while processing the request. " +
                "Please contact technical support for further assistance."
    const val ACTION_NOT_SUPPORTED = "This method is not supported in this Journey Mode"
    const val FILE_TOO_LARGE = "Provided file size is exceeding the maximum file size"
    const val FILE_TYPE_NOT_SUPPORTED = "This file type is not supported."
    const val INVALID_STEP_ID = "Step id is invalid"
}
