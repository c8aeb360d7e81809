/*
 * Keeps capped undo and redo stacks of per-owner brush snapshots for a journal page, and returns a
 * new history on every change instead of mutating this one. record stores the owner's strokes and
 * matching tombstones from before and after an edit. undo and redo write the saved side back
 * through replaceOwnedBrushState and move the entry between the stacks.
 */
package com.pelvania.mobile.handbook.journal

data class JournalBrushHistory(
  private val undoStack: List<BrushHistoryEntry> = emptyList(),
  private val redoStack: List<BrushHistoryEntry> = emptyList(),
) {
  val canUndo: Boolean get() = undoStack.isNotEmpty()
  val canRedo: Boolean get() = redoStack.isNotEmpty()

  fun record(
    pageBefore: JournalPage,
    pageAfter: JournalPage,
    ownerAccountId: String,
  ): JournalBrushHistory {
    val before = pageBefore.ownedBrushElements(ownerAccountId)
    val after = pageAfter.ownedBrushElements(ownerAccountId)
    // The id set covers strokes on either side, so tombstones for strokes the edit added or
    // removed are captured too.
    val brushIds = (before.map(PageElement.BrushElement::id) + after.map(PageElement.BrushElement::id)).toSet()
    val beforeTombstones = pageBefore.ownedBrushTombstones(ownerAccountId, brushIds)
    val afterTombstones = pageAfter.ownedBrushTombstones(ownerAccountId, brushIds)
    // An edit that changes nothing for this owner returns the same history, so the redo stack
    // stays intact.
    if (before == after && beforeTombstones == afterTombstones) return this
    // With MAX_ENTRIES at 50, a 51st entry drops the oldest one, and any new edit clears redo.
    return copy(
      undoStack = (undoStack + BrushHistoryEntry(
        pageId = pageBefore.id,
        ownerAccountId = ownerAccountId.trim(),
        before = before,
        after = after,
        beforeTombstones = beforeTombstones,
        afterTombstones = afterTombstones,
        brushIds = brushIds,
      )).takeLast(MAX_ENTRIES),
      redoStack = emptyList(),
    )
  }

  fun undo(page: JournalPage, ownerAccountId: String): JournalBrushHistoryResult? {
    val entry = undoStack.lastOrNull() ?: return null
    // A top entry for another page or owner yields null without popping, so that entry stays on
    // top until the call comes with its page and owner.
    if (entry.pageId != page.id || entry.ownerAccountId != ownerAccountId.trim()) return null
    return JournalBrushHistoryResult(
      page = page.replaceOwnedBrushState(
        ownerAccountId = ownerAccountId,
        replacement = entry.before,
        replacementTombstones = entry.beforeTombstones,
        brushIds = entry.brushIds,
      ),
      history = copy(
        undoStack = undoStack.dropLast(1),
        redoStack = (redoStack + entry).takeLast(MAX_ENTRIES),
      ),
    )
  }

  fun redo(page: JournalPage, ownerAccountId: String): JournalBrushHistoryResult? {
    val entry = redoStack.lastOrNull() ?: return null
    if (entry.pageId != page.id || entry.ownerAccountId != ownerAccountId.trim()) return null
    return JournalBrushHistoryResult(
      page = page.replaceOwnedBrushState(
        ownerAccountId = ownerAccountId,
        replacement = entry.after,
        replacementTombstones = entry.afterTombstones,
        brushIds = entry.brushIds,
      ),
      history = copy(
        undoStack = (undoStack + entry).takeLast(MAX_ENTRIES),
        redoStack = redoStack.dropLast(1),
      ),
    )
  }

  fun resetForNewSession(): JournalBrushHistory = JournalBrushHistory()

  private companion object {
    const val MAX_ENTRIES = 50
  }
}
