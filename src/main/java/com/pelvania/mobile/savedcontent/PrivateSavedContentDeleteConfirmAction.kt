package com.pelvania.mobile.savedcontent

import androidx.compose.runtime.MutableState

/**
 * Without onDelete it only shows the confirmation; nothing is deleted here. With onDelete it is
 * the dialog's confirm button.
 */
internal class PrivateSavedContentDeleteConfirmAction(
    private val onDelete: (() -> Unit)?,
    private val deleteConfirmationVisible: MutableState<Boolean>,
) : () -> Unit {
    constructor(deleteConfirmationVisible: MutableState<Boolean>) : this(null, deleteConfirmationVisible)

    /**
     * Hide the dialog first so it closes even if onDelete throws.
     */
    override fun invoke() {
        val onDelete = onDelete ?: run {
            deleteConfirmationVisible.value = true
            return
        }
        deleteConfirmationVisible.value = false
        onDelete()
    }
}
