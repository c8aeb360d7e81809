/*
 * Callable that hides the delete confirmation by setting the shared visibility state to false.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.runtime.MutableState

internal class PrivateSavedContentDismissConfirmAction(
    private val deleteConfirmationVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        deleteConfirmationVisible.value = false
    }
}
