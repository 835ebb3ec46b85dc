/*
 * Declares three document quality levels: LOW, ACCEPTABLE and NONE.
 */
package com.jaltezo.sdk.journey.steps.document

enum class DocumentQuality {
    LOW,
    ACCEPTABLE,
    NONE;
}
