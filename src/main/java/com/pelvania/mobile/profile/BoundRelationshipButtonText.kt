/*
 * Gives the relationship unbind button its label: the in-progress text while the bound state is
 * busy, and the idle text otherwise.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.binding.RelationshipBindingUiState

internal class BoundRelationshipButtonText(
    private val relationshipState: RelationshipBindingUiState,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = if (relationshipState.busy) {
                "解除中..."
            } else {
                "解除关系"
            },
        )
    }
}
