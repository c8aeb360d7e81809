/*
 * Carries out a pending delete: it clears the shared pending state, then passes the stored action
 * to the delete callback.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.runtime.MutableState

internal class CoReadingModernConfirmDeleteAction(
    private val onDeleteAction: (CoReadingRecordDeleteAction) -> Unit,
    private val action: CoReadingRecordDeleteAction,
    private val pendingDeleteAction: MutableState<CoReadingRecordDeleteAction?>
) : Function0<Unit> {
    override fun invoke() {
        // The state is cleared before the callback runs, so it is already null even if the
        // callback throws or reads it.
        pendingDeleteAction.value = null
        onDeleteAction(action)
    }
}
