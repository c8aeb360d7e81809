/*
 * Records one undoable brush change on a page as brush lists and tombstones before and after. By
 * default brushIds holds every brush id found in either list.
 */
package com.pelvania.mobile.handbook.journal

data class BrushHistoryEntry(
    val pageId: String,
    val ownerAccountId: String,
    val before: List<PageElement.BrushElement>,
    val after: List<PageElement.BrushElement>,
    val beforeTombstones: List<JournalElementTombstone> = emptyList(),
    val afterTombstones: List<JournalElementTombstone> = emptyList(),
    val brushIds: Set<String> = (before + after).map(PageElement.BrushElement::id).toSet(),
)
