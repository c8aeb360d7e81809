/*
 * Supplies button content for starting a binding: one Text showing a sending message while busy.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.binding.RelationshipBindingUiState

/**
 * busy is read when the returned lambda runs, not when it is built.
 */
internal fun unboundRelationshipBindLabel(
    relationshipState: RelationshipBindingUiState,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (relationshipState.busy) "发送中..." else "发起绑定",
    )
}
