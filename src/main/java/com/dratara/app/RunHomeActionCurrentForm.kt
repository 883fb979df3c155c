/*
 * Wraps activity.currentHomeScope for one captured HomeScope as a no-argument Boolean function.
 */
package com.dratara.app

internal class RunHomeActionCurrentForm(
        private val activity: NativeMeetingsActivity,
        private val captured: NativeMeetingActionGate.HomeScope,
    ) : () -> Boolean {
    override fun invoke(): Boolean = activity.currentHomeScope(captured)
}
