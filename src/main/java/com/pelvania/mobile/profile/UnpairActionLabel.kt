/*
 * Renders the text of the unpair dialog's action button from the shared relationship state, which
 * is read again on each composition.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelvania.mobile.binding.RelationshipBindingUiState

private class UnpairActionLabel(
    private val relationshipState: MutableState<RelationshipBindingUiState>,
) {
    @Composable
    operator fun invoke(p1: RowScope) {
        // Busy is checked before the step, so while busy the in-progress text shows at any step,
        // even at step 2.
        Text(
            if (relationshipState.value.busy) {
                "解除中..."
            } else if (relationshipState.value.unpairConfirmationStep >= 2) {
                "确认立即解除"
            } else {
                "继续解除"
            },
        )
    }
}
