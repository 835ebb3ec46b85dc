package com.jaltezo.sdk.journey.common

import com.jaltezo.common.events.NavEvent

/** Leave the journey screen. */
internal class ExitNavEvent : NavEvent()
