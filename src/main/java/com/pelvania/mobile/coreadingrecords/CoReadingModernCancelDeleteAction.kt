/*
 * Clears the shared pending-delete state to null, so no delete action stays waiting for
 * confirmation.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.runtime.MutableState

internal class CoReadingModernCancelDeleteAction(
    private val pendingDeleteAction: MutableState<CoReadingRecordDeleteAction?>
) : Function0<Unit> {
    override fun invoke() {
        pendingDeleteAction.value = null
    }
}
