package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

/**
 * Only ever closes the confirmation; nothing here reopens it or changes deletingPage.
 */
internal class DeletePageDismissAction(
    private val deletingPage: MutableState<Boolean>,
    private val showDeletePageConfirmation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog stays open while the page deletion is still running.
        if (!deletingPage.value) {
            showDeletePageConfirmation.value = false
        }
    }
}
