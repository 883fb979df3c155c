package com.dratara.app

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

// Истина, пока форма не привязана к отправке и диалог отмены не открыт.
internal class NativeMeetingsActivityCreateFormDiscardCheck(
    private val submission: NativeMeetingCreateSubmission,
    private val discardDialog: Ref.ObjectRef<AlertDialog?>,
) : () -> Boolean {
    /**
     * Both values are read again on every call, so the result follows later state changes.
     */
    override fun invoke(): Boolean =
        !submission.bound() && discardDialog.element == null
}
