/*
 * Starts a delete from the menu, but only on an active surface: it closes the menu and records the
 * action as pending for a later confirm or cancel.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.runtime.MutableState

internal class CoReadingModernDeleteMenuAction(
    private val isActiveSurface: Boolean,
    private val deleteAction: CoReadingRecordDeleteAction,
    private val menuExpanded: MutableState<Boolean>,
    private val pendingDeleteAction: MutableState<CoReadingRecordDeleteAction?>
) : Function0<Unit> {
    override fun invoke() {
        // On an inactive surface the click does nothing, and neither shared state changes.
        if (isActiveSurface) {
            menuExpanded.value = false
            pendingDeleteAction.value = deleteAction
        }
    }
}
