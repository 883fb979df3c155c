package com.dratara.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

// Polls the call state while the activity is in the foreground and the stamp is current.
internal suspend fun NativeCallActivity.watchCall(stamp: Long) {
    while (foreground && stamp == epoch) {
        if (!currentAccount()) { endCall(NativeCallText.Key.SIGN_IN); token = null; return }
        try {
            refreshCalls()
            call?.let { if (it.state() == "ACCEPTED") { maintainCall(); receiveSignals() } }
        }
        catch (error: Exception) {
            // Rethrown so cancelling the coroutine stops the loop rather than reaching fail.
            if (error is CancellationException) throw error
            fail(error)
        }
        // Polls every 5 s without a call and every 1.5 s with one.
        delay(if (call == null) 5000L else 1500L)
    }
}
