/*
 * Shows the unbind button's label, which switches to progress text while the state reports busy.
 */
package com.pelvania.mobile.binding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BoundRelationshipCardLabel(state: RelationshipBindingUiState) {
    Text(
        text = if (state.busy) "解除中..." else "解除关系",
    )
}
