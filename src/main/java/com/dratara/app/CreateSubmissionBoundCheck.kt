/*
 * Predicate that holds only while the submission is bound and no discard dialog is stored in the
 * shared reference.
 */
package com.dratara.app

import android.app.AlertDialog

import kotlin.jvm.internal.Ref

internal class CreateSubmissionBoundCheck(
    private val submission: NativeMeetingCreateSubmission,
    private val discardDialog: Ref.ObjectRef<AlertDialog?>
) : () -> Boolean {
    override fun invoke(): Boolean = submission.bound() && discardDialog.element == null
}
