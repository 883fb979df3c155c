/*
 * Sends the signal under the call's id only when valid(stamp) returns true.
 */
package com.dratara.app

internal suspend fun NativeCallActivity.startMediaSignal(
    stamp: Long,
    local: NativeCallPolicy.Call,
    type: String,
    signal: String
) {
    if (valid(stamp)) sendSignal(local.id(), type, signal)
}
