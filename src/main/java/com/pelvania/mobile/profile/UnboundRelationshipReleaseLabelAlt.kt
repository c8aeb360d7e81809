/*
 * Supplies release button content with the same output as unboundRelationshipReleaseLabel, since
 * both pass busy to the same label function.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.binding.RelationshipBindingUiState

/**
 * Only the busy flag reaches the label function; other state fields do not affect the text.
 */
internal fun unboundRelationshipReleaseLabelAlt(
    relationshipState: RelationshipBindingUiState,
): @Composable RowScope.() -> Unit = {
    Text(
        text = releaseRelationshipBindingRefreshActionLabel(relationshipState.busy),
    )
}
