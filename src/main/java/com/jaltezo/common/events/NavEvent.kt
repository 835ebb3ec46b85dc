package com.jaltezo.common.events

/** A navigation request that a screen posts and its host carries out. */
abstract class NavEvent
