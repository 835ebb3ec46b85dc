/*
 * Holds the JPEG quality constant.
 */
package com.jaltezo.sdk.journey.common.constant

object JpegCompress {
    const val Quality = 90
}
