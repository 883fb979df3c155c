/*
 * Maps media state strings for a valid stamp onto call flags, status text, or endCall with a
 * reason key; unrecognised states are ignored.
 */
package com.dratara.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun NativeCallActivity.onMediaState(stamp: Long, state: String) {
    if (!valid(stamp)) return
    when (state) {
        "connected" -> {
            connected = true
            // Once connected, the pending deadline and reconnect timer are cancelled so neither
            // can end the call.
            deadline?.cancel()
            recovery?.cancel()
            status.text = t(NativeCallText.Key.CONNECTED)
        }
        "negotiated" -> negotiated = true
        "disconnected" -> {
            status.text = t(NativeCallText.Key.RECONNECTING)
            // Only one recovery timer runs at a time, so repeated disconnects keep the first
            // window.
            if (recovery?.isActive != true) {
                // Give the connection a grace period to recover before ending the call.
                recovery = scope.launch {
                    delay(15_000)
                    // The stamp is checked again because it may no longer be valid after the
                    // delay.
                    if (valid(stamp)) endCall(NativeCallText.Key.RELAY)
                }
            }
        }
        "failed" -> endCall(NativeCallText.Key.RELAY)
        "closed", "audio_focus_lost" -> endCall(NativeCallText.Key.ENDED)
        "initialization_failed", "negotiation_failed" -> endCall(NativeCallText.Key.FAILED)
        "invalid_signal" -> endCall(NativeCallText.Key.INVALID)
    }
}
