package com.pelvania.mobile.handbook

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.pelvania.mobile.handbook.journal.shouldAutoFocusStructuredInput

// Builds the list items for the wish section; the notebook text styles below are used by those items.
private fun buildWishSectionItems(
    state: RelationshipHandbookUiState,
    textMeasurer: TextMeasurer,
    textWidthPx: Int,
    onToggleExpanded: (String) -> Unit,
    onStartEdit: (String, Int?) -> Unit,
    onMoveWish: (String, Int) -> Unit,
    onApproveWish: (String) -> Unit,
    onDeletePendingWish: (String) -> Unit,
    onRequestCompletion: (String) -> Unit,
    onConfirmCompletion: (String) -> Unit,
    onCancelCompletion: (String) -> Unit,
    onRequestDeletion: (String) -> Unit,
    onWithdrawDeletion: (String) -> Unit,
    onConfirmDeletion: (String) -> Unit,
    onCancelDeletion: (String) -> Unit,
    onDraftChanged: (String) -> Unit,
    onSubmitDraft: () -> Unit,
    onEditingChanged: (String) -> Unit,
    onSubmitEditing: () -> Unit,
    onCancelEditing: () -> Unit
): List<NotebookPageItem> = buildList {
    val currentAccountId = state.snapshot.currentAccountId
    state.visibleWishes.forEach { entry ->
        val samePart = state.visibleWishes.filter { it.state == entry.state }
        val localIndex = samePart.indexOfFirst { it.entryId == entry.entryId }
        val owner = entry.ownerAccountId == currentAccountId
        val awaitingPartner = entry.awaitingPartnerApproval(currentAccountId)
        val rowActions = when (entry.state) {
            RelationshipHandbookWishState.PENDING_APPROVAL -> when {
                // This branch is checked before canApprove, so an entry that passes both gets the
                // waiting actions and never "同意".
                awaitingPartner -> listOf(
                    NotebookAction("上移", { onMoveWish(entry.entryId, -1) }, enabled = owner && localIndex > 0, primary = false),
                    NotebookAction("下移", { onMoveWish(entry.entryId, 1) }, enabled = owner && localIndex < samePart.lastIndex, primary = false),
                    NotebookAction("撤回愿望", { onDeletePendingWish(entry.entryId) }, tone = NotebookActionTone.DANGER)
                )
                entry.canApprove(currentAccountId) -> listOf(
                    NotebookAction("同意", { onApproveWish(entry.entryId) })
                )
                else -> emptyList()
            }
            RelationshipHandbookWishState.ACTIVE -> buildList {
                if (entry.ownerAccountId == currentAccountId) {
                    add(NotebookAction("上移", { onMoveWish(entry.entryId, -1) }, enabled = localIndex > 0, primary = false))
                    add(NotebookAction("下移", { onMoveWish(entry.entryId, 1) }, enabled = localIndex < samePart.lastIndex, primary = false))
                }
                add(NotebookAction("愿望达成", { onRequestCompletion(entry.entryId) }))
                add(NotebookAction("删除", { onRequestDeletion(entry.entryId) }, tone = NotebookActionTone.DANGER))
            }
            RelationshipHandbookWishState.PENDING_COMPLETION -> when {
                WishStateMachine.canRespondToPendingRequest(entry, currentAccountId) -> listOf(
                    NotebookAction("确认达成", { onConfirmCompletion(entry.entryId) }),
                    NotebookAction("取消", { onCancelCompletion(entry.entryId) }, primary = false)
                )
                else -> emptyList()
            }
            RelationshipHandbookWishState.PENDING_DELETION -> when {
                // Both ids are trimmed here, and this check runs before
                // canRespondToPendingRequest, so the requester only ever gets "撤回删除".
                entry.requestedByAccountId?.trim() == currentAccountId.trim() -> listOf(
                    NotebookAction("撤回删除", { onWithdrawDeletion(entry.entryId) }, primary = false)
                )
                WishStateMachine.canRespondToPendingRequest(entry, currentAccountId) -> listOf(
                    NotebookAction("确认删除", { onConfirmDeletion(entry.entryId) }, tone = NotebookActionTone.DANGER),
                    NotebookAction("取消", { onCancelDeletion(entry.entryId) }, primary = false)
                )
                else -> emptyList()
            }
            // Completed wishes have no actions, so the expanded row below is never added for them.
            RelationshipHandbookWishState.COMPLETED -> emptyList()
        }

        // While editing, the input and its action row replace the wrapped text, the status line
        // and the expanded action row.
        if (state.editingEntryId == entry.entryId) {
            add(
                buildInputItem(
                    value = state.editingText,
                    key = "wish-edit:${entry.entryId}",
                    cursorOffset = state.editingCursorOffset,
                    autoFocus = shouldAutoFocusStructuredInput(true),
                    contentDescription = "wish:${entry.entryId}",
                    minSlots = lineSlotsForInput(state.editingText, null, textMeasurer, textWidthPx),
                    leadingGlyph = NotebookLeadGlyph.Wish(entry.state),
                    onChanged = onEditingChanged,
                    onSubmit = onSubmitEditing,
                    onCancel = onCancelEditing
                )
            )
            add(
                NotebookActionRowItem(
                    actions = buildList {
                        // "完成" appears only once the edit text holds a non-whitespace character,
                        // and "取消" always appears.
                        if (state.editingText.trim().isNotBlank()) {
                            add(NotebookAction("完成", onSubmitEditing))
                        }
                        add(NotebookAction("取消", onCancelEditing, primary = false))
                        // Entry actions labelled "完成" or "取消" are dropped so the edit buttons are
                        // not duplicated. This also drops the pending-request "取消", leaving only
                        // the edit cancel.
                        rowActions
                            .filterNot { it.label == "完成" || it.label == "取消" }
                            .forEach(::add)
                    }
                )
            )
        } else {
        // Pending approval is drawn as META, pending completion and completed as DONE, and all
        // other states as ENTRY.
        appendWrappedTextItems(
                text = entry.text,
                style = notebookEntryTextStyle,
                kind = if (entry.state == RelationshipHandbookWishState.PENDING_APPROVAL) {
                    NotebookLineKind.META
                } else if (entry.state == RelationshipHandbookWishState.PENDING_COMPLETION || entry.state == RelationshipHandbookWishState.COMPLETED) {
                    NotebookLineKind.DONE
                } else {
                    NotebookLineKind.ENTRY
                },
                leadingGlyph = NotebookLeadGlyph.Wish(entry.state),
                textMeasurer = textMeasurer,
                textWidthPx = textWidthPx,
                onLineTap = { line ->
                    if (entry.ownerAccountId == currentAccountId && entry.state != RelationshipHandbookWishState.PENDING_COMPLETION && entry.state != RelationshipHandbookWishState.PENDING_DELETION) {
                        // Passes the tapped line to onStartEdit.
                        onStartEdit(entry.entryId, line)
                    } else {
                        onToggleExpanded(entry.entryId)
                    }
                },
                lineInteraction = if (entry.ownerAccountId == currentAccountId && entry.state != RelationshipHandbookWishState.PENDING_COMPLETION && entry.state != RelationshipHandbookWishState.PENDING_DELETION) {
                    NotebookLineInteraction.EDIT
                } else {
                    NotebookLineInteraction.VIEW
                },
                keyPrefix = "wish:${entry.entryId}"
            )

            // The status text depends on which side is waiting. ACTIVE and COMPLETED get no status
            // line.
            val statusText = when (entry.state) {
                RelationshipHandbookWishState.PENDING_APPROVAL -> if (awaitingPartner) "等待对方确认愿望" else "待你确认愿望"
                RelationshipHandbookWishState.PENDING_COMPLETION -> if (entry.requestedByAccountId == currentAccountId) "等待对方确认达成" else "待你确认达成"
                RelationshipHandbookWishState.PENDING_DELETION -> if (entry.requestedByAccountId == currentAccountId) "等待对方确认删除" else "待你确认删除"
                else -> null
            }
            if (statusText != null) {
                appendWrappedTextItems(
                    text = statusText,
                    style = notebookMetaTextStyle,
                    kind = NotebookLineKind.META,
                    leadingGlyph = NotebookLeadGlyph.NONE,
                    textMeasurer = textMeasurer,
                    textWidthPx = textWidthPx,
                    keyPrefix = "wish-status:${entry.entryId}"
                )
            }

            // The action row shows only under the expanded entry, and only if it has actions.
            if (state.expandedEntryId == entry.entryId) {
                if (rowActions.isNotEmpty()) {
                    add(NotebookActionRowItem(rowActions))
                }
            }
        }
    }

    // The draft input always comes after every wish, including when there are none.
    add(
        buildInputItem(
            value = state.wishDraftText,
            placeholder = "写下一件想一起完成的事。",
            key = "wish-draft",
            minSlots = lineSlotsForInput(state.wishDraftText, "写下一件想一起完成的事。", textMeasurer, textWidthPx),
            onChanged = onDraftChanged,
            onSubmit = onSubmitDraft
        )
    )
    // A draft of only whitespace gets no "完成" button.
    if (state.wishDraftText.isNotBlank()) {
        add(NotebookActionRowItem(listOf(NotebookAction("完成", onSubmitDraft))))
    }
}

private val notebookEntryTextStyle = TextStyle(
    color = RelationshipHandbookTextPrimary,
    fontSize = 15.sp,
    lineHeight = 24.sp
)

/**
 * Meta text uses 12sp on an 18sp line (1.5×), against 15sp on 24sp (1.6×) for entries.
 */
private val notebookMetaTextStyle = notebookEntryTextStyle.copy(
    color = RelationshipHandbookAccent,
    fontSize = 12.sp,
    lineHeight = 18.sp
)
