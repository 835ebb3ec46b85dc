/*
 * Holds a journey id that can be changed after creation.
 */
package com.jaltezo.sdk.data.models

data class JourneyInfo(
    var journeyId: String,
)
