/*
 * The JSON key "auth_token" fills a nullable authorizationToken.
 */
package com.jaltezo.sdk.data.models

import com.google.gson.annotations.SerializedName

data class InitializeSDKResponse(
    @SerializedName("auth_token") val authorizationToken: String?
)
