package com.pelvania.mobile.handbook

import androidx.compose.ui.text.TextStyle
import com.pelvania.mobile.handbook.journal.shouldAutoFocusStructuredInput

private val notebookEntryTextStyle = TextStyle()

// Builds the list of page items for the preference section: each saved
// preference entry, the inline editor when an entry is being edited, the expanded
// actions for an entry, and the draft input at the end.
private fun buildPreferenceSectionItems(
    state: RelationshipHandbookUiState,
    textMeasurer: androidx.compose.ui.text.TextMeasurer,
    textWidthPx: Int,
    onToggleExpanded: (String) -> Unit,
    onStartEdit: (String, Int) -> Unit,
    onDeleteEntry: (String) -> Unit,
    onMoveEntry: (String, Int) -> Unit,
    onDraftChanged: (String) -> Unit,
    onSubmitDraft: () -> Unit,
    onEditingChanged: (String) -> Unit,
    onSubmitEditing: () -> Unit,
    onCancelEditing: () -> Unit,
): List<NotebookPageItem> = buildList {
    // Read once so that index and lastIndex refer to the same list.
    val preferenceEntries = state.snapshot.preferenceEntries
    preferenceEntries.forEachIndexed { index, entry ->
        if (state.editingEntryId == entry.entryId) {
            // The entry being edited is replaced in place by an editor and its actions, so it
            // keeps its position in the list.
            add(buildInputItem(
                value = state.editingText,
                key = "preference-edit:${entry.entryId}",
                cursorOffset = state.editingCursorOffset,
                focusOnAppear = shouldAutoFocusStructuredInput(true),
                focusToken = "preference:${entry.entryId}",
                slots = lineSlotsForInput(state.editingText, null, textMeasurer, textWidthPx),
                leadGlyph = NotebookLeadGlyph.Marker(entry.marker(state.snapshot.currentAccountId)),
                onValueChange = onEditingChanged,
                onSubmit = onSubmitEditing,
                onCancel = onCancelEditing,
            ))
            add(NotebookActionRowItem(buildList {
                // The finish action appears only while the edit has non-whitespace text. Cancel
                // and delete are always offered.
                if (state.editingText.trim().isNotBlank()) add(NotebookAction("完成", onSubmitEditing))
                add(NotebookAction("取消", onCancelEditing, emphasized = false))
                // Moves are by one step and disabled at the ends. With three entries, index 0
                // cannot move up and index 2 cannot move down.
                add(NotebookAction("上移", { onMoveEntry(entry.entryId, -1) }, enabled = index > 0, emphasized = false))
                add(NotebookAction("下移", { onMoveEntry(entry.entryId, 1) }, enabled = index < preferenceEntries.lastIndex, emphasized = false))
                add(NotebookAction("删除", { onDeleteEntry(entry.entryId) }, tone = NotebookActionTone.DANGER))
            }))
        } else {
            appendWrappedTextItems(
                target = this,
                value = entry.text,
                style = notebookEntryTextStyle,
                kind = NotebookLineKind.ENTRY,
                leadGlyph = NotebookLeadGlyph.Marker(entry.marker(state.snapshot.currentAccountId)),
                textMeasurer = textMeasurer,
                textWidthPx = textWidthPx,
                onTap = { offset: Int ->
                    if (entry.ownerAccountId == state.snapshot.currentAccountId) {
                        onStartEdit(entry.entryId, offset)
                    } else {
                        onToggleExpanded(entry.entryId)
                    }
                },
                interactionKind = if (entry.ownerAccountId == state.snapshot.currentAccountId) {
                    NotebookLineInteraction.EDIT
                } else {
                    NotebookLineInteraction.VIEW
                },
                keyPrefix = "preference:${entry.entryId}",
            )
            // Owners and others can both toggle expansion, but the action row shows only for an
            // entry the current account owns.
            if (state.expandedEntryId == entry.entryId && entry.ownerAccountId == state.snapshot.currentAccountId) {
                add(NotebookActionRowItem(buildList {
                    add(NotebookAction("上移", { onMoveEntry(entry.entryId, -1) }, enabled = index > 0, emphasized = false))
                    add(NotebookAction("下移", { onMoveEntry(entry.entryId, 1) }, enabled = index < preferenceEntries.lastIndex, emphasized = false))
                    add(NotebookAction("删除", { onDeleteEntry(entry.entryId) }, tone = NotebookActionTone.DANGER))
                }))
            }
        }
    }
    // The draft input is always last, even when there are no entries.
    add(buildInputItem(
        value = state.preferenceDraftText,
        placeholder = state.preferencePrompt,
        key = "preference-draft",
        slots = lineSlotsForInput(state.preferenceDraftText, state.preferencePrompt, textMeasurer, textWidthPx),
        onValueChange = onDraftChanged,
        onSubmit = onSubmitDraft,
    ))
    // Whitespace-only drafts get no finish action.
    if (state.preferenceDraftText.isNotBlank()) {
        add(NotebookActionRowItem(listOf(NotebookAction("完成", onSubmitDraft))))
    }
}
