/*
 * Merges one account's element changes into the latest stored page, leaving elements and
 * tombstones owned by other accounts to come from the latest page only. Every element id the
 * account owns on either page is decided once: its element and tombstone versions from both pages
 * compete, and the winner is kept as a live element or a tombstone. Other accounts' elements are
 * dropped where a tombstone for that id is at least as new. The result lists elements by zIndex.
 */
package com.pelvania.mobile.handbook.journal

fun mergeJournalElementContent(
    latestPage: JournalPage,
    editedPage: JournalPage,
    currentAccountId: String
): JournalElementMergeResult {
    // Tombstone owners are trimmed the same way below, so ids that differ only by surrounding
    // whitespace count as one account.
    val accountId = currentAccountId.trim()
    val preservedElements = latestPage.elements.filterNot { it.isOwnedBy(accountId) }
    val preservedTombstones = latestPage.elementTombstones.filterNot {
        it.ownerAccountId.trim() == accountId
    }
    // Ids come from elements and tombstones on both pages, so an element deleted in one copy and
    // still live in the other gets a single decision.
    val ownedElementIds = buildSet {
        latestPage.elements.filter { it.isOwnedBy(accountId) }.forEach { add(it.id) }
        editedPage.elements.filter { it.isOwnedBy(accountId) }.forEach { add(it.id) }
        latestPage.elementTombstones
            .filter { it.ownerAccountId.trim() == accountId }
            .forEach { add(it.id) }
        editedPage.elementTombstones
            .filter { it.ownerAccountId.trim() == accountId }
            .forEach { add(it.id) }
    }
    val latestElements = latestPage.elements.filter { it.isOwnedBy(accountId) }.associateBy(PageElement::id)
    val editedElements = editedPage.elements.filter { it.isOwnedBy(accountId) }.associateBy(PageElement::id)
    val latestTombstones = latestPage.elementTombstones
        .filter { it.ownerAccountId.trim() == accountId }
        .associateBy(JournalElementTombstone::id)
    val editedTombstones = editedPage.elementTombstones
        .filter { it.ownerAccountId.trim() == accountId }
        .associateBy(JournalElementTombstone::id)
    val currentElements = mutableListOf<PageElement>()
    val currentTombstones = mutableListOf<JournalElementTombstone>()
    for (id in ownedElementIds) {
        val selected = chooseJournalElementRevision(
            latestElement = latestElements[id],
            editedElement = editedElements[id],
            latestTombstone = latestTombstones[id],
            editedTombstone = editedTombstones[id]
        )
        when (selected) {
            is JournalElementRevision.Element -> currentElements.add(selected.value)
            is JournalElementRevision.Tombstone -> currentTombstones.add(selected.value)
            // Each id came from one of the four filtered lists these maps are built from, so at
            // least one candidate exists.
            null -> Unit
        }
    }
    // Only other accounts' items need this pass; for owned ids the chooser already kept exactly
    // one form.
    val compactedPreservedElements = compactJournalElementTombstones(preservedElements, preservedTombstones)
    return JournalElementMergeResult(
        elements = (compactedPreservedElements + currentElements).sortedBy(PageElement::zIndex),
        tombstones = (preservedTombstones + currentTombstones).distinctBy(JournalElementTombstone::id)
    )
}

/**
 * Example: latest element v3 at 100 against edited tombstone v3 at 100 ties twice, so the edited
 * tombstone wins.
 */
private fun chooseJournalElementRevision(
    latestElement: PageElement?,
    editedElement: PageElement?,
    latestTombstone: JournalElementTombstone?,
    editedTombstone: JournalElementTombstone?
): JournalElementRevision? {
    data class Candidate(
        val revision: Int,
        val updatedAt: Long,
        val edited: Boolean,
        val value: JournalElementRevision
    )

    val candidates = listOfNotNull(
        latestElement?.let { Candidate(it.version, it.updatedAt, false, JournalElementRevision.Element(it)) },
        editedElement?.let { Candidate(it.version, it.updatedAt, true, JournalElementRevision.Element(it)) },
        latestTombstone?.let {
            Candidate(it.version, it.updatedAt, false, JournalElementRevision.Tombstone(it))
        },
        editedTombstone?.let {
            Candidate(it.version, it.updatedAt, true, JournalElementRevision.Tombstone(it))
        }
    )
    // Highest revision wins; ties go to the later update, then to the edited page.
    return candidates.maxWithOrNull(
        compareBy<Candidate> { it.revision }
            .thenBy { it.updatedAt }
            .thenBy { it.edited }
    )?.value
}

private fun compactJournalElementTombstones(
    elements: List<PageElement>,
    tombstones: List<JournalElementTombstone>
): List<PageElement> {
    val tombstonesById = tombstones.associateBy(JournalElementTombstone::id)
    return elements.filterNot { element ->
        val tombstone = tombstonesById[element.id] ?: return@filterNot false
        // Example: element v2 at 50 is removed by a tombstone v3, or v2 at 50 or later; a
        // tombstone v1 leaves it.
        tombstone.version >= element.version && (tombstone.version != element.version || tombstone.updatedAt >= element.updatedAt)
    }
}

/**
 * Lets elements and tombstones be ranked in one candidate list.
 */
private sealed interface JournalElementRevision {
    data class Element(val value: PageElement) : JournalElementRevision
    data class Tombstone(val value: JournalElementTombstone) : JournalElementRevision
}
