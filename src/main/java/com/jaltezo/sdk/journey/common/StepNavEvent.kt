/*
 * A navigation event that carries an optional step type and extra arguments, which are empty by
 * default.
 */
package com.jaltezo.sdk.journey.common

import com.jaltezo.common.events.NavEvent
import com.jaltezo.sdk.data.models.Step

internal class StepNavEvent(
    val stepType: Step.StepType?,
    val args: List<Any> = listOf()
): NavEvent()
