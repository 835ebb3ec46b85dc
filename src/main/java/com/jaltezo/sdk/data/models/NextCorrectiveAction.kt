/*
 * Follow-up actions: restart the whole journey, or retry the current step.
 */
package com.jaltezo.sdk.data.models

enum class NextCorrectiveAction {
    RESTART_JOURNEY,
    RETRY_CURRENT_STEP;
}
