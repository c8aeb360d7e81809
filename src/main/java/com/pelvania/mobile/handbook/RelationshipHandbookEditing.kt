/*
 * Resolves the text and cursor a structured edit starts with, decides whether a finished save
 * should clear the edit, and applies a committed draft to one entry of a handbook snapshot. The
 * start resolver prefers the in-progress edit when entry and kind match. Commits return a new
 * snapshot, or this same one when owner, actor or state rules reject the change.
 */
package com.pelvania.mobile.handbook

internal fun resolveStructuredEditStart(
    requestedText: String,
    requestedCursorOffset: Int?,
    currentEntryId: String?,
    currentEditingKind: String?,
    currentEditingText: String,
    currentEditingCursorOffset: Int?,
    targetEntryId: String,
    targetKind: RelationshipHandbookEditableKind,
): StructuredEditStart {
    // Kind is matched by enum name, so currentEditingKind must hold the exact constant name, such
    // as "WISH".
    val sameTarget = currentEntryId == targetEntryId &&
        currentEditingKind == targetKind.name
    val text = when {
        sameTarget -> currentEditingText
        else -> requestedText
    }
    // A requested offset wins even on the same target; only a null request keeps the saved cursor.
    // The result is clamped to the chosen text, so 12 on a 5-character text becomes 5.
    val cursor = when {
        sameTarget && requestedCursorOffset == null -> currentEditingCursorOffset
        else -> requestedCursorOffset
    }?.coerceIn(0, text.length)
    return StructuredEditStart(text, cursor)
}

/**
 * True only if no newer session generation began and the edit is gone or still on the committed
 * entry; a generation 3 save seen at generation 4 returns false.
 */
internal fun shouldClearStructuredEditAfterSave(
    committedEntryId: String,
    committedSessionGeneration: Long,
    currentEntryId: String?,
    currentSessionGeneration: Long,
): Boolean = committedSessionGeneration == currentSessionGeneration &&
    (currentEntryId == null || currentEntryId == committedEntryId)

internal fun RelationshipHandbookSnapshot.commitEditableEntry(
    entryId: String,
    kind: RelationshipHandbookEditableKind,
    currentAccountId: String,
    draftText: String,
): RelationshipHandbookSnapshot {
    val actorId = currentAccountId.trim()
    // Owners are compared with the trimmed id; a blank id changes nothing.
    if (actorId.isEmpty()) return this
    // Blank drafts count as empty; non-blank drafts are kept as typed.
    val draft = draftText.takeIf { it.isNotBlank() } ?: ""
    return when (kind) {
        RelationshipHandbookEditableKind.MANUAL -> {
            val manual = manualEntries.firstOrNull { it.entryId == entryId }
                ?: return this
            if (manual.ownerAccountId != actorId) {
                return this
            }
            copy(
                manualEntries = if (draft.isEmpty()) {
                    manualEntries.filterNot { it.entryId == entryId }
                } else {
                    manualEntries.map { entry ->
                        if (entry.entryId != entryId) {
                            entry
                        } else {
                            entry.copy(text = draft, version = entry.version + 1)
                        }
                    }
                },
            )
        }
        RelationshipHandbookEditableKind.PREFERENCE -> {
            val preference = preferenceEntries.firstOrNull { it.entryId == entryId }
                ?: return this
            if (preference.ownerAccountId != actorId) {
                return this
            }
            copy(
                preferenceEntries = if (draft.isEmpty()) {
                    preferenceEntries.filterNot { it.entryId == entryId }
                } else {
                    preferenceEntries.map { entry ->
                        if (entry.entryId != entryId) {
                            entry
                        } else {
                            entry.copy(text = draft, version = entry.version + 1)
                        }
                    }
                },
            )
        }
        RelationshipHandbookEditableKind.WISH -> {
            val wish = wishEntries.firstOrNull { it.entryId == entryId }
                ?: return this
            // Wishes are never removed here: an empty draft, another owner, or a completed or
            // pending state leaves the snapshot unchanged.
            if (
                wish.ownerAccountId != actorId ||
                wish.state == RelationshipHandbookWishState.COMPLETED ||
                wish.state == RelationshipHandbookWishState.PENDING_COMPLETION ||
                wish.state == RelationshipHandbookWishState.PENDING_DELETION ||
                draft.isEmpty()
            ) {
                return this
            }
            copy(
                wishEntries = wishEntries.map { entry ->
                    if (entry.entryId != entryId) {
                        entry
                    } else {
                        entry.copy(text = draft, version = entry.version + 1)
                    }
                },
            )
        }
    }
}
