package com.dratara.app

import java.util.concurrent.CancellationException

internal suspend fun runHomeActionBody(currentForm: () -> Boolean, action: suspend () -> Unit) {
    try {
        // A retired form skips the action and returns normally.
        if (currentForm()) action()
    } catch (failure: Exception) {
        // A failure that arrives after the form was retired is reported as a cancellation.
        if (!currentForm()) throw CancellationException("Retired meeting form")
        // While the form is current, failures propagate unchanged.
        throw failure
    }
}
