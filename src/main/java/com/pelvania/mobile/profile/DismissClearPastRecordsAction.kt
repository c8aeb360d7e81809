/*
 * Cancels the clear-past-records confirmation by only hiding its dialog, so nothing gets cleared.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class DismissClearPastRecordsAction(
    private val showClearPastRelationshipRecordsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearPastRelationshipRecordsDialog.value = false
    }
}
