/*
 * Carries a retry prompt, as a string resource id or as text, and whether the retry is forced.
 */
package com.jaltezo.sdk.data.models

import androidx.annotation.StringRes

data class StepRetry(
    @StringRes val localizedMessage: Int?,
    val message: String?,
    val isForced: Boolean
)
