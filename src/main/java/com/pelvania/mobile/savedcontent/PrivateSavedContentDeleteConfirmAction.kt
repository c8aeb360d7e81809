package com.pelvania.mobile.savedcontent

import androidx.compose.runtime.MutableState

/**
 * Only shows the confirmation; nothing is deleted here.
 */
private class PrivateSavedContentDeleteConfirmAction(
    private val deleteConfirmationVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        deleteConfirmationVisible.value = true
    }
}
