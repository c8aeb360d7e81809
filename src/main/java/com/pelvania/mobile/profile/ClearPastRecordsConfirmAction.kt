/*
 * Confirms clearing past relationship records by first hiding the confirmation dialog and then
 * running the supplied clear callback.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ClearPastRecordsConfirmAction(
    private val onClearPastRelationshipRecords: () -> Unit,
    private val showClearPastRelationshipRecordsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearPastRelationshipRecordsDialog.value = false
        onClearPastRelationshipRecords()
    }
}
