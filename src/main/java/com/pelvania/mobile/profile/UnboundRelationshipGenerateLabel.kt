package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.binding.RelationshipBindingUiState

// Button content for generating a binding code; shows progress text while busy.
internal fun unboundRelationshipGenerateLabel(
    relationshipState: RelationshipBindingUiState,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (relationshipState.busy) "生成中..." else "生成绑定码",
    )
}
