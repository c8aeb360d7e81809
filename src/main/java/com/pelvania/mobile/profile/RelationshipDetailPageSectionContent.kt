/*
 * Renders the relationship detail section: a settings row that clears past relationship records,
 * followed by an error line when the retention state has a non-blank message. The row reads the
 * in-flight flag twice, so a pending submission both changes its label and disables it. Taps go
 * straight to the supplied clear callback.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pelvania.mobile.app.RelationshipRetentionState

internal data class RelationshipDetailPageSectionContent(
    private val relationshipRetentionState: RelationshipRetentionState,
    private val onClearPastRelationshipRecords: () -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        SettingsOptionSurface {
            SettingsChevronRow(
                title = "删除过去关系功能记录",
                value = if (relationshipRetentionState.submissionInFlight) {
                    "处理中..."
                } else {
                    "清除全部历史关系内容"
                },
                enabled = !relationshipRetentionState.submissionInFlight,
                onClick = onClearPastRelationshipRecords
            )
        }

        // A null, empty or whitespace-only message renders nothing.
        relationshipRetentionState.errorMessage
            ?.takeIf { it.isNotBlank() }
            ?.let { error ->
                Text(
                    text = error,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
    }
}
