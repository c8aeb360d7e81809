/*
 * Supplies button content for opening a preview; its one Text shows a viewing-in-progress message
 * while the state is busy.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.binding.RelationshipBindingUiState

/**
 * Only busy is read from the state; no other field changes the text.
 */
internal fun unboundRelationshipPreviewLabel(
    relationshipState: RelationshipBindingUiState,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (relationshipState.busy) "查看中..." else "查看预览",
    )
}
