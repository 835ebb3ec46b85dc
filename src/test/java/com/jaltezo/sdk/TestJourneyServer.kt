/*
 * Starts the test journey server and points every endpoint in Constants at its base URL. It
 * returns that base so tests can build their own URLs from it.
 */
package com.jaltezo.sdk

import com.jaltezo.common.Constants
import journeyserver.JourneyServer

/**
 * Starts the journey server stand-in (stubs/server) and points every URL of Constants at it.
 */
object TestJourneyServer {
    fun start(): String {
        val base = JourneyServer.start()
        // The setter also moves the white-label, start-journey and process-step URLs.
        Constants.API_BASE_URL = base
        Constants.RESUME_JOURNEY_URL = "$base/journey/resume-journey"
        Constants.INITIALIZE_SDK_URL = "$base/journey/client-sdk/authenticate"
        Constants.INITIALIZE_API_BASE_URL = "$base/journey/client-sdk-config"
        return base
    }
}
