/*
 * A Runnable whose run does nothing, for callers that require one.
 */
package com.dratara.app

class NoOpRunnable : Runnable {
    override fun run() = Unit
}
