/*
 * Defines a private Runnable whose run method does nothing.
 */
package com.dratara.app

private class NoOpRunnable: Runnable { override fun run() = Unit }
