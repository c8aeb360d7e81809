package com.pelvania.mobile.handbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondExpandableContainer

// Renders a notebook page: text and input lines flow in a column, while action rows are
// overlaid at the top end, offset to the line slot that precedes them.
@Composable
private fun NotebookRenderedPageContent(
    page: NotebookRenderedPage,
    state: RelationshipHandbookUiState,
    paperLayoutMetrics: PaperLayoutMetrics,
    textMeasurer: TextMeasurer,
    actionsEnabled: Boolean = true,
) {
    val density = LocalDensity.current
    val linePitchDp = with(density) { paperLayoutMetrics.linePitchPx.toDp() }
    val resolvedItems = page.items.map { it.withLiveNotebookInputValue(state) }
    // Each action row is anchored to the last line slot occupied by the items before it.
    val absoluteActionRows = buildList {
        var lineSlot = 0
        resolvedItems.forEach { item ->
            if (item is NotebookActionRowItem) {
                // Anchors the row to the last slot taken by the items before it, or to slot 0 when
                // none precede it. For example, items of 1 and 2 slots give lineSlot 3, so the row
                // is offset by 2 line pitches.
                add(item to (lineSlot - 1).coerceAtLeast(0))
            } else {
                // An item reporting zero or negative slots still counts as one, so each non-action
                // item moves later rows down by at least one pitch.
                lineSlot += item.lineSlots.coerceAtLeast(1)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .listenBondExpandableContainer(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            resolvedItems.forEachIndexed { index, item ->
                if (item !is NotebookActionRowItem) {
                    // The index keeps keys distinct when identities repeat. It counts action rows
                    // too, so inserting any item shifts the keys, and remembered state, of
                    // everything after it.
                    key("${page.section.name}:${item.identity}:$index") {
                        when (item) {
                            is NotebookTextLineItem -> NotebookRenderedTextLine(
                                item,
                                paperLayoutMetrics,
                                textMeasurer,
                            )

                            is NotebookInputItem -> NotebookRenderedInputItem(
                                item,
                                paperLayoutMetrics,
                                textMeasurer,
                            )

                            is NotebookActionRowItem -> Unit
                            else -> Unit
                        }
                    }
                }
            }
        }
        // The zIndex draws action rows above the column's lines.
        absoluteActionRows.forEach { (item, rowIndex) ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = linePitchDp * rowIndex.toFloat())
                    .zIndex(3f),
                contentAlignment = Alignment.TopStart,
            ) {
                // An action stays enabled only if both its own flag and actionsEnabled are true.
                NotebookActionRow(
                    item.actions.map { action -> action.copy(enabled = action.enabled && actionsEnabled) },
                    modifier = Modifier.padding(
                        start = 0.dp,
                        top = 0.dp,
                        end = ListenBondSpacing.xs,
                        bottom = 0.dp,
                    ),
                )
            }
        }
    }
}

// Replaces the text of draft and edit input items with the current text from the UI state.
private fun NotebookPageItem.withLiveNotebookInputValue(state: RelationshipHandbookUiState): NotebookPageItem {
    if (this !is NotebookInputItem) {
        return this
    }
    // Edit inputs match only when their embedded id equals editingEntryId. Any null result, from
    // an unmatched identity or a null state value, leaves the item unchanged.
    val liveText = when (identity) {
        "manual-draft" -> state.manualDraftText
        "preference-draft" -> state.preferenceDraftText
        "wish-draft" -> state.wishDraftText
        "manual-edit:${state.editingEntryId}" -> state.editingText
        "preference-edit:${state.editingEntryId}" -> state.editingText
        "wish-edit:${state.editingEntryId}" -> state.editingText
        else -> null
    } ?: return this
    return copy(text = liveText, isLive = true)
}
