/*
 * Shows two radio rows, one to keep every relationship-retention feature record and one to clear
 * them all. Which row is marked comes from selectedFeatures, but a click writes a new list of
 * feature names into selectedNames, so the mark only moves once the caller passes a matching set
 * back in. Both rows are disabled while state.submissionInFlight is true.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

@Composable
private fun RelationshipRetentionContent(
    selectedFeatures: Set<RelationshipRetentionFeature>,
    state: RelationshipRetentionState,
    selectedNames: MutableState<List<String>>
) {
    // retainAll is true only when the set exactly equals the whole ordered set. For example, with
    // three ordered features and two selected it is false, so the clear-all row is marked. If
    // ordered is empty, an empty selection counts as retain-all.
    val retainAll = selectedFeatures == RelationshipRetentionFeature.ordered.toSet()
    Column(modifier = Modifier.selectableGroup()) {
        // Each Triple holds the label, the description and a selectAll flag. A row is marked when
        // its flag equals retainAll, so exactly one of the two rows is always marked.
        listOf(
            Triple(
                "暂时留存全部记录",
                "同拍、瞬间、共读记录，最长保留至有效期。",
                true
            ),
            Triple(
                "全部清除",
                "不保留已结束关系中的功能记录。",
                false
            )
        ).forEachIndexed { index, (label, description, selectAll) ->
            val selected = selectAll == retainAll
            // Putting selectable on the whole Row makes the full row, at least 76 dp tall, the tap
            // target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 76.dp)
                    .selectable(
                        selected = selected,
                        enabled = !state.submissionInFlight,
                        role = Role.RadioButton,
                        onClick = {
                            selectedNames.value =
                                if (selectAll) {
                                    // Replaces any earlier list with every feature's name, in
                                    // ordered's order.
                                    RelationshipRetentionFeature.ordered.map { feature ->
                                        feature.name
                                    }
                                } else {
                                    emptyList()
                                }
                        }
                    )
                    .semantics {
                        role = Role.RadioButton
                        // The row is the clickable element, so it carries the spoken selected or
                        // unselected text itself.
                        stateDescription = if (selected) "已选择" else "未选择"
                    }
                    .padding(horizontal = ListenBondSpacing.lg),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null so taps go to the Row's selectable modifier rather than to the
                // button.
                RadioButton(
                    selected = selected,
                    onClick = null,
                    enabled = !state.submissionInFlight
                )
                Spacer(Modifier.width(ListenBondSpacing.md))
                Column(
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)
                ) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The divider is drawn only after the first row, so it separates the two options
            // without a trailing line.
            if (index == 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = ListenBondSpacing.lg),
                    color = MaterialTheme.colorScheme.outlineVariant
                )
            }
        }
    }
}
