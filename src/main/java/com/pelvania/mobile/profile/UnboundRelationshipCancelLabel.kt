/*
 * Supplies button content for cancelling a binding request, with one Text that shows a cancelling
 * message while busy.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.binding.RelationshipBindingUiState

/**
 * Same busy switch as the other relationship labels; only the wording differs.
 */
internal fun unboundRelationshipCancelLabel(
    relationshipState: RelationshipBindingUiState,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (relationshipState.busy) "取消中..." else "取消请求",
    )
}
