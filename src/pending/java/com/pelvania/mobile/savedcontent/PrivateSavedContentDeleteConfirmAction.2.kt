package com.pelvania.mobile.savedcontent

import androidx.compose.runtime.MutableState

private class PrivateSavedContentDeleteConfirmAction(
    private val onDelete: () -> Unit,
    private val deleteConfirmationVisible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hide the dialog first so it closes even if onDelete throws.
     */
    override fun invoke() {
        deleteConfirmationVisible.value = false
        onDelete()
    }
}
