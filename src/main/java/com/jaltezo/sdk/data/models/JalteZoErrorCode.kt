package com.jaltezo.sdk.data.models

/**
 * Each code is paired by name with a message in JalteZoSDKMessages.
 */
internal object JalteZoErrorCode {
    const val INVALID_PARAMETERS = 11
    const val SDK_NOT_INITIALIZED = 22
    const val WRONG_CREDENTIALS = 33
    const val INTERNAL_ERROR = 44
    const val ACTION_NOT_SUPPORTED = 55
    const val FILE_TOO_LARGE = 66
    const val FILE_TYPE_NOT_SUPPORTED = 400
}
