package com.jaltezo.common.events

/** Go back one screen. */
class PopUpEvent : NavEvent()
