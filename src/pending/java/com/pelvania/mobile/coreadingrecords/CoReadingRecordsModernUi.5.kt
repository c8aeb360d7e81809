package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.localMobileSurfaceActive
import com.pelvania.mobile.app.rememberListenBondColors

private val coReadingModernDeleteProgressSize = 18.dp

// Card for one co-reading record: title, overview, date and duration,
// plus the delete menu and its confirmation dialog.
@Composable
private fun CoReadingModernRecordCard(
    record: CoReadingRecord,
    deleting: Boolean,
    onOpen: () -> Unit,
    onDeleteAction: (CoReadingRecordDeleteAction) -> Unit
) {
    val localColors = rememberListenBondColors()
    val deleteMenuEnabled = localMobileSurfaceActive.current
    var menuExpanded by remember { mutableStateOf(false) }
    var pendingDeleteAction by remember { mutableStateOf<CoReadingRecordDeleteAction?>(null) }
    // Keyed only on the category, so the delete action is re-resolved when the category changes
    // and reused across other record updates.
    val deleteAction = remember(record.category) { resolveCoReadingRecordDeleteAction(record) }
    // A blank title falls back to a generic label, which also feeds every accessibility label
    // below.
    val displayTitle = record.title.ifBlank { "共读记录" }

    ListenBondModuleSurface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ListenBondShapes.rockTeaCard)
            .listenBondPressable(
                enabled = record.canOpen && !deleting,
                onClick = onOpen,
                interactionFeedback = ListenBondInteractionFeedback.Strong,
                role = Role.Button,
                label = "打开《$displayTitle》"
            )
            .semantics(mergeDescendants = false) {
                contentDescription = "《$displayTitle》，${categoryLabel(record)}"
                // When the record cannot be opened, the state tells screen readers why, using its
                // availability.
                stateDescription = if (record.canOpen) {
                    "点击查看共读详情"
                } else {
                    "${coReadingModernAvailabilityLabel(record.availability)}，不可打开"
                }
            }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = ListenBondSpacing.xl3,
                    vertical = ListenBondSpacing.xl
                ),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title take the leftover width and ellipsize, so the category
                // label always stays visible.
                Text(
                    text = displayTitle,
                    modifier = Modifier.weight(1f),
                    color = localColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.width(ListenBondSpacing.md))
                CoReadingModernCategoryLabel(label = categoryLabel(record))
            }
            Text(
                text = record.overview.ifBlank { "这段共读还没有留下摘要。" },
                color = localColors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = formatCoReadingModernDate(record.occurredAt),
                    color = localColors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
                // A null, zero or negative duration drops the whole separator and clock segment
                // rather than showing a zero time.
                record.durationMs
                    ?.takeIf { it > 0L }
                    ?.let { durationMs ->
                        Text(
                            text = "  ·  ${formatCoReadingModernClock(durationMs)}",
                            color = localColors.textTertiary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                // This spacer pushes the menu or progress row to the trailing edge.
                Spacer(modifier = Modifier.weight(1f))
                // While deleting, the menu is replaced by a progress row and the card's click is
                // disabled, so a second delete or open cannot start.
                if (deleting) {
                    Row(
                        modifier = Modifier.semantics {
                            contentDescription = "正在处理《$displayTitle》"
                        },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(coReadingModernDeleteProgressSize),
                            color = localColors.accentHighlight,
                            strokeWidth = 2.dp
                        )
                        Text(
                            text = "处理中",
                            color = localColors.textTertiary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    CoReadingModernDeleteMenu(
                        expanded = deleteMenuEnabled && menuExpanded,
                        label = deleteAction.menuLabel,
                        enabled = deleteMenuEnabled,
                        onToggle = {
                            if (deleteMenuEnabled) {
                                menuExpanded = !menuExpanded
                            }
                        },
                        onDismiss = { menuExpanded = false },
                        onDelete = {
                            if (deleteMenuEnabled) {
                                menuExpanded = false
                                // Deletion is not run from the menu. The action is staged here and
                                // only reaches onDeleteAction after the user confirms in the
                                // dialog.
                                pendingDeleteAction = deleteAction
                            }
                        }
                    )
                }
            }
        }
    }

    // The dialog is shown only while the surface is active. A pending action is not cleared when
    // it becomes inactive, so the dialog comes back once the surface is active again.
    if (deleteMenuEnabled) {
        pendingDeleteAction?.let { action ->
            AlertDialog(
                onDismissRequest = { pendingDeleteAction = null },
                confirmButton = {
                    ListenBondTextAction(
                        onClick = {
                            pendingDeleteAction = null
                            onDeleteAction(action)
                        },
                        destructive = true
                    ) {
                        Text(text = action.menuLabel)
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { pendingDeleteAction = null },
                        content = {
                            Text(text = "取消")
                        }
                    )
                },
                title = { Text(text = action.menuLabel) },
                text = { Text(text = action.confirmationMessage) }
            )
        }
    }
}
