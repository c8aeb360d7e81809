package com.pelvania.mobile.handbook

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp
import com.pelvania.mobile.handbook.journal.shouldAutoFocusStructuredInput

// The section builder below turns the manual relationship entries and the
// draft input into the page items of the handbook screen, including the
// inline edit row, the move and delete actions, and the trailing draft field.
internal val notebookEntryTextStyle = TextStyle(
    color = Ink,
    fontFamily = HandScriptFontFamily,
    fontSize = 20.sp,
    lineHeight = 60.sp,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/**
 * Builds the manual section in snapshot order. Each entry is either an edit row or wrapped text
 * lines, optionally followed by an action row. The draft input always comes last, even when there
 * are no entries.
 */
private fun buildManualSectionItems(
    state: RelationshipHandbookUiState,
    textMeasurer: TextMeasurer,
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
): List<NotebookPageItem> {
    val os = mutableListOf<NotebookPageItem>()
    val myManualEntries = state.snapshot.manualEntries
    myManualEntries.forEachIndexed { index, entry ->
        if (state.editingEntryId == entry.entryId) {
            // This uses the same sourceKey as the entry's text lines but a distinct key, so the
            // edit row and the display lines never share an item key.
            os += buildInputItem(
                value = state.editingText,
                key = "manual-edit:${entry.entryId}",
                cursorOffset = state.editingCursorOffset,
                autoFocus = shouldAutoFocusStructuredInput(true),
                sourceKey = "manual:${entry.entryId}",
                slots = lineSlotsForInput(state.editingText, null, textMeasurer, textWidthPx),
                glyph = NotebookLeadGlyph.Marker(entry.marker(state.snapshot.currentAccountId)),
                onValueChanged = onEditingChanged,
                onSubmit = onSubmitEditing,
                onCancel = onCancelEditing,
            )
            os += NotebookActionRowItem(
                actions = buildList {
                    // Without non-blank text, "完成" is omitted. Cancel, move and delete stay
                    // available.
                    if (state.editingText.trim().isNotBlank()) {
                        add(NotebookAction(label = "完成", onClick = onSubmitEditing))
                    }
                    add(NotebookAction(label = "取消", onClick = onCancelEditing, primary = false))
                    // Moves pass a delta of -1 or +1. Up is disabled at index 0 and down at
                    // lastIndex, so a single entry has both disabled.
                    add(
                NotebookAction(
                    label = "上移",
                    onClick = { onMoveEntry(entry.entryId, -1) },
                    enabled = index > 0,
                    primary = false,
                ),
                    )
                    add(
                NotebookAction(
                    label = "下移",
                    onClick = { onMoveEntry(entry.entryId, 1) },
                    enabled = index < myManualEntries.lastIndex,
                    primary = false,
                ),
                    )
                    add(
                NotebookAction(
                    label = "删除",
                    onClick = { onDeleteEntry(entry.entryId) },
                    tone = NotebookActionTone.DANGER,
                ),
                    )
                },
            )
        } else {
            appendWrappedTextItems(
                out = os,
                text = entry.text,
                textStyle = notebookEntryTextStyle,
                kind = NotebookLineKind.ENTRY,
                leadGlyph = NotebookLeadGlyph.Marker(entry.marker(state.snapshot.currentAccountId)),
                textMeasurer = textMeasurer,
                textWidthPx = textWidthPx,
                onTextTap = { offset ->
                    if (entry.ownerAccountId == state.snapshot.currentAccountId) {
                        onStartEdit(entry.entryId, offset)
                    } else {
                        onToggleExpanded(entry.entryId)
                    }
                },
                textInteraction = if (entry.ownerAccountId == state.snapshot.currentAccountId) {
                    NotebookLineInteraction.EDIT
                } else {
                    NotebookLineInteraction.VIEW
                },
                sourceKey = "manual:${entry.entryId}",
            )
            // The move and delete row appears only for the expanded entry when the current account
            // owns it. Expanding another owner's entry adds nothing here.
            if (state.expandedEntryId == entry.entryId && entry.ownerAccountId == state.snapshot.currentAccountId) {
                os += NotebookActionRowItem(
                    actions = buildList {
                        add(
                NotebookAction(
                    label = "上移",
                    onClick = { onMoveEntry(entry.entryId, -1) },
                    enabled = index > 0,
                    primary = false,
                ),
                        )
                        add(
                NotebookAction(
                    label = "下移",
                    onClick = { onMoveEntry(entry.entryId, 1) },
                    enabled = index < myManualEntries.lastIndex,
                    primary = false,
                ),
                        )
                        add(
                NotebookAction(
                    label = "删除",
                    onClick = { onDeleteEntry(entry.entryId) },
                    tone = NotebookActionTone.DANGER,
                ),
                        )
                    },
                )
            }
        }
    }

    os += buildInputItem(
        value = state.manualDraftText,
        key = "manual-draft",
        placeholder = "写下希望对方怎样做，会让这段关系更舒服一点。",
        slots = lineSlotsForInput(
            value = state.manualDraftText,
            placeholder = "写下希望对方怎样做，会让这段关系更舒服一点。",
            textMeasurer = textMeasurer,
            textWidthPx = textWidthPx,
        ),
        onValueChanged = onDraftChanged,
        onSubmit = onSubmitDraft,
    )
    // A whitespace-only draft shows no submit button.
    if (state.manualDraftText.isNotBlank()) {
        os += NotebookActionRowItem(
            actions = listOf(NotebookAction(label = "完成", onClick = onSubmitDraft)),
        )
    }
    return os
}
