/*
 * Supplies button content for starting a binding by phone number; the Text shows a sending message
 * while busy.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.binding.RelationshipBindingUiState

/**
 * While busy, the wording matches the plain bind label, so only the idle text tells the two apart.
 */
internal fun unboundRelationshipPhoneBindLabel(
    relationshipState: RelationshipBindingUiState,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (relationshipState.busy) "发送中..." else "通过手机号发起绑定",
    )
}
