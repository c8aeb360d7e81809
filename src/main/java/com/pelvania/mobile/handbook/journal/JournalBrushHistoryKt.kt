/*
 * Picks out one owner's brush strokes and tombstones from a journal page and swaps in a saved
 * snapshot of them, for the brush history's record, undo and redo. Tombstone owners are compared
 * after trimming, while stroke ownership goes through isOwnedBy.
 */
@file:JvmName("JournalBrushHistoryKt")

package com.pelvania.mobile.handbook.journal

internal fun JournalPage.ownedBrushElements(ownerAccountId: String): List<PageElement.BrushElement> =
  elements.filterIsInstance<PageElement.BrushElement>().filter { it.isOwnedBy(ownerAccountId) }

internal fun JournalPage.ownedBrushTombstones(
  ownerAccountId: String,
  brushIds: Set<String>,
): List<JournalElementTombstone> {
  val owner = ownerAccountId.trim()
  return elementTombstones.filter { it.ownerAccountId.trim() == owner && it.id in brushIds }
}

/**
 * Swaps the owner's brush strokes and tombstones among [brushIds] for the given snapshot.
 * Restored strokes are bumped past any existing tombstone, and strokes that disappear get a new tombstone.
 */
internal fun JournalPage.replaceOwnedBrushState(
  ownerAccountId: String,
  replacement: List<PageElement.BrushElement>,
  replacementTombstones: List<JournalElementTombstone>,
  brushIds: Set<String>,
): JournalPage {
  val owner = ownerAccountId.trim()
  val current = elements.filterIsInstance<PageElement.BrushElement>()
    .filter { it.isOwnedBy(owner) && it.id in brushIds }
  val replacementIds = replacement.map(PageElement.BrushElement::id).toSet()
  val tombstoneIds = replacementTombstones.map(JournalElementTombstone::id).toSet()
  val currentTombstones = elementTombstones
    .filter { it.ownerAccountId.trim() == owner && it.id in brushIds }
    .associateBy(JournalElementTombstone::id)
  val nextReplacement = replacement.map { element ->
    val existing = currentTombstones[element.id]
    // Example: restoring a stroke at version 3 over a tombstone at version 5 gives version 6, with
    // updatedAt later than the tombstone's, so the stroke wins.
    if (existing == null || element.version > existing.version) element
    else element.copy(
      version = existing.version + 1,
      updatedAt = maxOf(System.currentTimeMillis(), existing.updatedAt + 1),
    )
  }
  // A stroke that is live now but absent from the snapshot, and not covered by a snapshot
  // tombstone, gets a tombstone one version above it.
  val absenceTombstones = current
    .filter { it.id !in replacementIds && it.id !in tombstoneIds }
    .map { element ->
      JournalElementTombstone(
        id = element.id,
        ownerAccountId = element.ownerAccountId,
        version = element.version + 1,
        updatedAt = maxOf(System.currentTimeMillis(), element.updatedAt + 1),
      )
    }
  // A restored tombstone must outrank the live stroke it removes again.
  val currentById = current.associateBy(PageElement.BrushElement::id)
  val nextReplacementTombstones = replacementTombstones.map { tombstone ->
    val live = currentById[tombstone.id]
    if (live == null || tombstone.version > live.version) tombstone
    else tombstone.copy(
      version = live.version + 1,
      updatedAt = maxOf(System.currentTimeMillis(), live.updatedAt + 1),
    )
  }
  // All of the owner's strokes in brushIds are dropped, then the snapshot's strokes are added and
  // everything is re-sorted by zIndex.
  val nextElements = elements
    .filterNot { it is PageElement.BrushElement && it.isOwnedBy(owner) && it.id in brushIds }
    .plus(nextReplacement)
    .sortedBy(PageElement::zIndex)
  val nextTombstones = elementTombstones
    .filterNot { it.ownerAccountId.trim() == owner && it.id in brushIds }
    .plus(nextReplacementTombstones)
    .plus(absenceTombstones)
    .distinctBy { it.id }
  return copy(elements = nextElements, elementTombstones = nextTombstones)
}
