/*
 * A Throwable that carries a numeric JalteZoErrorCode value and an optional message.
 */
package com.jaltezo.sdk.data.models

data class JalteZoSDKError(
    val errorCode: Int,
    override val message: String?
) : Throwable()
