/*
 * Renders the text of the unpair dialog's dismiss button, choosing it from the confirmation step
 * in the shared state.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelvania.mobile.binding.RelationshipBindingUiState

private class UnpairDismissLabel(
    private val relationshipState: MutableState<RelationshipBindingUiState>,
) {
    @Composable
    operator fun invoke(p1: RowScope) {
        // Uses the same threshold of 2 as the unpair action, so the text turns into a plain back
        // option exactly when the next action press would carry out the unpair.
        Text(
            if (relationshipState.value.unpairConfirmationStep >= 2) {
                "返回"
            } else {
                "先不解除"
            },
        )
    }
}
