/*
 * Supplies button content for the release action, taking its text from a shared label function
 * keyed on busy.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.binding.RelationshipBindingUiState

/**
 * Any wording change belongs in releaseRelationshipBindingRefreshActionLabel, since this lambda
 * passes it only the busy flag.
 */
internal fun unboundRelationshipReleaseLabel(
    relationshipState: RelationshipBindingUiState,
): @Composable RowScope.() -> Unit = {
    Text(
        text = releaseRelationshipBindingRefreshActionLabel(relationshipState.busy),
    )
}
