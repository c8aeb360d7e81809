/*
 * Opens the delete-page confirmation only when the action policy allows it.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal class DeletePageConfirmationAction(
    private val actionPolicy: JournalEditorActionPolicy,
    private val showDeletePageConfirmation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Never sets false; a denied tap leaves the flag as it was.
        if (actionPolicy.canDeletePage) showDeletePageConfirmation.value = true
    }
}
