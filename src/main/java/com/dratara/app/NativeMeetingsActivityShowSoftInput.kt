package com.dratara.app

import android.view.View
import android.view.inputmethod.InputMethodManager

// Показывает экранную клавиатуру для target, если сервис ввода доступен.
class NativeMeetingsActivityShowSoftInput(
    private val activity: NativeMeetingsActivity,
    private val target: View,
) : Runnable {
    /**
     * SHOW_IMPLICIT is only a request. If the input service is null, nothing happens.
     */
    override fun run() {
        activity.getSystemService(InputMethodManager::class.java)
            ?.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
    }
}
