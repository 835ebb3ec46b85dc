/*
 * Sends each event to at most one handler, chosen by the event's compile-time type; a later
 * subscribe replaces the earlier handler.
 */
package com.jaltezo.sdk.journey.common

import kotlin.reflect.KClass

internal object JalteZoEventBus {

    val subscribers: MutableMap<KClass<*>, ((Any) -> Unit)?> = mutableMapOf()

    // Subscribers are keyed by the event's type
    inline fun <reified T : Any> publish(event: T) {
        val subscriber = subscribers[T::class]
        subscriber?.invoke(event)
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> subscribe(noinline subscriber: (event: T) -> Unit) {
        subscribers[T::class] = subscriber as (Any) -> Unit
    }

    inline fun <reified T : Any> unSubscribe() {
        // Stores null rather than removing the key, and publish then does nothing.
        subscribers[T::class] = null
    }

}
