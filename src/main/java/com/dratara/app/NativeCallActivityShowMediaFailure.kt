/*
 * Shows the unavailable status only while the stamp is still valid.
 */
package com.dratara.app

internal fun NativeCallActivity.showMediaFailure(stamp: Long) {
    if (valid(stamp)) status.text = t(NativeCallText.Key.UNAVAILABLE)
}
