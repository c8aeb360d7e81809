/*
 * Supplies button content for revoking a binding code; the Text shows a revoking message while the
 * state is busy.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.binding.RelationshipBindingUiState

/**
 * busy is read each time the returned lambda runs.
 */
internal fun unboundRelationshipRevokeLabel(
    relationshipState: RelationshipBindingUiState,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (relationshipState.busy) "撤销中..." else "撤销绑定码",
    )
}
