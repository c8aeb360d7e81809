/*
 * A no-argument callback that sets the held dialog flag to true; this class never sets it back to
 * false.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ShowClearPastRecordsDialog(
    private val showClearPastRelationshipRecordsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearPastRelationshipRecordsDialog.value = true
    }
}
