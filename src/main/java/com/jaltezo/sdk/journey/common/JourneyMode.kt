/*
 * Names the two journey modes; nothing here gives them behavior.
 */
package com.jaltezo.sdk.journey.common

enum class JourneyMode {
    AUTO,
    DYNAMIC
}
