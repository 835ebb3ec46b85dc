/*
 * Pairs a caught exception with the corrective action to take next.
 */
package com.jaltezo.sdk.data.models

data class RemoteError (
    val exception: Exception,
    val nextAction:NextCorrectiveAction
) {
    override fun toString(): String {
        return "RemoteError(exception=$exception, nextAction=$nextAction)"
    }
}
