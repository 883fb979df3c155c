/*
 * Refreshes calls by delegating to refreshCalls and suspending until it completes.
 */
package com.dratara.app

internal suspend fun NativeCallActivity.refreshOnCreate() {
    refreshCalls()
}
